/*
 * Builds the home screen. onCreateView gets the fragment-scoped HomeViewModel, inflates
 * fragment_home, and binds text_home to the view model's text LiveData through an observer tied to
 * the view lifecycle. It then calls setView before returning the root view.
 */
package com.velnevo.wms.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.velnevo.wms.R
import com.velnevo.wms.ui.base.BaseFragment

class HomeFragment : BaseFragment() {
    private lateinit var homeViewModel: HomeViewModel


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // ViewModelProviders.of(this) scopes the view model to this fragment, so the same instance
        // and its text come back after a configuration change.
        homeViewModel =
            ViewModelProviders.of(this).get(HomeViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_home, container, false)
        val textView: TextView = root.findViewById(R.id.text_home)
        homeViewModel.text.observe(viewLifecycleOwner, Observer {
            textView.text = it
        })
        setView()
        return root
    }


    fun setView(){
    }
}
