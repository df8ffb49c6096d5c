/*
 * Lists InItem records in the no_order_in_check_item layout and reports taps on each row's delete
 * area. The owner builds the adapter and then chains setContext and setDelItemClickListener. The
 * listener must be set before any row is tapped, because reading an unset lateinit field throws.
 * Each bind fills barcode, time, qty, order number and the upload label, and ties the delete click
 * to that row.
 */
package com.velnevo.wms.ui.store.noOrder.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velnevo.wms.R
import com.velnevo.wms.ui.base.BaseAdapter
import com.velnevo.wms.ui.store.noOrder.model.InItem
import com.velnevo.wms.utils.TestUtil

import org.jetbrains.anko.textColor

class InStockItemAdapter(dataSet: List<InItem>) : BaseAdapter(dataSet) {
    var mContext: Context? = null
    lateinit var mDelItemClickListener: DelItemClickListener

    fun setContext(context: Context): InStockItemAdapter {
        mContext = context
        return this
    }

    fun setDelItemClickListener(listener: DelItemClickListener): InStockItemAdapter {
        mDelItemClickListener = listener
        return this
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var barcode: TextView = itemView.findViewById(R.id.barcode)
        var time: TextView = itemView.findViewById(R.id.time)
        var qty: TextView = itemView.findViewById(R.id.qty)
        var delItem: LinearLayout = itemView.findViewById(R.id.del_item)
        var isUpload: TextView = itemView.findViewById(R.id.isUpload)
        var orderNo: TextView = itemView.findViewById(R.id.order_no)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.no_order_in_check_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as ViewHolder
        // The fragment fills the list with InItem rows of no_order_in_item.
        val checkItem = dataSet[position] as InItem

        viewHolder.barcode.text = checkItem.barcode
        // Keeps only the second space-separated piece of time, so a value "A B" shows "B"; time
        // must contain at least one space for index 1 to exist.
        viewHolder.time.text = checkItem.time.split(" ")[1]
        viewHolder.qty.text = checkItem.qty.toString()
        viewHolder.orderNo.text = checkItem.order_no

        TestUtil.pe("CheckItemAdapter", "设置点击事件")
        // Only an is_upload of exactly 1 counts as uploaded; any other value leaves the label
        // blank.
        if (checkItem.is_upload == 1) {
            viewHolder.isUpload.text = "已上传"
            viewHolder.isUpload.textColor = Color.GREEN
        } else {
            // A recycled row may still show an uploaded label.
            viewHolder.isUpload.text = ""
        }

        // The lambda captures this bind's barcode and position and passes them to the listener
        // when the delete area is tapped.
        viewHolder.delItem.setOnClickListener {
            mDelItemClickListener?.let {
                it.onClick(checkItem.barcode, position)
            }
        }
    }

    interface DelItemClickListener {
        /**
         * The empty default body means an implementer does not have to override onClick.
         */
        fun onClick(productAlias: String, position: Int) {}
    }
}
