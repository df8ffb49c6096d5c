/*
 * Shows the input alert on the UI thread; with no attached activity, no dialog appears and the
 * callback never runs.
 */
package com.velnevo.wms.ui.base

import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.alert

internal class InputCallbackShowDialog(val outer: InputCallback) : Lambda<Unit>(1), (BaseFragment) -> Unit {
        override fun invoke(it: BaseFragment) {
            outer.fragment.activity?.alert(InputCallbackBuilder(this))?.show()
        }
    }
