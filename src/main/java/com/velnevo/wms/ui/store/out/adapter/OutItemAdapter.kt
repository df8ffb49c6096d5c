/*
 * Binds outbound item rows, each a map keyed by field name, into RecyclerView rows that show the
 * long and short barcodes, the ordered and outbound quantities and a product image. A Context and
 * a row-click listener are set through setters that return the adapter, so the calls can be
 * chained. Without the Context no image loads, and without the listener taps do nothing. A tap
 * passes the row's whole map and its bound position to the listener.
 */
package com.velnevo.wms.ui.store.out.adapter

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

class OutItemAdapter(dataSet: List<Map<String, Any?>>) : BaseAdapter(dataSet) {
    var mOnItemClickListener: OnItemClickListener? = null
    var mContext: Context? = null

    interface OnItemClickListener {
        fun onClick(data: Map<String, Any?>, position: Int)
    }
    fun setOnItemClickListener(listener: OnItemClickListener): OutItemAdapter {
        this.mOnItemClickListener = listener
        return this
    }

    fun setContext(context: Context): OutItemAdapter {
        this.mContext = context
        return this
    }

    /**
     * Provide a reference to the type of views that you are using
     * (custom ViewHolder).
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var barcodeLong: TextView
        lateinit var barcodeShort: TextView
        lateinit var qty: TextView
        lateinit var qtyOut: TextView
        lateinit var itemImg: ImageView
        init {
            barcodeLong = itemView.findViewById(R.id.barcode_long)
            barcodeShort = itemView.findViewById(R.id.barcode_short)
            qty = itemView.findViewById(R.id.qty)
            qtyOut = itemView.findViewById(R.id.qty_out)
            itemImg = itemView.findViewById(R.id.item_img)
        }

    }
    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Create a new view, which defines the UI of the list item
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.out_item, parent, false)

        return ViewHolder(view)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as ViewHolder

        // Fields are read by key. barcode_short must be a String and qty a Long, or the casts
        // below throw ClassCastException. barcode_long is shown through toString, so a missing key
        // shows as "null".
        val item = dataSet[position] as Map<String,Any>
        Log.d("barcode_long", item["barcode_long"].toString())
        viewHolder.barcodeLong.text = TextUtil.textSpanned(item["barcode_long"].toString(),10,17,Config.BARCODE_SUFFIX_COLOR)
        viewHolder.barcodeShort.text = item["barcode_short"] as String
        viewHolder.qty.text = (item["qty"] as Long).toString()
        // qty_out may arrive in three forms: a String is shown as it is, a missing or null value
        // as "0", and any other value must be a Long. So "5", null and 5L show "5", "0" and "5".
        when(item["qty_out"]){
            is String ->{
                viewHolder.qtyOut.text = item["qty_out"] as String
            }
            null ->{
                viewHolder.qtyOut.text = "0"
            }
            else -> {
                viewHolder.qtyOut.text = (item["qty_out"] as Long).toString()
            }
        }

        // Any value other than the empty string, a missing key included, is passed to Glide as its
        // toString text.
        if (item["image_url"] != ""){
            if (mContext != null){
                Glide.with(mContext!!).load(item["image_url"].toString()).into(viewHolder.itemImg)
            }
        } else {
            // An empty URL clears the image a recycled row still shows.
            viewHolder.itemImg.setImageDrawable(null)
        }
        // Rebinding replaces the listener, so a recycled row reports the map and position of its
        // latest bind.
        viewHolder.itemView.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {

                if (mOnItemClickListener != null) {
                    mOnItemClickListener?.onClick(item,position)
                }
            }
        })
    }

}
