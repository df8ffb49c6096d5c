/*
 * Lists the no-order inbound items stored in the local database, lets the user filter or search
 * them, and changes an item's quantity on the server. A floating button sets the filter type (and
 * any search text), and refreshData builds a grouped query from them and rebinds a new adapter.
 * Tapping a row asks for a quantity, which is posted to the server; only after the server accepts
 * it is the local IN_ITEM row updated and the list reloaded.
 */
package com.velnevo.wms.ui.store.noOrder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.store_helper.utils.HttpUtil
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.velnevo.wms.R
import com.velnevo.wms.ui.base.Table
import com.velnevo.wms.ui.store.noOrder.adapter.InItemAdapter
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
import org.jetbrains.anko.selector
import org.jetbrains.anko.uiThread

class NoOrderInItemFragment : InBaseFragment(){
    /**
     * Inflated in onCreateView; setViewData and refreshData look up views through it, so it must
     * be set before either runs.
     */
    lateinit var mView : View
    // index of the filter chosen in the selector dialog
    var mShowType : Int = 0
    var mSearchContent : String? = null
    lateinit var mOrder : MutableMap<String, Any>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_no_order_in_item, container, false)
        setViewData()
        return mView
    }

    override fun onResume() {
        super.onResume()
        refreshData()
    }

    fun setViewData() {
        mRecyclerView = mView.findViewById<RecyclerView>(R.id.recyclerOutList)

        mLayoutManager = LinearLayoutManager(activity)
        mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType)
        // On first display this load runs and then onResume loads again, so the query runs twice.
        refreshData()

        mView.findViewById<FloatingActionButton>(R.id.in_item_fab).setOnClickListener {
            val items = listOf(
                "1.显示全部",
                "2.显示已上传",
                "3.显示未上传",
                "4.搜索商品",
                "5.搜索记录单号"
            )

            activity?.selector("显示入库商品", items) { _, i ->
                mShowType = i
                // Indexes 3 and 4 wait for typed text and refresh only inside the callback, so the
                // query runs with the search text already set.
                if (i == 3) {
                    getInputCallback("搜索商品", "请输入商品条码后7位") {
                        mSearchContent = it
                        refreshData()
                    }
                } else if (i == 4) {
                    getInputCallback("搜索记录单号") {
                        mSearchContent = it
                        refreshData()
                    }
                } else {
                    refreshData()
                }
            }
        }
    }

    override fun refreshData(){
        database.use {
            val builder = select(Table.NO_ORDER_IN_ITEM, "*")

            when (mShowType) {
                1 -> {
                    builder.whereArgs("is_upload = 1")
                }
                2 -> {
                    builder.whereArgs( "is_upload = 0")
                }
                3 -> {
                    // The % on both sides matches the text anywhere in the barcode, not only at
                    // its end.
                    builder.whereArgs("barcode LIKE {barcode}", "barcode" to "%$mSearchContent%")
                    // The search serves this refresh only: text and type are cleared, so later
                    // refreshes list every row.
                    mSearchContent = null
                    mShowType = 0
                }
                4 -> {
                    // An exact match; a null search text becomes the string "null" through the
                    // template.
                    builder.whereArgs("order_no = {order_no}", "order_no" to "$mSearchContent")
                    mSearchContent = null
                    mShowType = 0
                }
            }

            // Rows sharing order_no, docno and barcode collapse into one with their qty summed,
            // e.g. two rows with qty 3 and 2 show as one row of 5.
            builder.columns("*,SUM(qty) qty")
                .groupBy("order_no,m_other_inout_docno,barcode")
                .orderBy("time DESC")

            // Each row is kept as its own column-name map, unchanged.
            val list = builder.parseList(object : MapRowParser<Map<String, Any?>> {
                override fun parseRow(columns: Map<String, Any?>) = columns
            }) as MutableList<Map<String, Any?>>

            // A new adapter is built on every refresh; the click reads docno and item_id from the
            // tapped row's map.
            mAdapter = (
                InItemAdapter(list).setContext(requireContext()).setOnItemClickListener(object : InItemAdapter.OnItemClickListener {
                    override fun onClick(data: Map<String, Any?>, position: Int) {
                        getInputCallback("入库数量", "请输入入库数量") { qty ->
                            editQty(
                                data["docno"].toString(),
                                data["item_id"].toString(),
                                qty
                            )
                        }
                    }

                })
            )

            mRecyclerView.adapter = mAdapter
        }
    }

    /**
     * Nothing local changes until the server answers; on error only a tip is shown.
     */
    fun editQty(docno: String, itemId : String, qty : String) {
        HttpThread()
            .setUrl("depot/MinItem/EditQty")
            .setRequestMethod(HttpUtil.POST)
            .setParams(mapOf(
                "docno" to docno,
                "item_id" to itemId,
                "qty" to qty
            ))
            .setHttpListener(object:HttpListener{
                override fun success(data: Any?) {
                    showConfirmTip("修改成功")
                    // The local edit runs only after the server confirms, so the local row matches
                    // what the server accepted.
                    editLocalQty(docno, itemId, qty)
                }
                override fun error(code : Double, msg: String) {
                    showConfirmTip("修改失败：${msg}")
                }
            }).start()
    }

    fun editLocalQty(docno: String, itemId : String, qty : String) {
        database.use {
            update(
                Table.IN_ITEM,
                "qty_in" to qty
            ).whereArgs(
                "docno = {docno} AND item_id = {item_id}",
                "docno" to docno,
                "item_id" to itemId
            ).exec()
        }

        // The reload is posted back to the main thread through doAsync and uiThread.
        doAsync {
            uiThread {
                refreshData()
            }
        }
    }
}
