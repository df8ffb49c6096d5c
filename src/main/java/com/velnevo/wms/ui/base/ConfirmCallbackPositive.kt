/*
 * Handles the yes button by following outer from the builder two levels further up and invoking
 * call() there.
 */
package com.velnevo.wms.ui.base

import android.content.DialogInterface
import kotlin.jvm.internal.Lambda

internal class ConfirmCallbackPositive(val outer: ConfirmCallbackBuilder) : Lambda<Unit>(1), (DialogInterface) -> Unit {
        override fun invoke(it: DialogInterface) {
            outer.outer.outer.call()
        }
    }
