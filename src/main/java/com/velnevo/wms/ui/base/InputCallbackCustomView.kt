/*
 * Builds the input dialog's body: one text field with title and yes/no buttons, and on yes passes
 * the field's text to the caller's callback.
 */
package com.velnevo.wms.ui.base

import android.content.DialogInterface
import android.view.ViewManager
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.design.textInputEditText

internal class InputCallbackCustomView(val outer: InputCallbackBuilder, val alert: AlertBuilder<out DialogInterface>) : Lambda<Unit>(1), (ViewManager) -> Unit {
        override fun invoke(receiver: ViewManager) = with(receiver) {
            // outer.outer.outer walks from the builder through the show-dialog step to
            // InputCallback, where the title, hint and callback live.
            alert.title = outer.outer.outer.tipTitle
            val text = textInputEditText()
            text.hint = outer.outer.outer.hint

            // Each dialog gets its own listener holding this text field, so the value read is the
            // one typed here.
            alert.positiveButton(android.R.string.yes, PositiveListener(text))
            alert.negativeButton(android.R.string.no, InputCallbackCancel)
        }

        internal inner class PositiveListener(private val editText: TextInputEditText) : Lambda<Unit>(1), (DialogInterface) -> Unit {
            override fun invoke(it: DialogInterface) {
                outer.outer.outer.callback.invoke(editText.text.toString())
            }
        }
    }
