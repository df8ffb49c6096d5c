/*
 * Opens LoginActivity from an Anko background task, switching to the UI thread first.
 */
package com.velnevo.wms.ui.base

import android.content.Intent
import com.velnevo.wms.activity.LoginActivity
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class ShowLoginAction(private val fragment: BaseFragment): (AnkoAsyncContext<BaseFragment>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<BaseFragment>) {
        context.uiThread{
            // requireContext throws if the fragment is no longer attached when this runs.
            fragment.startActivity(Intent(fragment.requireContext(), LoginActivity::class.java))
        }
    }
}
