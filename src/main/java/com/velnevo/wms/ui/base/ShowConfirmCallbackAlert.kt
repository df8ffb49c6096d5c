/*
 * Shows a one-button confirmation dialog from an Anko background task and runs the callback when
 * the user confirms. Nothing appears if content is null or the fragment has no activity.
 */
package com.velnevo.wms.ui.base

import android.content.DialogInterface
import android.util.Log
import android.view.KeyEvent
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.uiThread

/**
 * 显示确认弹窗 提示+一个返回操作
 */
internal class ShowConfirmCallbackAlert(private val fragment: BaseFragment, private val content: String?, private val call: () -> Unit): (AnkoAsyncContext<BaseFragment>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<BaseFragment>) {
        context.uiThread {
            if (content != null) {
                fragment.activity?.alert(content,"温馨提示！") {
                    positiveButton(android.R.string.yes) { call() }
                }?.show()?.
                        apply {  setOnKeyListener(object :DialogInterface.OnKeyListener{
                            override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                                Log.d("keyCode", keyCode.toString())

                                // Returning false leaves every key, including back, to the
                                // dialog's default handling, so the listener only logs the key
                                // code.
                                return false
                            }
                        }) }
            }
        }
    }

}
