/*
 * Shows the captured fragment's toast, doing nothing while that toast is null.
 */
package com.velnevo.wms.ui.base

import android.widget.Toast

/**
 * 提示内容
 */
internal class ShowToastAction (private val fragment: BaseFragment): (BaseFragment) -> Unit{
    override fun invoke(current: BaseFragment) {
        fragment.toast?.show()
    }
}
