/*
 * Shows a single-button notice dialog from an Anko background task, skipping it when content is
 * null or the fragment has no activity.
 */
package com.velnevo.wms.ui.base

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.uiThread

/**
 * 显示确认弹窗 只有一个提示
 */
internal class ShowConfirmTipAlert(private val fragment: BaseFragment, private val content: String?): (AnkoAsyncContext<BaseFragment>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<BaseFragment>) {
        context.uiThread {
            if (content != null) {
                fragment.activity?.alert(content, "温馨提示！") {
                    // The empty handler only lets the button close the dialog.
                    positiveButton(android.R.string.yes) {}
                }?.show()
            }
        }


    }
}
