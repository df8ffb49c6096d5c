/*
 * Binds CheckItem records into RecyclerView rows that show the barcode, the time-of-day part of
 * the check time, the outbound quantity, the box number, the upload state and the product image.
 * The host supplies a Context and a delete listener through setters that return the adapter, so
 * the calls can be chained. The Context is needed only for images, while the listener must be set
 * before any delete area is tapped. A tap on a row's delete area reports that row's barcode and
 * bound position to the listener.
 */
package com.velnevo.wms.ui.store.out.adapter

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
import com.velnevo.wms.ui.store.out.model.CheckItem
import com.velnevo.wms.utils.TestUtil
import com.velnevo.wms.utils.TextUtil

class CheckItemAdapter(dataSet: List<CheckItem>) : BaseAdapter(dataSet) {
    /**
     * onClick has an empty default body, so an implementation of this interface compiles without
     * overriding it.
     */
    interface DelItemClickListener{
        fun onClick(productAlias: String, position: Int): Unit{

        }
    }

    var mContext: Context? = null
    /**
     * Being lateinit, this throws if read before setDelItemClickListener has run.
     */
    lateinit var mDelItemClickListener : DelItemClickListener
    fun setContext(context: Context): CheckItemAdapter {
        this.mContext = context
        return this
    }

    fun setDelItemClickListener(listener: DelItemClickListener): CheckItemAdapter {
        this.mDelItemClickListener = listener
        return this
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var barcode: TextView
        lateinit var time: TextView
        lateinit var qtyOut: TextView
        lateinit var delItem: LinearLayout
        lateinit var itemImg: ImageView
        lateinit var isUpload: TextView
        lateinit var boxNum: TextView
        init {
            barcode = itemView.findViewById(R.id.barcode)
            time = itemView.findViewById(R.id.time)
            qtyOut = itemView.findViewById(R.id.qty_out)
            delItem = itemView.findViewById(R.id.del_item)
            itemImg = itemView.findViewById(R.id.item_img)
            isUpload = itemView.findViewById(R.id.isUpload)
            boxNum = itemView.findViewById(com.velnevo.test1.R.id.box_num)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.out_check_item, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as ViewHolder
        val item = dataSet[position] as CheckItem
        viewHolder.barcode.text = TextUtil.textSpanned(item.barcode, 10, 17, Config.BARCODE_SUFFIX_COLOR)
        // Keeps the text after the first space, so "A B" shows "B"; a time with no space throws
        // IndexOutOfBoundsException.
        viewHolder.time.text = item.time.split(" ")[1]
        viewHolder.qtyOut.text = item.qty_out.toString()
        viewHolder.boxNum.text = item.box_num
        TestUtil.pe("CheckItemAdapter", "设置点击事件")
        // A new listener replaces the old one on every bind, so a recycled row reports the item
        // and position of its latest bind.
        viewHolder.delItem.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                if (mDelItemClickListener != null){
                    mDelItemClickListener.onClick(item.barcode,position)
                }
            }
        })
        // Only 1 counts as uploaded. Every other value shows the not-uploaded label and copies the
        // time view's colors, which undoes the green a recycled row may still carry.
        if (item.is_upload == 1){
            viewHolder.isUpload.text = "已上传"
            viewHolder.isUpload.setTextColor(Color.GREEN)
        } else {
            viewHolder.isUpload.text = "未上传"
            viewHolder.isUpload.setTextColor(viewHolder.time.textColors)
        }
        // Images load only for a non-empty URL, and only after setContext has supplied the Context
        // that Glide needs; an empty URL clears the recycled row's image.
        if (item.image_url != ""){
            if (mContext != null){
                Glide.with(mContext!!).load(item.image_url).into(viewHolder.itemImg)
            }
        } else {
            viewHolder.itemImg.setImageDrawable(null)
        }

    }
}
