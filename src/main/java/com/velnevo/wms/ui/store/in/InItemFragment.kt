/*
 * Shows the goods lines of one inbound order from the local table and lets the user record the
 * quantity received for each line. The order map comes in through the constructor and is kept in
 * the fragment arguments, so onCreateView can read it back when the fragment is recreated.
 * setViewData sets up the list and the filter button, and refreshData rebuilds the adapter using a
 * query chosen by mShowType. Tapping a row asks for a quantity and editQty posts it to the server.
 * Only when the server accepts it does editLocalQty write qty_in locally and reload the list.
 */
package com.velnevo.wms.ui.store.`in`

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.store_helper.utils.HttpUtil
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.velnevo.wms.R
import com.velnevo.wms.ui.base.BaseAdapter
import com.velnevo.wms.ui.base.Table
import com.velnevo.wms.ui.store.`in`.adapter.InItemAdapter
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
import org.jetbrains.anko.selector
import org.jetbrains.anko.uiThread

/**
 * 入库商品 - 明细列表
 */
class InItemFragment() : InBaseFragment(){
    lateinit var mView:View
    lateinit var mOrder:Map<String, Any>
    /**
     * Holds the index picked in the selector: 0 to 3 match the companion constants, and 4 means a
     * barcode search that lasts for one refresh.
     */
    var mShowType = 0 //显示方式
    var mSearchContent :String? = null//查询

    constructor(order:Map<String, Any>) : this() {
        this.mOrder = order
        // The map is copied into a HashMap so it can go into the Bundle as a Serializable. When
        // Android recreates a fragment it uses the no-argument constructor, so only these
        // arguments survive.
        arguments = bundleOf("order" to HashMap(order))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The order is always read back from the arguments, so both ways of creating the fragment
        // end up with the same map.
        mOrder = requireArguments().getSerializable("order") as Map<String, Any>
        mView = inflater.inflate(R.layout.fragment_in_item,container,false)
        this.setViewData()
        return mView
    }

    override fun onResume() {
        super.onResume()
        // setViewData also calls refreshData, so on first display the query runs once from
        // onCreateView and again here.
        refreshData()
    }

    /**
     * 设置视图内容
     */
    fun setViewData(){
        mRecyclerView = mView.findViewById(R.id.recyclerOutList)
        mLayoutManager = LinearLayoutManager(activity)
        mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType)
        refreshData()
        mView.findViewById<FloatingActionButton>(R.id.in_item_fab).setOnClickListener {
            // The position of each label is stored as mShowType, so reordering these labels
            // changes which filter in refreshData each one selects.
            val showTypeArray = listOf("1.显示全部","2.显示已验货完成","3.显示未验货完成","4.显示差异商品","5.搜索商品")
            activity?.run{
                selector("显示出库商品",showTypeArray){ _, i ->
                    mShowType = i
                    // Index 4 waits for the search text before it refreshes; every other choice
                    // refreshes at once.
                    if(i == 4){//搜索
                        this@InItemFragment.getInputCallback("搜索商品","请输入商品条码后7位"){content ->
                            mSearchContent = content
                            refreshData()
                        }
                    }else{
                        refreshData()
                    }
                }
            }
        }
    }

    /**
     * 刷新数据
     */
    override fun refreshData(){
        database.use {
            // mOrder comes from the order constructor (kept in the arguments) and must hold "DOCNO"
            // as a String, or this cast fails.
            val docno = mOrder["DOCNO"] as String
            val selectBuilder = select(Table.IN_ITEM,"*")
            // The filters compare the ordered qty with the received qty_in. For example, with qty
            // 10 and qty_in 7 a row shows under not-checked and differing, but not under checked.
            when (mShowType){
                SHOW_TYPE_ALL -> {//全部
                    selectBuilder.whereArgs("docno = {docno}","docno" to docno)
                }
                SHOW_TYPE_CHECKED -> {//已验货完成
                    selectBuilder.whereArgs("docno = {docno} AND qty = qty_in","docno" to docno)
                }
                SHOW_TYPE_NOT_CHECKED -> {//未验货完成
                    selectBuilder.whereArgs("docno = {docno} AND qty > qty_in","docno" to docno)
                }
                SHOW_TYPE_DIFFER -> {//差异商品
                    selectBuilder.whereArgs("docno = {docno} AND qty <> qty_in","docno" to docno)
                }
                4 -> {//搜索
                    // The search text can match anywhere inside barcode_long; for input 1234567
                    // the pattern is %1234567%.
                    selectBuilder.whereArgs("docno = {docno} AND barcode_long LIKE {search}","docno" to docno,"search" to "%$mSearchContent%")
                    // The search term is cleared once it is built into the query and the filter goes
                    // back to all, so the search applies to this refresh only; later refreshes show all.
                    mSearchContent = null
                    mShowType = SHOW_TYPE_ALL
                }
            }
            selectBuilder.orderBy("barcode_long")
            val parser = object : MapRowParser<Map<String, Any>> {
                override fun parseRow(columns: Map<String, Any?>): Map<String, Any>{
                    // The unchecked cast only changes the static type, and the same column map is
                    // returned as the row.
                    columns as Map<String, Any>
                    return columns
                }
            }
            val list = selectBuilder.parseList(parser)
            // Each refresh builds a new adapter from the query result and attaches the row click
            // listener again.
            mAdapter = InItemAdapter(list)
                    .setContext(requireContext())
                    .setOnItemClickListener(object : InItemAdapter.OnItemClickListener {
                        override fun onClick(data: Map<String, Any?>, position: Int) {
                            // The text entered here goes to editQty unchanged, as the quantity
                            // string.
                            this@InItemFragment.getInputCallback("入库数量", "请输入入库数量"){ content ->
                                this@InItemFragment.editQty(data["docno"].toString(),data["item_id"].toString(),content)
                            }
                        }
                    })
            mRecyclerView.adapter = mAdapter
        }
    }

    /**
     * 修改验货数量
     */
    fun editQty(docno:String,itemId:String,qty:String){
        // Posts docno, item_id and qty. Local data changes only in the success callback, so a
        // failed request leaves qty_in as it was.
        HttpThread()
                .setUrl("depot/MinItem/EditQty")
                .setRequestMethod(HttpUtil.POST)
                .setParams(mapOf("docno" to docno,"item_id" to itemId,"qty" to qty))
                .setHttpListener(object : HttpListener{
                    override fun success(data: Any?) {
                        this@InItemFragment.showConfirmTip("修改成功")
                        // The local row is written only after the server accepts the change, so
                        // the list shows the quantity the server holds.
                        this@InItemFragment.editLocalQty(docno,itemId,qty)
                    }

                    override fun error(code: Double, msg: String) {
                        this@InItemFragment.showConfirmTip("修改失败：$msg")
                    }

                })
                .start()
    }

    /**
     * 修改本地数量
     */
    fun editLocalQty(docno: String,itemId: String,qty:String){
        database.use {
            // Sets qty_in, stored as the entered string, on the row that matches both docno and
            // item_id.
            val updateBuilder = update(Table.IN_ITEM,
                    "qty_in" to qty
            )
            updateBuilder.whereArgs("docno = {docno} AND item_id = {item_id}",
                    "docno" to docno,
                    "item_id" to itemId
            )
            updateBuilder.exec()
        }
        // refreshData replaces the RecyclerView adapter, so it is posted to the UI thread whatever
        // thread this method runs on.
        doAsync {
            uiThread {
                this@InItemFragment.refreshData()
            }
        }
    }

    /**
     * Names for filter indices 0 to 3; the search index 4 is used as a bare number.
     */
    companion object {
        val SHOW_TYPE_ALL = 0
        val SHOW_TYPE_CHECKED = 1
        val SHOW_TYPE_NOT_CHECKED = 2
        val SHOW_TYPE_DIFFER = 3
    }
}
