/*
 * Anko async step holding a fragment and text; it posts TtsSpeakUiLambda to the UI thread to voice
 * them.
 */
package com.velnevo.wms.ui.base

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class TtsSpeakLambda(val fragment: BaseFragment, val content: String)
    : Function1<AnkoAsyncContext<BaseFragment>, Unit> {
    override fun invoke(ctx: AnkoAsyncContext<BaseFragment>) {
        ctx.uiThread(TtsSpeakUiLambda(this))
    }
}
