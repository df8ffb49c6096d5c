/*
 * Anko async step that switches to the UI thread and hands itself to ShowToastUiLambda.
 */
package com.velnevo.wms.ui.base

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class ShowToastLambda(val fragment: BaseFragment) : Function1<AnkoAsyncContext<BaseFragment>, Unit> {
    override fun invoke(ctx: AnkoAsyncContext<BaseFragment>) {
        ctx.uiThread(ShowToastUiLambda(this))
    }
}
