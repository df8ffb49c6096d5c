/*
 * Image view that reads a product alias and an integer position from its XML attributes at
 * inflation, so code can read both from the view.
 */
package com.velnevo.wms.components

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.velnevo.wms.R

class MyImageView : AppCompatImageView {
    lateinit var productAlias: String
    var position: Int = 0

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setDiyAttrs(attrs)
    }

    fun setDiyAttrs(attrs: AttributeSet) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.MyImageView)
        productAlias = array.getString(R.styleable.MyImageView_miv_productAlias).toString()
        // A missing attribute gives null, which toString turns into "null", so toInt throws
        // NumberFormatException.
        position = array.getString(R.styleable.MyImageView_miv_position).toString().toInt()
        array.recycle()
    }
}
