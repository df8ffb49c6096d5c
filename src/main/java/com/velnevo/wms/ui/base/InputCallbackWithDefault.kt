/*
 * Works like InputCallback but also carries defaultText to prefill the field, and invoke hands the
 * dialog to the UI thread from an Anko background block.
 */
package com.velnevo.wms.ui.base

import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class InputCallbackWithDefault(val fragment: BaseFragment,
val tipTitle: String,
val hint: String,
val defaultText: String,
val callback: (value: String) -> Unit) : Lambda<Unit>(1), (AnkoAsyncContext<BaseFragment>) -> Unit {

        override fun invoke(it: AnkoAsyncContext<BaseFragment>) {
            it.uiThread(InputCallbackWithDefaultShowDialog(this))
        }
    }
