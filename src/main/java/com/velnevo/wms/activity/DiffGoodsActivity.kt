/*
 * Shows every inventory-count row of one product within one document, both named by intent extras
 * and loaded from the server, and lets the user filter the rows by counted-versus-book difference,
 * edit a counted quantity, or mark the product's difference as processed in the local database.
 * getInventoryDiffInfo fills mItems and mDocno, then setListData builds a filtered list and a
 * fresh adapter. An edit goes through updateInventoryQty, which patches mItems and redraws with
 * the last chosen filter in mShowType. markDiffProcessed and updateInventoryQty both read mDocno,
 * so they only work once loading has set it.
 */
package com.velnevo.wms.activity

import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.store_helper.utils.HttpUtil
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.velnevo.wms.MyApplication
import com.velnevo.wms.R
import com.velnevo.wms.activity.adapter.DiffGoodsAdapter
import com.velnevo.wms.ui.base.Table
import org.jetbrains.anko.alert
import org.jetbrains.anko.customView
import org.jetbrains.anko.db.update
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.editText
import org.jetbrains.anko.selector
import org.jetbrains.anko.uiThread

class DiffGoodsActivity : BaseActivity() {

    /**
     * Full unfiltered server result; filtered lists hold the same map objects, so edits made here
     * show up in any filtered view after a redraw.
     */
    var mItems: MutableList<MutableMap<String, Any>> = ArrayList()
    /**
     * Last menu index picked; 0 to 2 are filters, while 3 is also stored here and matches no
     * branch in setListData.
     */
    var mShowType = 0
    /**
     * Set from the "docno" extra in getInventoryDiffInfo; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mDocno :String
    lateinit var database : MyApplication.MyDatabaseOpenHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.diff_goods)

        database = (application as MyApplication).getDB()
        setViewData()
    }

    fun setViewData() {
        mRecycleView = findViewById<RecyclerView>(R.id.diffGoodsList)
        mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType)

        // The request runs in the background and fills the list from its callback, so the menu can
        // be opened before any rows exist.
        getInventoryDiffInfo()

        findViewById<FloatingActionButton>(R.id.item_fab).setOnClickListener {
            val items = listOf(
                "1.显示全部条码",
                "2.显示差异条码",
                "3.显示正常条码",
                "4.标记差异已处理"

            )
            // Index i follows the order of items, so 0 to 2 pass straight through as setListData's
            // showType.
            selector("操作", items,{ _, i ->
                mShowType = i
                when(i) {
                    0 -> {
                        setListData(0,mItems)
                    }
                    1 -> {
                        setListData(1,mItems)
                    }
                    2 -> {
                        setListData(2,mItems)
                    }
                    3 -> {
                        var toast = Toast.makeText(this,"标记差异已处理",Toast.LENGTH_SHORT);
                        toast.show()
                        toast.show()
                        markDiffProcessed()

                    }
                }
            })

        }
    }

    /**
     * Takes the product name from the first row only and sets is_diff_processed to "1" on every
     * local row with that name in the current document; an empty list does nothing.
     */
    fun markDiffProcessed(){
        if(mItems.isNotEmpty()) {
            val name = mItems[0]["NAME"].toString()

            Log.d("标记差异处理:","markDiffProcessed")

            Log.d("mDocno",mDocno)
            Log.d("productName",name)

            database.use {
                val res = update(
                    Table.INVENTORY_ITEM,
                    "is_diff_processed" to "1"
                )
                    .whereArgs(
                        "docno = {docno} AND m_product_id__name = {product_name}",
                        "docno" to mDocno,
                        "product_name" to name
                    )
                    .exec()
                Log.d("res", res.toString())

                // update returns the number of rows changed, so zero, for example when no local
                // row matches both docno and name, shows the failure tip.
                if(res > 0) {
                    showConfirmTip("标记处理成功")
                }else{
                    showConfirmTip("标记处理失败")
                }
            }

        }
    }

    fun getInventoryDiffInfo() {
        var product_name = intent.getStringExtra("product_name")

        mDocno = intent.getStringExtra("docno")

        val url = "depot/MIventoryItem/GetProductAllItem?product_name=" + product_name + "&docno=" + mDocno;

        HttpThread().setUrl(url)
            .setHttpListener(object : HttpListener {
                override fun success(data: Any?) {
                    Log.d("data",data.toString());
                    // Rows are read later by the keys IMAGEURL, QTYDIFF, QTYCOUNT, QTYBOOK, ID and
                    // NAME; an empty result leaves both list and image untouched.
                    mItems = (data as MutableList<MutableMap<String, Any>>)

                    if(mItems.size > 0) {
                        setProductImage(mItems[0]["IMAGEURL"].toString())

                        setListData(0, mItems)
                    }
                }

                override fun error(code: Double, msg: String) {
                    Log.d("msg",msg);
                }
            })
            .start()
    }

    fun setProductImage(imageUrl: String){
        // doAsync with an immediate uiThread just hops onto the main thread, because the caller
        // may be a network callback thread.
        doAsync {
            uiThread {
                var product_image = findViewById<ImageView>(R.id.product_image)
                Glide.with(baseContext).load(imageUrl).into(product_image)
            }
        }
    }

    // showType: 0 = all items, 1 = items with a quantity difference, 2 = items without a difference
    fun setListData(showType : Int,items : MutableList<MutableMap<String, Any>>){
        // Example with QTYDIFF values 2, 0 and -1: type 1 keeps 2 and -1, type 2 keeps 0, and type
        // 0 reuses the given list itself rather than a copy.
        var newItems: MutableList<MutableMap<String, Any>> = ArrayList()

        when(showType){
            0 -> {
                newItems = items

            }
            1 -> {
                for(map in items){
                    // Integer.parseInt needs integer text; a value that prints as "2.0" throws
                    // NumberFormatException.
                    val num = Integer.parseInt(map["QTYDIFF"].toString());

                    if(num > 0 || num < 0) {
                        newItems.add(map)
                    }
                }
            }

            2 -> {
                for(map in items){
                    val num = Integer.parseInt(map["QTYDIFF"].toString());

                    if(num == 0) {
                        newItems.add(map)
                    }
                }
            }
        }

        doAsync {
            uiThread {

                // A new adapter is built on every redraw instead of updating the existing one.
                var adapter = DiffGoodsAdapter(newItems)
                        .setContext(baseContext)
                        .setOnItemClickListener(object : DiffGoodsAdapter.OnItemClickListener {
                            override fun onClick(item: Map<String, Any?>,position: Int) {
                                Log.d("item",item.toString());

                                alert {
                                    customView {
                                        title = "盘点数量"
                                        val qtyEdit = editText {
                                            hint = "请输盘点数量"
                                            setText(item["QTYCOUNT"].toString())
                                        }
                                        positiveButton(android.R.string.yes) {
                                            val inventoryQty = qtyEdit.text.toString()
                                            // indexOf looks in the full list, not the filtered
                                            // one, and compares maps by equality, so two rows with
                                            // identical contents resolve to the first.
                                            updateInventoryQty(item.get("ID").toString(),inventoryQty, mItems.indexOf(item))
                                        }
                                        negativeButton(android.R.string.no) {

                                        }
                                    }
                                }.show()

                            }
                        })

                mRecycleView.adapter = adapter
            }
        }
    }

    /**
     * Posts the new count and, only on success, mirrors it into mItems at the given position.
     */
    fun updateInventoryQty(itemId : String, inventoryQty: String, position: Int){

        val params = mapOf(
            "docno" to mDocno,
            "item_id" to itemId,
            "inventory_qty" to inventoryQty
        )

        HttpThread().setUrl("depot/MIventoryItem/EditQty")
            .setRequestMethod(HttpUtil.POST)
            .setParams(params)
            .setHttpListener(object : HttpListener {
                override fun success(data: Any?) {
                    showConfirmTip("修改成功");

                    mItems[position]["QTYCOUNT"] = inventoryQty

                    // Difference is count minus book, for example count 12 and book 10 give 2, so
                    // the row then falls under filter 1; non-numeric input throws here.
                    mItems[position]["QTYDIFF"] = Integer.parseInt(inventoryQty) - Integer.parseInt(mItems[position]["QTYBOOK"].toString())

                    // Redraws with the user's current filter so an edited row can move in or out
                    // of view.
                    setListData(mShowType, mItems)
                }
                override fun error(code: Double, msg: String) {
                    showConfirmTip(msg);
                }
            })
            .start()
    }
}
