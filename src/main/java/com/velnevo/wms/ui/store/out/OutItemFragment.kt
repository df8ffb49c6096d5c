/*
 * Lists the outbound items of one order from the local OUT_ITEM table and lets the user set each
 * item's shipped quantity. The order map comes in through the fragment arguments, and its DOCNO
 * value scopes every query and update. A floating-button selector sets mShowType, and optionally
 * search text, before calling refreshData. refreshData rebuilds the adapter, and tapping a row
 * leads to editQty. editQty posts to the server first and only writes qty_out locally on success,
 * then reloads the list.
 */
package com.velnevo.wms.ui.store.out

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.store_helper.utils.HttpUtil
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.velnevo.wms.R
import com.velnevo.wms.ui.base.BaseFragment
import com.velnevo.wms.ui.base.Table
import com.velnevo.wms.ui.store.out.adapter.OutItemAdapter
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.selector
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

class OutItemFragment() : OutBaseFragment() {
    lateinit var mView: View
    lateinit var mOrder: Map<String, Any>
    /**
     * Holds the selector's zero-based index: 0 to 3 match the SHOW_TYPE constants and 4 means
     * barcode search.
     */
    var mShowType = 0
    /**
     * Only read when mShowType is 4, where it is wrapped in % wildcards for LIKE.
     */
    var mSearchContent: String? = null

    /**
     * The order also goes into the arguments, from which onCreateView reads it, so a fragment the
     * system recreates with the no-arg constructor still has it for the DOCNO lookup.
     */
    constructor(order: Map<String, Any>) : this() {
        mOrder = order
        arguments = bundleOf("order" to HashMap(order))
    }

    /**
     * Each value equals the position of its entry in the selector list, because the clicked index
     * is stored straight into mShowType.
     */
    companion object {
        val SHOW_TYPE_ALL = 0
        val SHOW_TYPE_CHECKED = 1
        val SHOW_TYPE_NOT_CHECKED = 2
        val SHOW_TYPE_DIFFER = 3
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Reads the order back from the arguments on every view creation. requireArguments throws
        // if the fragment was built with the no-arg constructor and no arguments were set.
        mOrder = requireArguments().getSerializable("order") as Map<String, Any>
        mView = inflater.inflate(R.layout.fragment_out_item, container, false)
        setViewData()
        return mView
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume so edits made elsewhere show up. On first display this runs
        // after the refresh inside setViewData.
        refreshData()
    }

    fun setViewData() {
        mRecyclerView = mView.findViewById(R.id.recyclerOutList)
        mLayoutManager = LinearLayoutManager(activity)
        mCurrentLayoutManagerType = BaseFragment.LayoutManagerType.LINEAR_LAYOUT_MANAGER
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType)
        refreshData()
        mView.findViewById<FloatingActionButton>(com.velnevo.test1.R.id.item_fab).setOnClickListener { _ ->
            val list = listOf("1.显示全部","2.显示已验货完成","3.显示未验货完成","4.显示差异商品","5.搜索商品")
            activity?.selector("显示出库商品",list,{ _, i ->
                mShowType = i
                // For search, the list reloads only once the input callback delivers text, and
                // mShowType is already 4 by then.
                if(i == 4){
                    getInputCallback("","请输入条码的后7位"){
                        mSearchContent = it
                        refreshData()
                    }
                }else{
                    refreshData()
                }
            })
        }
    }

    override fun refreshData() {
        database.use {

            val docno = mOrder["DOCNO"] as String

            var query = this.select(Table.OUT_ITEM, "*")
            // For example, a row with qty 10 and qty_out 7 shows under NOT_CHECKED and DIFFER.
            // With qty_out 10 it shows under CHECKED. With qty_out 12 it shows only under DIFFER,
            // since qty > qty_out fails.
            when(mShowType){
                SHOW_TYPE_ALL -> query = query.whereArgs("docno = {docno}", "docno" to docno)
                SHOW_TYPE_CHECKED -> query = query.whereArgs("docno = {docno} AND qty = qty_out", "docno" to docno)
                SHOW_TYPE_NOT_CHECKED -> query = query.whereArgs("docno = {docno} AND qty > qty_out", "docno" to docno)
                SHOW_TYPE_DIFFER -> query = query.whereArgs("docno = {docno} AND qty <> qty_out", "docno" to docno)
                // search: items whose long barcode contains the entered text
                4 -> query = query.whereArgs("docno = {docno} AND barcode_long LIKE {search}", "docno" to docno, "search" to "%$mSearchContent%")
            }
            query = query.orderBy("barcode_long")

            val parser = object : MapRowParser<Map<String, Any>> {
                override fun parseRow(columns: Map<String, Any?>): Map<String, Any> {
                    // The cast only retypes the row map, so null column values reach the adapter
                    // unchanged.
                    return columns as Map<String, Any>
                }
            }

            val list = query.parseList(parser)

            // A new adapter is built on each refresh. The click handler captures that row's map to
            // supply item_id.
            mAdapter = OutItemAdapter(list).setContext(requireContext()).setOnItemClickListener(object : OutItemAdapter.OnItemClickListener {
                override fun onClick(data: Map<String, Any?>, position: Int) {
                    this@OutItemFragment.getInputCallback("出库数量","请输入出库数量"){
                        editQty(data["item_id"].toString(),it)
                    }
                }
            })
            mRecyclerView.adapter = mAdapter
        }
    }

    /**
     * Sends the entered quantity as text. Loading is shown here and closed in either callback.
     */
    fun editQty(item_id:String, qty:String){
        showLoading()
        val docno = mOrder["DOCNO"].toString()
        val params = mapOf(
            "docno" to docno,
            "item_id" to item_id,
            "qty" to qty)

        HttpThread().setUrl("depot/MoutItem/EditQty")
            .setRequestMethod(HttpUtil.POST)
            .setParams(params)
            .setHttpListener(object :HttpListener{

                override fun success(data: Any?) {
                    closeLoading()
                    database.use {
                        // res counts the rows matching this docno and item_id, and 0 means no
                        // local row was changed.
                        val res = update(Table.OUT_ITEM,
                            "qty_out" to qty)
                            .whereArgs("docno = {docno} AND item_id = {item_id}",
                                "docno" to docno,
                                "item_id" to item_id)
                            .exec()

                        if (res > 0){
                            // Posts the reload through uiThread so the adapter swap happens on the
                            // main thread.
                            doAsync {
                                uiThread {
                                    refreshData()
                                }
                            }
                        }else{
                            showConfirmTip("更新本地数据失败")
                        }
                    }
                    showConfirmTip("修改成功")
                }

                // Nothing is written locally on failure, and the server message is shown to the
                // user.
                override fun error(code: Double, msg: String) {
                    closeLoading()
                    showConfirmTip("修改失败:$msg")
                }
            }).start()
    }
}
