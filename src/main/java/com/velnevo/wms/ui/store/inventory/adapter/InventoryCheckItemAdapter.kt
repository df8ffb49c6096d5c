/*
 * Binds a list of InventoryCheckItem records to inventory_check_item rows showing barcode, time of
 * day, quantity, shelf number, upload status and an optional image. After construction, callers
 * chain setContext, which supplies the Context Glide needs, and setDelItemClickListener, which
 * receives the barcode and position when a row's delete area is tapped.
 */
package com.velnevo.wms.ui.store.inventory.adapter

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
import com.velnevo.wms.ui.store.inventory.model.InventoryCheckItem
import com.velnevo.wms.utils.TestUtil

/**
 * @property mDelItemClickListener 删除item点击事件
 */
class InventoryCheckItemAdapter (dataSet:List<InventoryCheckItem> ):BaseAdapter (dataSet){
    /**
     * Stays null until setContext is called; while null, rows with a non-empty image_url get no
     * Glide load.
     */
    var mContext: Context?=null
    fun setContext(context: Context): InventoryCheckItemAdapter{
        this.mContext = context
        return this
    }
    /**
     * Must be set through setDelItemClickListener before any delete area is tapped, because
     * reading an unassigned lateinit property throws.
     */
    lateinit var mDelItemClickListener: DelItemClickListener
    //    设置删除点击事件监听器并传递参数
    fun setDelItemClickListener(listener: DelItemClickListener):InventoryCheckItemAdapter{
        mDelItemClickListener = listener
        return this
    }
    //    抽象删除item监听器
    interface DelItemClickListener {
        fun onClick(productAlias:String, position: Int){}
    }
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var barcode: TextView = itemView.findViewById(R.id.barcode)
        var time: TextView = itemView.findViewById(R.id.time)
        var qty: TextView = itemView.findViewById(R.id.qty)
        var shelfNo: TextView = itemView.findViewById(R.id.shelf_no)
        var delItem: LinearLayout = itemView.findViewById(R.id.del_item)
        var isUpload: TextView = itemView.findViewById(R.id.is_upload)
        // 添加 ImageView 的引用
        var itemImg: ImageView = itemView.findViewById(R.id.item_img)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.inventory_check_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Both casts are unchecked, so the holder must come from onCreateViewHolder and the entry
        // must be an InventoryCheckItem.
        val myHolder = holder as ViewHolder
        // The fragment fills the list with InventoryCheckItem rows of inventory_check_item.
        val item = dataSet[position] as InventoryCheckItem
        myHolder.barcode.text = item.barcode
        // Shows only the text between the first and second space, e.g. "day 09:15" shows "09:15";
        // time must contain a space.
        myHolder.time.text = item.time.split(" ")[1]
        myHolder.qty.text = item.qty.toString()
        myHolder.shelfNo.text = item.shelf_no.toString()
        // Only is_upload equal to 1 counts as uploaded and gets the green label; any other value
        // gets the blue label.
        if (item.is_upload == 1) {
            myHolder.isUpload.text = "已上传"
            myHolder.isUpload.setTextColor(Color.GREEN)
        } else {
            myHolder.isUpload.text = "未上传"
            myHolder.isUpload.setTextColor(Color.BLUE)
        }
        TestUtil.pe("CheckItemAdapter","设置点击事件")
        // 使用 Glide 加载图片
        if (item.image_url != "") {
            if (mContext != null) {
                Glide.with(mContext!!).load(item.image_url).into(myHolder.itemImg)
            }
        } else {
            myHolder.itemImg.setImageDrawable(null)
        }
        // The lambda captures this bind's item and position, so the listener receives the barcode
        // and position from the holder's latest bind.
        myHolder.delItem.setOnClickListener {
            if (mDelItemClickListener!=null){
//                传递参数：第一个是把选中 item 的条码传递出去，第二个是选中 item 的位置
                mDelItemClickListener.onClick(item.barcode,position)
            }
        }
    }
}
