/*
 * Declares an adapter on BaseAdapter over a list of string-keyed maps, which it hands to
 * BaseAdapter through the constructor.
 */
package com.velnevo.wms.activity.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.velnevo.wms.ui.base.BaseAdapter

class VideoItemAdapter(dataSet: List<Map<String, Any>>) : BaseAdapter(dataSet) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        TODO("Not yet implemented")
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        TODO("Not yet implemented")
    }
}
