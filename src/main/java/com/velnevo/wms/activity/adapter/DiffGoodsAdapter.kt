/*
 * Shows each goods row in a diff_goods_item card with its serial number, long barcode, book and
 * counted quantities, a COLOR plus CHIMA label and an image loaded through Glide. setContext and
 * setOnItemClickListener return the adapter, so both can be chained after construction. The
 * context is needed only for image loading. The listener must be set before any row is tapped,
 * because mListener is lateinit. ViewHolder looks up the row's views once, and onBindViewHolder
 * then fills them from the map at that position.
 */
package com.velnevo.wms.activity.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.velnevo.wms.R
import com.velnevo.wms.ui.base.BaseAdapter

class DiffGoodsAdapter(dataSet: List<Map<String, Any?>>) : BaseAdapter(dataSet) {

    var mContext: Context? = null
    lateinit var mListener: DiffGoodsAdapter.OnItemClickListener

    fun setContext(context: Context): DiffGoodsAdapter {
        mContext = context
        return this
    }

    fun setOnItemClickListener(listener: DiffGoodsAdapter.OnItemClickListener): DiffGoodsAdapter {
        mListener = listener
        return this
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.diff_goods_item, parent, false);
        return DiffGoodsAdapter.ViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val h: DiffGoodsAdapter.ViewHolder = holder as DiffGoodsAdapter.ViewHolder
        // Values are read by fixed upper-case keys, and a key missing from the map prints as
        // "null" through toString.
        val item = dataSet[position] as Map<String, Any>
        h.serialno.text = item["SERIALNO"].toString()
        h.barcodeLong.text = item["BARCODE_LONG"].toString()
        h.qtyBook.text = item["QTYBOOK"].toString()
        h.qtyCount.text = item["QTYCOUNT"].toString()
        // For a COLOR of "Red" and a CHIMA of "XL", the label reads "Red XL".
        h.goodsSku.text = "${item["COLOR"]} ${item["CHIMA"]}"
        // Only an empty string skips the load, and clears the image a recycled row still shows.
        // A missing key passes this check.
        if (item["IMAGEURL"] != "") {
            // The load only starts when a context was given through setContext.
            mContext?.let { Glide.with(it).load(item["IMAGEURL"].toString()).into(h.itemImg) }
        } else {
            h.itemImg.setImageDrawable(null)
        }
        // A new listener is set on every bind, so a recycled row reports the map and position it
        // was last bound to.
        h.itemView.setOnClickListener(View.OnClickListener {
            mListener.onClick(item, position)
        })
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var barcodeLong: TextView
        lateinit var serialno: TextView
        lateinit var goodsSku: TextView
        lateinit var qtyBook: TextView
        lateinit var qtyCount: TextView
        lateinit var itemImg: ImageView

        init {
            barcodeLong = itemView.findViewById(R.id.barcode_long)
            serialno = itemView.findViewById(R.id.serialno)
            goodsSku = itemView.findViewById(R.id.goods_sku)
            qtyBook = itemView.findViewById(R.id.qty_book)
            qtyCount = itemView.findViewById(R.id.qty_count)
            itemImg = itemView.findViewById(R.id.item_img)
        }
    }

    /**
     * Receives the tapped row's map together with the adapter position it held when it was bound.
     */
    interface OnItemClickListener {
        fun onClick(item: Map<String, Any?>, position: Int)
    }
}
