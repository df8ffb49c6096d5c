/*
 * Shows the settings screen by inflating fragment_set, then calls setViewData, which logs and
 * raises a confirm tip.
 */
package com.velnevo.wms.ui.set

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.velnevo.wms.R
import com.velnevo.wms.ui.base.BaseFragment

class SetFragment : BaseFragment() {
    lateinit var mView: View

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView")
        mView = inflater.inflate(R.layout.fragment_set, container, false)
        setViewData()
        return mView
    }

    fun setViewData() {
        Log.d(TAG, "setViewData")
        // This runs from onCreateView, so the tip appears again each time this fragment's view is
        // recreated.
        showConfirmTip("发声什么回事？")
    }

    companion object {
        const val TAG = "SetFragment"
    }
}
