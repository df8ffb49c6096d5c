/*
 * Builds the prefilled input dialog: a text field with hint and default text, a title, and yes/no
 * buttons, with yes returning the field's current text.
 */
package com.velnevo.wms.ui.base

import android.content.DialogInterface
import android.view.ViewManager
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.design.textInputEditText

internal class InputCallbackWithDefaultCustomView(val outer: InputCallbackWithDefaultBuilder, val alert: AlertBuilder<out DialogInterface>) : Lambda<Unit>(1), (ViewManager) -> Unit {
        override fun invoke(receiver: ViewManager) = with(receiver) {
            // outer.outer.outer reaches InputCallbackWithDefault through the builder and the
            // show-dialog step.
            alert.title = outer.outer.outer.tipTitle
            val text = textInputEditText()
            text.hint = outer.outer.outer.hint
            // The default is only a starting value; yes returns whatever the field holds then,
            // such as the unchanged default if the user typed nothing.
            text.setText(outer.outer.outer.defaultText)

            alert.positiveButton(android.R.string.yes, PositiveListener(text))
            alert.negativeButton(android.R.string.no, InputCallbackWithDefaultCancel)
        }

        internal inner class PositiveListener(private val editText: TextInputEditText) : Lambda<Unit>(1), (DialogInterface) -> Unit {
            override fun invoke(it: DialogInterface) {
                outer.outer.outer.callback.invoke(editText.text.toString())
            }
        }
    }
