/*
 * Async-context task that presses Back on the fragment's activity on the UI thread, and does
 * nothing when the fragment is detached.
 */
package com.velnevo.wms.ui.base

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class FragmentFinishTask(val fragment: BaseFragment) : Function1<AnkoAsyncContext<BaseFragment>, Unit> {
    override fun invoke(it: AnkoAsyncContext<BaseFragment>) {
        it.uiThread {
            fragment.activity?.onBackPressed()
        }
    }
}
