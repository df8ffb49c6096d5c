/*
 * Binds InCheckItem records to in_check_item rows. Each row shows the barcode, the clock part of
 * the check time, the received quantity, the upload state and a product image, with a delete
 * button. A caller chains setContext and setDelItemClickListener after construction. The delete
 * listener is lateinit, so it must be set before any delete button is tapped. A delete tap passes
 * the item's barcode and its bound position to the listener.
 */
package com.velnevo.wms.ui.store.`in`.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.velnevo.wms.R
import com.velnevo.wms.ui.base.BaseAdapter
import com.velnevo.wms.ui.base.Config
import com.velnevo.wms.ui.store.`in`.model.InCheckItem
import com.velnevo.wms.utils.TestUtil
import com.velnevo.wms.utils.TextUtil
import org.jetbrains.anko.textColor

class InStockItemAdapter(dataSet: List<InCheckItem>) : BaseAdapter(dataSet) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.in_check_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            val holder = viewHolder as ViewHolder
            // The fragment fills the list with InCheckItem rows of in_check_item.
            val item = dataSet[position] as InCheckItem

            holder.barcode.text =TextUtil.textSpanned(item.barcode, 10, 17,
                Config.BARCODE_SUFFIX_COLOR
            )
            // time is split on spaces and the second piece is shown: for "d 08:30:00" the row
            // shows 08:30:00. A time with no space makes index 1 throw.
            holder.time.text = item.time.split(" ")[1]
            // The qtyOut view shows the item's qty_in value.
            holder.qtyOut.text = item.qty_in.toString()
            TestUtil.pe("CheckItemAdapter", "设置点击事件")

            // Only 1 counts as uploaded; every other value shows 未上传 in blue, so a recycled row
            // keeps no earlier state.
            if (item.is_upload == 1) {
                holder.isUpload.text = "已上传"
                holder.isUpload.textColor = Color.GREEN
            } else {
                holder.isUpload.text = "未上传"
                holder.isUpload.textColor = Color.BLUE
            }

            // Glide is skipped only when image_url is exactly empty or no context is set; the
            // image is then cleared, so a recycled row shows no stale picture.
            if (item.image_url != "" && mContext != null) {
                Glide.with(this.mContext!!).load(item.image_url).into(holder.itemImg)
            } else {
                holder.itemImg.setImageDrawable(null)
            }

            holder.delItem.setOnClickListener {
                // The barcode goes out as productAlias, with the position captured when this row
                // was bound.
                mDelItemClickListener?.onClick(item.barcode, position)
            }
        }

        fun setContext(context: Context): InStockItemAdapter {
            this.mContext = context
            return this
        }

        var mContext: Context? = null

        /**
         * Until setDelItemClickListener runs, this is uninitialised, and a delete tap reading it
         * throws.
         */
        lateinit var mDelItemClickListener: DelItemClickListener

        fun setDelItemClickListener(listener: DelItemClickListener): InStockItemAdapter {
            this.mDelItemClickListener = listener
            return this
        }

        /**
         * Looks up the six views once for each inflated row, so binding only sets their text,
         * colour, image and click handler.
         */
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var barcode: TextView = itemView.findViewById(R.id.barcode)
            var time: TextView = itemView.findViewById(R.id.time)
            var qtyOut: TextView = itemView.findViewById(R.id.qty_out)
            var delItem: LinearLayout = itemView.findViewById(R.id.del_item)
            var isUpload: TextView = itemView.findViewById(R.id.isUpload)
            var itemImg: ImageView = itemView.findViewById(R.id.item_img)
        }

        interface DelItemClickListener {

            /**
             * The default body is empty, so an implementer may leave onClick out and delete taps
             * then do nothing.
             */
            fun onClick(productAlias: String, position: Int) {}

        }
}
