/*
 * Does nothing when the no button is pressed, so cancelling runs no action.
 */
package com.velnevo.wms.ui.base

import android.content.DialogInterface
import kotlin.jvm.internal.Lambda

internal object ConfirmCallbackCancel : Lambda<Unit>(1), (DialogInterface) -> Unit {
        override fun invoke(it: DialogInterface) {
        }
    }
