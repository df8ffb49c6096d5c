/*
 * Lists the scanned check items of one opened inbound document, keyed by its docno, in a
 * RecyclerView, and lets the user delete items or filter them by barcode. The docno is passed
 * through the fragment arguments, read back in onCreateView, and used by every query and delete.
 * setViewData builds the adapter with its delete listener, then refreshData loads rows from the
 * IN_CHECK_ITEM table into it. onResume and the floating button's menu reload the list later.
 * searchContent is the shared filter: null lists every item, and otherwise only matching barcodes
 * are shown.
 */
package com.velnevo.wms.ui.store.`in`

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.velnevo.wms.R
import com.velnevo.wms.ui.base.BaseFragment
import com.velnevo.wms.ui.base.Table
import com.velnevo.wms.ui.store.`in`.adapter.InStockItemAdapter
import com.velnevo.wms.ui.store.`in`.model.InCheckItem
import com.velnevo.wms.ui.store.`in`.model.InItemModel
import com.velnevo.wms.utils.TestUtil
import org.jetbrains.anko.alert
import org.jetbrains.anko.selector
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

/*
    入库中的某张单子（已打开）
 */
class InCheckItemFragment : InBaseFragment {

    /**
     * Used by the system when it recreates the fragment: mOrder stays unset, and onCreateView reads
     * mDocno back from the arguments.
     */
    constructor()

    /**
     * The cast throws if "DOCNO" is missing or is not a String.
     */
    constructor(order: Map<String, Any>){
        mOrder = order
        mDocno = order["DOCNO"] as String
        arguments = bundleOf("docno" to mDocno)
    }

    lateinit var mView: View
    lateinit var mInItemModel: InItemModel

    /**
     * Holds the barcode filter used by refreshData, where null means no filter. It is kept as a
     * field, so onResume reloads with the last search.
     */
    var searchContent: String? = null

    lateinit var mOrder: Map<String, Any>
    lateinit var mDocno: String

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The !! throws if the fragment has no docno argument. mDocno must be set here, before
        // setViewData, because refreshData queries by it.
        mDocno = requireArguments().getString("docno")!!
        mView = inflater.inflate(R.layout.fragment_in_check_item, container, false)
        mInItemModel = InItemModel(database)
        setViewData()
        return mView
    }

    /**
     * The adapter is assigned before refreshData runs because refreshData hands its rows to
     * mAdapter.
     */
    fun setViewData() {
        mRecyclerView = mView.findViewById(R.id.recycleCheckList)

        mCurrentLayoutManagerType = BaseFragment.LayoutManagerType.LINEAR_LAYOUT_MANAGER
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType)

        //初始化数据
        mAdapter = InStockItemAdapter(listOf())
            .setDelItemClickListener(object : InStockItemAdapter.DelItemClickListener {
                    override fun onClick(barcode: String, position: Int) {
                        activity?.alert("删除一条${barcode}记录", "删除验货记录?") {
                            positiveButton(android.R.string.yes) {
                                // The row's id, together with docno and barcode, identifies the
                                // record that delScanInItem removes.
                                val item = mAdapter.getPositionItem(position) as InCheckItem
                                if (!mInItemModel.delScanInItem(mDocno, barcode, item.id)) {

                                    // On failure the model's code picks the feedback: code 1 gets
                                    // one sound and tip, codes 2 or 3 get another, and any other
                                    // code gives no feedback.
                                    if (mInItemModel.code == 1) {
                                        playAudio(R.raw.order_no_found_goods)
                                        showConfirmTip("商品不存在")
                                    }

                                    if(mInItemModel.code == 2 || mInItemModel.code == 3){
                                        playAudio(R.raw.record_err)
                                        showConfirmTip("删除记录失败")
                                    }
                                } else {
                                    // The row is removed locally only after a successful delete,
                                    // so the list follows the database without a reload.
                                    mAdapter.removeDataAt(position)
                                    playAudio(R.raw.del_item)
                                }
                            }
                            negativeButton(android.R.string.no) { }
                        }
                            ?.show()
                    }
                }
            )
            .setContext(requireContext())
        mRecyclerView.adapter = mAdapter

        // This is the first load; onResume calls refreshData again, so the first display queries
        // twice.
        refreshData()


        val fab = mView.findViewById<FloatingActionButton>(com.velnevo.test1.R.id.item_fab)
        fab.setOnClickListener(object : View.OnClickListener {
            override
            fun onClick(view: View) {
                val list = listOf("显示全部", "搜索商品")
                // Choosing index 0 clears the filter and reloads everything. Choosing index 1
                // prompts for text, stores it as the filter, then reloads.
                activity?.selector("显示出库商品", list) { _, i: Int ->
                    when (i) {
                        0 -> {
                            searchContent = null
                            refreshData()
                        }
                        1 -> {
                            getInputCallback("查找条码", "请输入条码后7位") {
                                this@InCheckItemFragment.searchContent = it
                                refreshData()
                            }
                        }
                    }
                }
            }
        })

    }

    override fun onResume() {
        super.onResume()
        refreshData()
    }

    override fun refreshData() {
        TestUtil.pe("InCheckItemFragment", "refreshData")

        database.use {
            val checkItemQuery = this.select(Table.IN_CHECK_ITEM, "*")

            Log.d("searchContent", searchContent.toString())

            // For example, searchContent "1234567" becomes the pattern "%1234567%". That matches
            // any barcode of this docno that contains those digits anywhere, not only at the end.
            if (searchContent != null) {
                Log.d("searchContent != nul", searchContent!!)
                // the search text is passed as an argument so it is escaped
                checkItemQuery.whereArgs("docno = {docno} AND barcode LIKE {search}", "docno" to mDocno, "search" to "%${searchContent}%")
            } else {
                checkItemQuery.whereArgs("docno = {docno}", "docno" to mDocno)
            }

            checkItemQuery.exec {

                Log.d("this.count", this.count.toString())

                // With no rows an empty list is pushed, so items from an earlier, broader query
                // are cleared from the screen.
                if (this.count > 0) {
                    // classParser builds each InCheckItem from a row's columns in order, so the
                    // table's columns must match that class's constructor.
                    parseList(classParser<InCheckItem>())?.let {
                        mAdapter.refreshData(it)
                    }
                } else {
                    mAdapter.refreshData(ArrayList())
                }
            }
        }

    }
}
