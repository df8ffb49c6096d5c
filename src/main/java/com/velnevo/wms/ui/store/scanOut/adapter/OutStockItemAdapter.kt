/*
 * Binds ScanOutItem rows into scan_out_check_item views, showing the barcode, the part of the
 * timestamp after its first space, and the quantity. Taps on a row's delete area go to a listener.
 * That listener is lateinit, so it must be set through setDelItemClickListener before any delete
 * area is tapped. setContext only stores a context. Both setters return the adapter, so they can
 * be chained after construction.
 */
package com.velnevo.wms.ui.store.scanOut.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

import com.velnevo.wms.R
import com.velnevo.wms.ui.base.BaseAdapter
import com.velnevo.wms.ui.store.scanOut.model.ScanOutItem
import com.velnevo.wms.utils.TestUtil

class OutStockItemAdapter(dataSet: List<ScanOutItem>) :
    BaseAdapter(dataSet) {


    // Provide a reference to the type of views that you are using
    // (custom ViewHolder).
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var barcode: TextView
        lateinit var time: TextView
        lateinit var qty: TextView

        lateinit var delItem: LinearLayout

        init {
            barcode = itemView.findViewById(R.id.barcode)
            time = itemView.findViewById(R.id.time)
            qty = itemView.findViewById(R.id.qty)
            delItem = itemView.findViewById(R.id.del_item)
        }
    }


    var mContext: Context? = null;

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Create a new view, which defines the UI of the list item
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.scan_out_check_item, viewGroup, false)

        return ViewHolder(view)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, index: Int) {
        val mvh = viewHolder as ViewHolder
        val item = dataSet[index] as ScanOutItem

        mvh.barcode.text = item.barcode;

        // A value such as "day 10:15:30" shows "10:15:30". A time with no space splits into one
        // element, so index 1 throws.
        mvh.time.text = item.time.split(" ")[1];
        mvh.qty.text = item.qty.toString()
        TestUtil.pe("CheckItemAdapter", "设置点击事件")
        mvh.delItem.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (mDelItemClickListener != null) {
                    // The index is the position captured when this row was bound, and it is not
                    // updated if rows move without being rebound.
                    mDelItemClickListener.onClick(item.barcode, index)
                }
            }
        });
    }


    interface DelItemClickListener {
        /**
         * The default body is empty, so an implementer may leave onClick out, and taps then do
         * nothing.
         */
        fun onClick(productAlias: String, index: Int) {}
    }

    lateinit var mDelItemClickListener: DelItemClickListener
    fun setDelItemClickListener(delItemClickListener: DelItemClickListener): OutStockItemAdapter {
        mDelItemClickListener = delItemClickListener
        return this;
    }

    fun setContext(context: Context): OutStockItemAdapter {
        this.mContext = context
        return this
    }

}
