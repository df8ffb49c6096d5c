/*
 * Async-context task that shows an alert on the UI thread, holding one text field with the given
 * hint. It passes the typed text to the callback only when the positive button is pressed.
 */
package com.velnevo.wms.ui.base

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.customView
import org.jetbrains.anko.design.textInputEditText
import org.jetbrains.anko.uiThread

class InputDialogTask(
    private val fragment: BaseFragment,
    private val hint: String,
    private val callback: Function1<String, Unit>
) : Function1<AnkoAsyncContext<BaseFragment>, Unit> {

    override fun invoke(it: AnkoAsyncContext<BaseFragment>) {
        it.uiThread {
            // With no activity attached, no dialog appears and the callback is never called.
            fragment.activity?.alert {
                customView {
                    val text = textInputEditText()
                    text.setHint(hint)
                    positiveButton(android.R.string.yes) {
                        // Empty input reaches the callback as an empty string.
                        callback(text.text.toString())
                    }
                    negativeButton(android.R.string.no) {}
                }
            }?.show()
        }
    }
}
