/*
 * Binds scan records, which are maps keyed by num, barcode_long and serialno, to scan_record_item
 * rows. onCreateViewHolder inflates a row, ViewHolder finds its three TextViews once, and
 * onBindViewHolder then fills them.
 */
package com.velnevo.wms.activity.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velnevo.wms.R
import com.velnevo.wms.ui.base.BaseAdapter

class ScanRecordAdapter(dataSet: List<Map<String, Any>>) : BaseAdapter(dataSet) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.scan_record_item, parent, false);
        return ViewHolder(v)
    }

    /**
     * Missing keys display as "null". A serial number of 14 or more characters shows an empty
     * field.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val h: ViewHolder = holder as ViewHolder
        val item = dataSet[position] as Map<String, Any>
        // These keys are lower-case, while DiffGoodsAdapter reads upper-case keys, so each adapter
        // needs maps shaped for it.
        h.num.text = item["num"].toString()
        h.barcodeLong.text = item.get("barcode_long").toString()
        // Only serial numbers shorter than 14 characters are shown
        if (item.get("serialno").toString().length < 14) {
            h.serialno.text = item.get("serialno").toString()
        } else {
            // Setting the empty text is needed because a recycled holder would otherwise keep the
            // serial number of its previous row.
            h.serialno.text = ""
        }
    }

    /**
     * Holds the looked-up views, so binding does not repeat findViewById.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var barcodeLong: TextView
        lateinit var serialno: TextView
        lateinit var num: TextView

        init {
            barcodeLong = itemView.findViewById(R.id.barcode_long)
            serialno = itemView.findViewById(R.id.serialno)
            num = itemView.findViewById(R.id.num)
        }
    }
}
