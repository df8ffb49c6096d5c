/*
 * Shows a list of untyped maps, one per row of the no_order_in_item layout, with each row
 * displaying the barcode, order_no, m_other_inout_docno and qty values as text. setContext and
 * setOnItemClickListener store their argument and return the adapter, so they can be chained after
 * construction. onCreateViewHolder inflates a row and holds its views, and onBindViewHolder fills
 * that row from the map at the same position.
 */
package com.velnevo.wms.ui.store.noOrder.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velnevo.wms.R
import com.velnevo.wms.ui.base.BaseAdapter

class InItemAdapter(dataSet: MutableList<Map<String, Any?>>) : BaseAdapter(dataSet) {
    var mContext: Context? = null
    var mOnItemClickListener: OnItemClickListener? = null

    fun setContext(context: Context): InItemAdapter {
        mContext = context
        return this
    }

    fun setOnItemClickListener(listener: OnItemClickListener): InItemAdapter {
        mOnItemClickListener = listener
        return this
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var orderSn: TextView = itemView.findViewById(R.id.order_sn)
        var barcode: TextView = itemView.findViewById(R.id.barcode)
        var qty: TextView = itemView.findViewById(R.id.qty)
        var mOtherInoutDocno: TextView = itemView.findViewById(R.id.m_other_inout_docno)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.no_order_in_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever returns this ViewHolder type.
        val viewHolder = holder as ViewHolder
        val map = dataSet.get(position) as Map<String, Any?>

        // A missing key gives null, and Kotlin turns null.toString() into the text "null", so that
        // field shows the word instead of failing.
        viewHolder.barcode.setText(map.get("barcode").toString())
        viewHolder.orderSn.setText(map.get("order_no").toString())
        viewHolder.mOtherInoutDocno.setText(map.get("m_other_inout_docno").toString())
        viewHolder.qty.setText(map.get("qty").toString())
    }

    interface OnItemClickListener {
        fun onClick(data: Map<String, Any?>, position: Int)
    }
}
