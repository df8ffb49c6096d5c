/*
 * Binds a list of maps, one per inventory item, to inventory_item rows showing long and short
 * barcodes, book and counted quantities and an optional image. Each map is read by key, and the
 * whole map goes to an optional OnItemClickListener when its row is tapped. setContext supplies
 * the Context Glide needs and returns the adapter for chaining.
 */
package com.velnevo.wms.ui.store.inventory.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.velnevo.wms.R
import com.velnevo.wms.ui.base.BaseAdapter
import com.velnevo.wms.ui.base.Config
import com.velnevo.wms.utils.TextUtil

class ItemAdapter(dataSet:List<Map<String, Any?>>) :BaseAdapter(dataSet) {
    /**
     * Optional; while null, row taps do nothing because the click handler uses a safe call.
     */
    var mOnItemClickListener: OnItemClickListener? = null
    fun setOnItemClickListener(listener:OnItemClickListener){
        mOnItemClickListener = listener
    }

    var mContext:Context?=null
    fun setContext(context: Context) : ItemAdapter{
        this.mContext = context
        return  this
    }
    interface OnItemClickListener{
        fun onClick(item: Map<String, Any?>){}
    }
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var barcodeLong: TextView = itemView.findViewById(R.id.barcode_long)
        var barcodeShort:TextView = itemView.findViewById(R.id.barcode_short)
        var qtyBook:TextView = itemView.findViewById(R.id.qty_book)
        var qtyCount:TextView = itemView.findViewById(R.id.qty_count)
        var itemImg: ImageView = itemView.findViewById(R.id.item_img)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val  view = LayoutInflater.from(parent.context).inflate(R.layout.inventory_item, parent, false)
        return  ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val myHolder = holder as ViewHolder
        val item = dataSet[position] as Map<String, Any>
        // Calling toString on a missing barcode_long yields the text "null" rather than throwing.
        myHolder.barcodeLong.text = TextUtil.textSpanned(item["barcode_long"].toString(), 10, 17, Config.BARCODE_SUFFIX_COLOR)
        // A missing or null barcode_short shows empty text; any other value must be a String or
        // the cast throws.
        if (item["barcode_short"] == null) {
            myHolder.barcodeShort.text = ""
        }
        else{
            myHolder.barcodeShort.text = item["barcode_short"] as String
        }
        // qty_book is cast straight to Long, so it must be present and hold a Long.
        myHolder.qtyBook.text = (item["qty_book"] as Long).toString()
        // qty_count takes three shapes: a String is shown as is, null shows "0", and anything else
        // must be a Long.
        if (item["qty_count"] is String ){
            myHolder.qtyCount.text = item["qty_count"] as String
        } else if(item["qty_count"] == null){
            myHolder.qtyCount.text = "0"
        }
        else{
            myHolder.qtyCount.text = (item["qty_count"] as Long).toString()
        }
        Log.d("image_url", item["image_url"].toString())
        Log.d("mContext", mContext.toString())
        // An empty string clears the image instead of loading one; loading also needs mContext.
        if (item["image_url"] != "") {
            if (mContext != null) {
                Glide.with(mContext!!).load(item["image_url"].toString()).into(myHolder.itemImg)
            }
        } else {
            myHolder.itemImg.setImageDrawable(null)
        }
        // Each bind replaces the handler, so a recycled row reports the map it currently shows.
        myHolder.itemView.setOnClickListener{
            mOnItemClickListener?.onClick(item)
        }
    }
}
