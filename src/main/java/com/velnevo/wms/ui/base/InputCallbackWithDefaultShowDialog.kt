/*
 * Shows the prefilled input alert on the UI thread; when the fragment has no activity, the null
 * check skips it and no callback follows.
 */
package com.velnevo.wms.ui.base

import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.alert

internal class InputCallbackWithDefaultShowDialog(val outer: InputCallbackWithDefault) : Lambda<Unit>(1), (BaseFragment) -> Unit {
        override fun invoke(it: BaseFragment) {
            outer.fragment.activity?.alert(InputCallbackWithDefaultBuilder(this))?.show()
        }
    }
