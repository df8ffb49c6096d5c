/*
 * Shows a yes/no confirmation dialog from an Anko background task and calls yesCall or noCall for
 * the chosen button. A null content or a missing activity shows nothing.
 */
package com.velnevo.wms.ui.base

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.uiThread

/**
 * 显示确认弹窗 提示+两个确认操作
 */
internal class ShowConfirmCallbackYesNoAlert(private val fragment: BaseFragment, private val content: String?, private val yesCall: () -> Unit, private val noCall: () -> Unit): (AnkoAsyncContext<BaseFragment>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<BaseFragment>) {
        context.uiThread {
            if (content != null) {
                fragment.activity?.alert(content, "温馨提示！") {
                    positiveButton(android.R.string.yes) { yesCall() }
                    // No key listener is set, so back closes the dialog without calling either
                    // callback.
                    negativeButton(android.R.string.no) { noCall() }
                }?.show()
            }
        }


    }
}
