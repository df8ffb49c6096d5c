package com.velnevo.wms.ui.store.scanOut.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velnevo.wms.R
import com.velnevo.wms.ui.base.BaseAdapter

/**
 * Each row is a map expected to hold "barcode" and "qty" entries.
 */
class OutItemAdapter(dataSet: List<Map<String, Any?>>) :
    BaseAdapter(dataSet) {


    // Provide a reference to the type of views that you are using
    // (custom ViewHolder).
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var barcode: TextView
        lateinit var qty: TextView

        init {
            barcode = itemView.findViewById(R.id.barcode)
            qty = itemView.findViewById(R.id.qty)
        }
    }

    var mContext: Context? = null;

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Create a new view, which defines the UI of the list item
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.scan_out_item, viewGroup, false)

        return ViewHolder(view)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, index: Int) {
        val mvh = viewHolder as ViewHolder
        val item = dataSet[index] as Map<String, Any?>

        // A missing key or null value shows as the text "null".
        mvh.barcode.text = item["barcode"].toString()
        mvh.qty.text = item["qty"].toString()
        mvh.itemView.setOnClickListener {
            mOnItemClickListener?.onClick(item, index)
        }
    }

    interface OnItemClickListener {
        fun onClick(data: Map<String, Any?>, index: Int)
    }

    var mOnItemClickListener: OnItemClickListener? = null
    /**
     * Returns this so setup calls can be chained.
     */
    fun setOnItemClickListener(onItemClickListener: OnItemClickListener): OutItemAdapter {
        this.mOnItemClickListener = onItemClickListener
        return this
    }

    fun setContext(context: Context): OutItemAdapter {
        this.mContext = context
        return this
    }


}
