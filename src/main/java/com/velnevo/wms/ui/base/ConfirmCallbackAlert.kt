/*
 * Shows a confirmation alert from background work: ConfirmCallback takes the async context and
 * hops to the main thread, where ConfirmCallbackAlert builds the alert from the fragment's
 * activity, the content and a ConfirmCallbackBuilder.
 */
package com.velnevo.wms.ui.base

import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.uiThread

internal class ConfirmCallback(val fragment: BaseFragment,
val content: String?,
val call: () -> Unit) : Lambda<Unit>(1), (AnkoAsyncContext<BaseFragment>) -> Unit {

        override fun invoke(it: AnkoAsyncContext<BaseFragment>) {
            // uiThread runs at once when already on the main thread and posts otherwise; if the
            // context's weakly held fragment is gone, no alert is shown.
            it.uiThread(ConfirmCallbackAlert(this))
        }
    }

internal class ConfirmCallbackAlert(val outer: ConfirmCallback) : Lambda<Unit>(1), (BaseFragment) -> Unit {
        override fun invoke(it: BaseFragment) {
            // Null content or a detached fragment shows nothing.
            if (outer.content != null) {
                outer.fragment.activity?.alert(outer.content, "温馨提示！", ConfirmCallbackBuilder(this))?.show()
            }
        }
    }
