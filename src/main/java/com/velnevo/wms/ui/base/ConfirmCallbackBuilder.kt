/*
 * Fills an Anko alert builder with the two buttons of a yes/no confirmation dialog.
 */
package com.velnevo.wms.ui.base

import android.content.DialogInterface
import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.AlertBuilder

internal class ConfirmCallbackBuilder(val outer: ConfirmCallbackAlert) : Lambda<Unit>(1), (AlertBuilder<out DialogInterface>) -> Unit {
        override fun invoke(builder: AlertBuilder<out DialogInterface>) {
            // Passing this lets the positive listener reach the owning ConfirmCallbackAlert
            // through outer.
            builder.positiveButton(android.R.string.yes, ConfirmCallbackPositive(this))
            builder.negativeButton(android.R.string.no, ConfirmCallbackCancel)
        }
    }
