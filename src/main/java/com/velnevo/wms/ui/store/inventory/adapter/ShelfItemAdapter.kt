/*
 * Binds a list of string-keyed maps to rows of the inventory_shelf_item layout in a RecyclerView.
 * onCreateViewHolder inflates a row and wraps it in ViewHolder, which looks up its four TextViews
 * once per row. onBindViewHolder then copies the shelf_no, barcode_long, barcode_short and qty
 * entries of the map at the given position into those views.
 */
package com.velnevo.wms.ui.store.inventory.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velnevo.wms.R
import com.velnevo.wms.ui.base.BaseAdapter
import com.velnevo.wms.ui.base.Config
import com.velnevo.wms.utils.TextUtil

class ShelfItemAdapter(
    dataSet: List<Map<String, Any>>
) : BaseAdapter(dataSet) {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var shelfNo: TextView = itemView.findViewById(R.id.shelf_no)
        var barcodeLong: TextView = itemView.findViewById(R.id.barcode_long)
        var barcodeShort: TextView = itemView.findViewById(R.id.barcode_short)
        var qty: TextView = itemView.findViewById(R.id.qty)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.inventory_shelf_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ViewHolder
        val item = dataSet[position] as Map<String, Any>
        // The long barcode goes to TextUtil.textSpanned with the bounds 10 and 17 and the barcode
        // suffix color. A missing entry becomes the text "null" through toString.
        holder.barcodeLong.text = TextUtil.textSpanned(item["barcode_long"].toString(), 10,17,
            Config.BARCODE_SUFFIX_COLOR)
        // A missing short barcode shows as empty text, so the String cast is skipped.
        if (item["barcode_short"] == null) {
            holder.barcodeShort.text = ""
        }else{
            holder.barcodeShort.text = item["barcode_short"] as String
        }
        // qty must be stored as a Long and shelf_no as a String, since both are cast without a
        // null check.
        holder.qty.text = (item["qty"] as Long).toString()
        holder.shelfNo.text = item["shelf_no"] as String
    }
}
