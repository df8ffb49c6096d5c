/*
 * LinearLayout subclass that adds no behavior and declares only the constructor used for XML
 * inflation.
 */
package com.velnevo.wms.components

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class MyLinearLayout : LinearLayout{
    constructor(context: Context, attr: AttributeSet) : super(context, attr) {

    }
}
