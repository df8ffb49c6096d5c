/*
 * Inflates fragment_login as this fragment's view, then calls setViewData, which wires nothing
 * yet.
 */
package com.velnevo.wms.ui.shop

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.velnevo.wms.R
import com.velnevo.wms.ui.base.BaseFragment

class LoginFragment : BaseFragment() {


    var mView: View? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        mView = inflater.inflate(R.layout.fragment_login, container, false)
        setViewData()

        return mView
    }

    /**
     * This is called after mView is assigned, so view lookups added here can use it.
     */
    fun setViewData() {

    }

}
