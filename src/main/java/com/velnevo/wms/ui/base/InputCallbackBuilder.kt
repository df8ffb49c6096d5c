/*
 * Sets the alert's content to a custom view from InputCallbackCustomView, passing the builder so
 * that view can also set the title and buttons.
 */
package com.velnevo.wms.ui.base

import android.content.DialogInterface
import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView

internal class InputCallbackBuilder(val outer: InputCallbackShowDialog) : Lambda<Unit>(1), (AlertBuilder<out DialogInterface>) -> Unit {
        override fun invoke(builder: AlertBuilder<out DialogInterface>) {
            builder.customView(InputCallbackCustomView(this, builder))
        }
    }
