/*
 * Listener for the no button; it does nothing, so the callback is skipped.
 */
package com.velnevo.wms.ui.base

import android.content.DialogInterface
import kotlin.jvm.internal.Lambda

internal object InputCallbackWithDefaultCancel : Lambda<Unit>(1), (DialogInterface) -> Unit {
        override fun invoke(it: DialogInterface) {
        }
    }
