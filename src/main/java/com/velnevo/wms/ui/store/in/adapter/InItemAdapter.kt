/*
 * Binds order-line maps to in_item rows in a RecyclerView, showing the long and short barcode, the
 * quantity, the received quantity and a product image. Its setters return the adapter, so a caller
 * can chain setContext and setOnItemClickListener after construction. The context must be set
 * before rows bind, or no image loads. A tap on a row hands that row's map and position to the
 * listener.
 */
package com.velnevo.wms.ui.store.`in`.adapter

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
import com.velnevo.wms.ui.base.Config
import com.velnevo.wms.utils.TextUtil

class InItemAdapter(dataSet: List<Map<String, Any?>>) : BaseAdapter(dataSet) {

        fun setOnItemClickListener(listener: OnItemClickListener): InItemAdapter {
            this.mOnItemClickListener = listener
            return this
        }

        /**
         * It is read at tap time, so a listener set after binding still gets taps; while it is
         * null, taps do nothing.
         */
        var mOnItemClickListener: OnItemClickListener? = null

        fun setContext(context: Context): InItemAdapter {
            this.mContext = context
            return this
        }

        var mContext: Context? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.in_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as ViewHolder
            // Every map needs barcode_short as a String and qty and qty_in as Long, because a
            // missing key or another type makes the casts below throw.
            val data = dataSet[position] as Map<String, Any>

            // The long barcode goes through a string template, so a null value becomes the text
            // null; TextUtil.textSpanned gets it with the range 10 to 17 and BARCODE_SUFFIX_COLOR.
            viewHolder.barcodeLong.text = TextUtil.textSpanned(
                "${data["barcode_long"]}", 10, 17,
                Config.BARCODE_SUFFIX_COLOR
            )
            viewHolder.barcodeShort.text = ((data["barcode_short"]) as String)
            viewHolder.qty.text = ((data["qty"]) as Long).toString()
            viewHolder.qtyIn.text = ((data["qty_in"]) as Long).toString()

            // Glide is skipped only for an exact empty string or a null context; then the image is
            // cleared, so a recycled row keeps no other row's picture.
            if (data["image_url"] != "" && mContext != null) {
                Glide.with(mContext!!).load("${data["image_url"]}").into(viewHolder.itemImg)
            } else {
                viewHolder.itemImg.setImageDrawable(null)
            }

            viewHolder.itemView.setOnClickListener {
                // The lambda captures this row's map and the position from bind time, and both
                // reach onClick unchanged.
                mOnItemClickListener?.onClick(data, position)
            }
        }

        /**
         * Looks up the five views once for each inflated row, so binding only sets their contents.
         */
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var barcodeLong: TextView = itemView.findViewById(R.id.barcode_long)
            var barcodeShort: TextView = itemView.findViewById(R.id.barcode_short)
            var qty: TextView = itemView.findViewById(R.id.qty)
            var qtyIn: TextView = itemView.findViewById(R.id.qty_in)
            var itemImg: ImageView = itemView.findViewById(R.id.item_img)
    }

    /**
     * Callers implement this to react to a row tap; the map is the same one the row was bound
     * from.
     */
    interface OnItemClickListener {
        fun onClick(data: Map<String, Any?>, position: Int)
    }
}
