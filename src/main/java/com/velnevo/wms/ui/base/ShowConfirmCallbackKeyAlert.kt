/*
 * Shows a yes/no confirmation dialog from an Anko background task. Each button goes to its own
 * callback, and every key press on the shown dialog goes to onKeyCall. A null content or a
 * detached fragment shows nothing, so none of the three callbacks run.
 */
package com.velnevo.wms.ui.base

import android.content.DialogInterface
import android.view.KeyEvent
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.uiThread

/**
 * 显示确认弹窗 带返回事件
 */
internal class ShowConfirmCallbackKeyAlert(private val fragment: BaseFragment, private val content: String?, private val call: () -> Unit, private  val noCall: () -> Unit,private val onKeyCall: (DialogInterface?, Int, KeyEvent?)->Boolean): (AnkoAsyncContext<BaseFragment>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<BaseFragment>) {
        // Dialogs must be built on the UI thread, so all of the work happens inside uiThread.
        context.uiThread {
            if (content != null) {
                fragment.activity?.alert(content, "温馨提示！") {
                    positiveButton(android.R.string.yes) { call() }
                    negativeButton(android.R.string.no) { noCall() }
                }?.show()?.apply {  setOnKeyListener(object :DialogInterface.OnKeyListener{
                    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                        // The result of onKeyCall decides whether the key is consumed; true skips
                        // the dialog's default handling of that key.
                        return onKeyCall(dialog,keyCode,event)
                    }
                }) }
            }
        }
    }
}
