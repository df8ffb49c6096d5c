/*
 * Binds a list of map rows into RecyclerView cards showing product name, book quantity, counted
 * quantity, difference figures, a processed flag and an image. Each value is read by key and cast,
 * so a row must carry qty_book as a Long and m_product_id__name as a String or binding throws.
 * setContext must be called for images to load, and setOnItemClickListener must be called before
 * any card is tapped, since the lateinit listener is read in the click handler.
 */
package com.velnevo.wms.ui.store.inventory.adapter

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
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var productName: TextView
        lateinit var qtyBook: TextView
        lateinit var qtyCount: TextView
        lateinit var qtyDiff: TextView
        lateinit var skuDiffCount: TextView
        lateinit var diffProcessedFlagImg: ImageView
        lateinit var itemImg: ImageView

        /**
         * Views are looked up once per holder, so binding does not repeat findViewById each time a
         * row scrolls back in.
         */
        init {
            productName = itemView.findViewById(R.id.product_name)
            qtyBook = itemView.findViewById(R.id.qty_book)
            qtyCount = itemView.findViewById(R.id.qty_count)
            qtyDiff = itemView.findViewById(R.id.qty_diff)
            skuDiffCount = itemView.findViewById(R.id.sku_diff_count)
            diffProcessedFlagImg = itemView.findViewById(R.id.diff_processed_flag_img)
            itemImg = itemView.findViewById(R.id.item_img)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the view itself.
        val view= LayoutInflater.from(parent.context).inflate(R.layout.inventory_diff_goods, parent, false);
        return ViewHolder(view);
    }

    //item的数据绑定操作
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as ViewHolder
        val item = dataSet[position] as Map<String, Any>

        viewHolder.productName.setText(item["m_product_id__name"] as String)
        viewHolder.qtyBook.setText((item["qty_book"] as Long).toString())

        // qty_count may arrive as a String, null or a Long; null shows 0, and any other type fails
        // the Long cast.
        if(item["qty_count"] is String){
            viewHolder.qtyCount.setText(item["qty_count"] as String)
        }else if (item["qty_count"] == null) {
            viewHolder.qtyCount.setText("0")
        } else {
            viewHolder.qtyCount.setText((item["qty_count"] as Long).toString())
        }
        // toString on a missing key gives the text null instead of throwing.
        viewHolder.skuDiffCount.setText(item["diff_sku_total"].toString())
        viewHolder.qtyDiff.setText(item["qty_diff"].toString())

        // Compared with the string "1", so a numeric 1 leaves the flag hidden.
        if(item["is_diff_processed"] == "1") viewHolder.diffProcessedFlagImg.visibility = View.VISIBLE
        else viewHolder.diffProcessedFlagImg.visibility = View.GONE

        // Clearing the drawable in the else branch stops a recycled holder from showing the
        // previous row's image.
        if(item["image_url"] != ""){
            mContext?.let {
                Glide.with(it).load(item["image_url"].toString()).into(viewHolder.itemImg)
            }
        } else {
            viewHolder.itemImg.setImageDrawable(null)
        }

        // 点击事件
        viewHolder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if(mOnItemClickListener != null) {
                    mOnItemClickListener.onClick(item)
                }
            }

        })
    }

    var mContext: Context? = null
    fun setContext(context: Context): DiffGoodsAdapter {
        this.mContext = context
        return this
    }

    /*
       回调接口
    * */
    interface OnItemClickListener {
        /**
         * The default empty body lets implementers leave onClick out.
         */
        fun onClick(item: Map<String, Any?>) {

        }
    }
    lateinit var mOnItemClickListener: OnItemClickListener
    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.mOnItemClickListener = listener
    }
}
