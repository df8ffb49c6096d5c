/*
 * Puts InputCallbackWithDefaultCustomView in the alert as its custom content, handing over the
 * builder so the view can set the title and buttons too.
 */
package com.velnevo.wms.ui.base

import android.content.DialogInterface
import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView

internal class InputCallbackWithDefaultBuilder(val outer: InputCallbackWithDefaultShowDialog) : Lambda<Unit>(1), (AlertBuilder<out DialogInterface>) -> Unit {
        override fun invoke(builder: AlertBuilder<out DialogInterface>) {
            builder.customView(InputCallbackWithDefaultCustomView(this, builder))
        }
    }
