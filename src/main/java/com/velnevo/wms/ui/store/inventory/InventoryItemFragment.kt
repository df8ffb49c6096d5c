/*
 * Shows the lines of one stocktaking document from the local database as a list and lets the user
 * change counted quantities. The document map comes from the fragment arguments. refreshData
 * rebuilds the query and adapter from mShowType, which the floating button's menu sets. A tapped
 * row asks for a quantity, updateInventoryQty posts it to the server, and only on success writes
 * qty_count locally. It then rebuilds either the search list or the refreshData list.
 */
package com.velnevo.wms.ui.store.inventory

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.store_helper.utils.HttpUtil
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.velnevo.wms.R
import com.velnevo.wms.activity.DiffGoodsActivity
import com.velnevo.wms.ui.base.Table
import com.velnevo.wms.ui.store.inventory.adapter.DiffGoodsAdapter
import com.velnevo.wms.ui.store.inventory.adapter.ItemAdapter
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.selector
import org.jetbrains.anko.uiThread

/**
 * WMS 盘点单明细
 */
class InventoryItemFragment : IvBaseFragment {

    lateinit var mView: View
    /**
     * Holds the document row; refreshData reads its DOCNO.
     */
    lateinit var mOrder: Map<String, Any?>
    /**
     * Not read or written here; search keywords travel as parameters to getSearchList and
     * updateInventoryQty instead.
     */
    var mSearchContent:String = "" //模糊查询字段
    /**
     * Holds the selector index chosen from the floating button menu, 0 to 5. Only 0 to 3 have
     * named constants.
     */
    var mShowType:Int = 0 // 额外检索模式
    /**
     * Set true only by mode 4. It makes refreshData sort by diff_sku_total and use
     * DiffGoodsAdapter instead of ItemAdapter.
     */
    var isFindDiff:Boolean=false //是否显示差异

    constructor() : super()

    /**
     * The order is copied into a HashMap, so it can be stored as a Serializable. Because it lives
     * in the arguments, a fragment rebuilt with the no-argument constructor still finds it in
     * onCreateView.
     */
    constructor(order: Map<String, Any?>) : this() {
        mOrder = order
        arguments = bundleOf("order" to HashMap(order))
    }

    companion object {
        val SHOW_TYPE_ALL = 0 //显示全部
        val SHOW_TYPE_CHECKED = 1  //显示已清点完成
        val SHOW_TYPE_NOT_CHECKED = 2 //显示未清点完成
        val SHOW_TYPE_DIFFER = 3  //显示条码差异
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Reassigns mOrder from the arguments on every view creation. Creating this fragment
        // without arguments makes requireArguments throw.
        mOrder = requireArguments().getSerializable("order") as Map<String, Any?>
        mView = inflater.inflate(R.layout.fragment_inventory_item, container, false)
        setViewData()
        return mView
    }

    override fun onResume() {
        super.onResume()
        // Requeries on every resume, so counts changed in DiffGoodsActivity or elsewhere show up
        // on return.
        refreshData()
    }


    /**
     * 绑定视图
     */
    fun setViewData() {
        mRecyclerView = mView.findViewById<RecyclerView>(R.id.recyclerOutList)
        mLayoutManager = LinearLayoutManager(activity)
        mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType)
        // setRecyclerViewLayoutManager must run before this, because refreshData assigns the
        // adapter to mRecyclerView.
        refreshData()

        val item_fab = mView.findViewById<FloatingActionButton>(com.velnevo.test1.R.id.item_fab)
        item_fab.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                val list =  listOf(
                    "1.显示全部",
                    "2.显示已盘点完成",
                    "3.显示未盘点完成",
                    "4.显示差异条码",
                    "5.显示差异款号",
                    "6.搜索商品"
                )
                // The tapped index i becomes mShowType directly. For example, choosing "5.显示差异款号"
                // gives i = 4, the product-difference mode.
                activity?.selector("显示盘点商品",list){ dialogInterface, i ->
                    mShowType=i
                    refreshData()
                }
            }
        })
    }

    /**
    获取并显示清点单明细列表数据
     */
    override fun refreshData() {
        // mOrder is read back from the arguments the order constructor stored, and must hold a
        // String under DOCNO.
        val docno = mOrder["DOCNO"] as String
        // These three stay empty unless a mode fills them. An empty attachColumns or groupStr
        // leaves the query as a plain SELECT * without grouping.
        var whereStr = ""
        var groupStr=""
        var attachColumns=""
        // Reset on every call so that only mode 4 turns on the difference layout.
        isFindDiff=false
        when (mShowType) {
            SHOW_TYPE_ALL -> // 显示全部
                whereStr = "docno = {docno}"
            SHOW_TYPE_CHECKED -> // 显示已清点完成
                whereStr = "docno = {docno} AND qty_book = qty_count"
            SHOW_TYPE_NOT_CHECKED -> // 显示未清点完成
                whereStr = "docno = {docno} AND qty_book > qty_count"
            SHOW_TYPE_DIFFER-> // 显示条码差异
                whereStr = "docno = {docno} AND qty_book <> qty_count"
            // Groups rows by product name. The correlated subqueries sum qty_book and qty_count
            // over this document's rows with the same m_product_id__name, and the qty_diff alias
            // becomes their difference. Example: two barcodes with book 5 and 3 and counts 5 and
            // 1 give qty_book 8, qty_count 6, qty_diff -2.
            4-> { // 显示差异款号
                isFindDiff=true
                val qtyBookSum = "(SELECT SUM(qty_book) FROM "+Table.INVENTORY_ITEM+" II2 WHERE II2.docno = "+Table.INVENTORY_ITEM+".docno AND II2.m_product_id__name = "+Table.INVENTORY_ITEM+".m_product_id__name)"
                val qtyCountSum = "(SELECT SUM(qty_count) FROM "+Table.INVENTORY_ITEM+" II2 WHERE II2.docno = "+Table.INVENTORY_ITEM+".docno AND II2.m_product_id__name = "+Table.INVENTORY_ITEM+".m_product_id__name)"
                attachColumns = "$qtyBookSum qty_book," +
                        "$qtyCountSum qty_count," +
                        "IFNULL(SUM((CASE qty_diff <> 0 WHEN 1 THEN 1 ELSE 0 END)),0) diff_sku_total," +
                        "($qtyCountSum - $qtyBookSum) qty_diff"
                // Only product groups with at least one mismatched barcode row are kept.
                whereStr = "docno = {docno} AND qty_diff <> 0"
                groupStr= "docno,m_product_id__name"
            }
            // Lists this document's rows and asks for a search term only while this view is on
            // screen. When it is not, getCover resets mShowType to 0 instead.
            5->{ // 搜索商品
                whereStr = "docno = {docno}"
                if(getCover()){
                    getInputCallback("请输入查找条码"){
                        getSearchList(docno,it)
                        Log.d("搜索商品:",it)
                        // Resets the mode inside the callback, so the next resume or refresh lists
                        // the whole document again.
                        mShowType=SHOW_TYPE_ALL;
                    }
                }
            }
        }
        database.use {
            var sql:String = "*"
            // The summed columns come after *, so they reach the row map under the same names as
            // the raw qty_book and qty_count columns.
            if(attachColumns!="") sql = "$sql,$attachColumns"
            var select = this.select(Table.INVENTORY_ITEM,sql)
            if(groupStr!=""){
                select = select.groupBy(groupStr)
            }
            if(isFindDiff){
                select = select.orderBy("diff_sku_total DESC")
            }else {
                select = select.orderBy("barcode_long")
            }

            // The {docno} placeholder in whereStr is filled from the named argument by anko's
            // whereArgs. Each row becomes a column-name-to-value map for the adapters.
            val items = select.whereArgs(whereStr, "docno" to docno).parseList(object : MapRowParser<Map<String, Any?>> {
                override fun parseRow(columns: Map<String, Any?>) = columns
            })
            Log.d("isFindDiff",isFindDiff.toString())
            Log.d("items",items.toString())
            if(isFindDiff){
                // Tapping a product-difference row opens DiffGoodsActivity with the document
                // number and product name, rather than asking for a quantity.
                mAdapter = DiffGoodsAdapter(items).setContext(this@InventoryItemFragment.requireContext()).apply {
                    setOnItemClickListener(object : DiffGoodsAdapter.OnItemClickListener {
                        override fun onClick(item: Map<String, Any?>) {
                            val intent = Intent(activity, DiffGoodsActivity::class.java)
                            intent.putExtra("docno",docno)
                            intent.putExtra("product_name",item["m_product_id__name"].toString())
                            startActivity(intent)
                        }
                    })
                }
            }else {
                mAdapter = ItemAdapter(items).setContext(this@InventoryItemFragment.requireContext()).apply {
                    setOnItemClickListener(object : ItemAdapter.OnItemClickListener {
                        override fun onClick(item: Map<String, Any?>) {
                                val rect = Rect()
                                // getGlobalVisibleRect returns false when no part of this view is
                                // on screen. The quantity prompt appears only while the list is
                                // visible.
                                val isVisible = mView.getGlobalVisibleRect(rect)
                                Log.d("cover",isVisible.toString())
                                if (isVisible) {
                                    getInputCallback("盘点数量") {
                                         Log.d("inventoryQty1",it)
                                        // An empty likeStr tells updateInventoryQty to rebuild
                                        // with refreshData under the current mShowType after
                                        // saving.
                                        updateInventoryQty(item["docno"].toString(),item["item_id"].toString(),it,"")
                                }
                            }
                        }
                    })
                }
            }
            mRecyclerView.adapter = mAdapter
        }
    }

    /**
     * 商品检索
     */
    fun getSearchList(docno:String , keyword:String){
        database.use {
            // The keyword is wrapped in % on both sides, so it matches anywhere in either barcode.
            // For example, "123" matches "A1234". The search stays limited to this document.
            val items = this.select(Table.INVENTORY_ITEM, "*").whereArgs(
                "docno = {docno} AND (barcode_long LIKE {keyword} OR barcode_short LIKE {keyword})",
                "docno" to docno, "keyword" to "%$keyword%"
            ).orderBy("barcode_long").parseList(object : MapRowParser<Map<String, Any?>> {
                override fun parseRow(columns: Map<String, Any?>) = columns
            })
            for (it in items){
                Log.d("product_no",it["m_product_id__name"].toString()+":"+it["qty_count"])
            }
            mAdapter = ItemAdapter(items).setContext(this@InventoryItemFragment.requireContext()).apply {
                setOnItemClickListener(object : ItemAdapter.OnItemClickListener {
                    override fun onClick(item: Map<String, Any?>) {
                        val rect = Rect()
                        val isVisible = mView.getGlobalVisibleRect(rect)
                        Log.d("cover",isVisible.toString())
                        if (isVisible){
                            getInputCallback("盘点数量") {
                                Log.d("inventoryQty1",it)
                                    // Passing the keyword back means the search results, not the
                                    // full list, are rebuilt after the quantity is saved.
                                    updateInventoryQty(item["docno"].toString(),item["item_id"].toString(),it,keyword)
                            }
                        }

                    }
                })
            }
            mRecyclerView.adapter = mAdapter
        }


    }


    /**
    改写清点明细数量，并更新到服务器
     */
    fun updateInventoryQty(docno:String,itemId:String,inventoryQty:String,likeStr: String){
        // Sends the document number, item id and entered quantity as a POST. The local row changes
        // only after the server reports success.
        HttpThread().setUrl("depot/MIventoryItem/EditQty").setRequestMethod(HttpUtil.POST).setParams(
            mapOf("docno" to docno, "item_id" to itemId, "inventory_qty" to inventoryQty)
        ).setHttpListener(object : HttpListener {
            override fun success(data: Any?) {
                database.use {
                    Log.d("inventoryQty2",inventoryQty)
                    update(
                        Table.INVENTORY_ITEM,
                        "qty_count" to Integer.parseInt(inventoryQty)
                    ).whereArgs("docno = {docno} AND item_id = {item_id}", "docno" to docno,"item_id" to itemId).exec()
                }

                // The list is rebuilt inside anko's uiThread block, so the adapter change happens
                // on the main thread. The rebuild re-reads the row just updated.
                doAsync {
                    uiThread {
                        if(likeStr!=""){
                            getSearchList(docno,likeStr)
                        }else{
                            refreshData()
                        }
                    }
                }
                showConfirmTip("修改成功")
            }

            // On failure the local table is untouched, and only the server's message is shown.
            override fun error(code: Double, msg: String) {
                showConfirmTip(msg)
            }

        }).start()
    }

    /**
     * 判断视图是否在前景
     */
    fun getCover():Boolean{
        // Besides answering whether the view is visible, this resets mShowType to show-all when it
        // is hidden. That is why mode 5 falls back to the full list off screen.
        val rect= Rect()
        val isVisible= mView.getGlobalVisibleRect(rect);
        if(!isVisible){
            mShowType = SHOW_TYPE_ALL
        }
        Log.d("cover",isVisible.toString())
        return isVisible
    }
}
