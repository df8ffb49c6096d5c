/*
 * Carries the title, hint and result callback for a one-field text prompt.
 */
package com.velnevo.wms.ui.base

import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class InputCallback(val fragment: BaseFragment,
val tipTitle: String,
val hint: String,
val callback: (value: String) -> Unit) : Lambda<Unit>(1), (AnkoAsyncContext<BaseFragment>) -> Unit {

        override fun invoke(it: AnkoAsyncContext<BaseFragment>) {
            // Dialogs need the main thread, so showing one is handed to uiThread from the
            // background block.
            it.uiThread(InputCallbackShowDialog(this))
        }
    }
