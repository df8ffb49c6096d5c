/*
 * Shows the scanned outbound records from the SCAN_OUT_ITEM table as a list sorted by id, highest
 * first, with an optional barcode filter. onCreateView builds the model, then setViewData wires
 * the adapter, its delete callback and the floating button, and loads the rows. refreshData is the
 * only place here that queries the table, and it replaces the adapter's whole list each time. It
 * runs on creation, on every resume and after each filter change. searchContent is the filter
 * state shared between the button dialog and refreshData.
 */
package com.velnevo.wms.ui.store.scanOut

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.velnevo.wms.R
import com.velnevo.wms.ui.base.BaseFragment
import com.velnevo.wms.ui.base.Table
import com.velnevo.wms.ui.store.scanOut.adapter.OutStockItemAdapter
import com.velnevo.wms.ui.store.scanOut.model.ScanOutItem
import com.velnevo.wms.ui.store.scanOut.model.ScanOutItemModel
import com.velnevo.wms.utils.TestUtil

import org.jetbrains.anko.alert
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.selector

class ScanOutCheckItemFragment : ScanOutBaseFragment() {
    lateinit var mView: View
    lateinit var mScanOutItemModel: ScanOutItemModel
    /**
     * Barcode filter read by refreshData: null lists all rows; the search dialog sets it and "show
     * all" clears it.
     */
    var searchContent: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View?
    {
        // 使用布局文件作为我们片段的UI
        mView = inflater.inflate(R.layout.fragment_in_check_item, container, false)
        // Must exist before setViewData wires the delete callback that calls it.
        mScanOutItemModel = ScanOutItemModel(database)
        setViewData()

        return mView
    }

    //配置recycleCheckList
    fun setViewData()
    {
        mView.findViewById<RecyclerView>(R.id.recycleCheckList).also {
            mRecyclerView = it
            mCurrentLayoutManagerType = BaseFragment.LayoutManagerType.LINEAR_LAYOUT_MANAGER
            setRecyclerViewLayoutManager(mCurrentLayoutManagerType)

            // Starts empty; rows arrive only through refreshData.
            val adapter = OutStockItemAdapter(emptyList())
                .setDelItemClickListener(object : OutStockItemAdapter.DelItemClickListener {
                override fun onClick(barcode: String, position: Int) {
                    this@ScanOutCheckItemFragment.activity?.let {
                        it.alert("删除一条"+barcode+"记录", "删除验货记录?") {
                            positiveButton(android.R.string.yes) {
                                // The row is looked up by its position when the user confirms, so
                                // the id sent to the delete belongs to the row shown there now.
                                val item = (mAdapter.getPositionItem(position) as ScanOutItem)
                                // The adapter row is removed only when the delete reports success,
                                // so the list stays in step with the table.
                                if (mScanOutItemModel.delScanInItem("", barcode, item.id)){
                                    //删除该条记录
                                    mAdapter.removeDataAt(position)
                                    playAudio(R.raw.del_item)  //删除成功
                                }else{
                                    // On failure the model's code picks the tip: 1 gets the
                                    // goods-not-found sound and message, 2 or 3 get the
                                    // record-error ones, and any other code shows nothing.
                                    if(mScanOutItemModel.code == 1){
                                        playAudio(R.raw.order_no_found_goods)
                                        showConfirmTip("商品不存在")//当编码为1商品找不到的时候 不删除数据
                                    }
                                    if(mScanOutItemModel.code == 2 || mScanOutItemModel.code == 3){
                                        playAudio(R.raw.record_err)
                                        showConfirmTip("删除记录失败")
                                    }
                                }
                            }
                            negativeButton(android.R.string.no) {}
                        }.show()
                    }
                }
            })
            // mAdapter must be assigned before refreshData below, which pushes the queried rows
            // into it.
            mAdapter = adapter.setContext(this.requireContext())
            mRecyclerView.adapter = mAdapter
        }
        refreshData()  //刷新列表
        mView.findViewById<FloatingActionButton>(com.velnevo.test1.R.id.item_fab).setOnClickListener {
            val items = listOf("显示全部", "搜索商品")
            this@ScanOutCheckItemFragment.activity?.let{
                // The index i follows the order of items, so reordering that list changes what
                // each option does.
                it.selector("显示出库商品", items) { dialogInterface, i ->
                    when (i) {
                        0 -> {
                            searchContent = null
                            refreshData()
                        }
                        // The typed text becomes the filter only when the input callback fires,
                        // and the list then reloads.
                        1 -> this@ScanOutCheckItemFragment.getInputCallback("查找条码", "请输入条码后7位"){
                                content->
                            searchContent = content
                            refreshData()
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so rows changed while the fragment was hidden appear.
        this.refreshData()
    }

    /**
     * 刷新扫描记录数据
     */
    override fun refreshData(){
        TestUtil.pe("InCheckItemFragment", "refreshData")
        database.use {
            var sql = select(Table.SCAN_OUT_ITEM, "*")
            Log.d("searchContent", searchContent.toString())
            if (searchContent != null){
                Log.d("searchContent != nul", searchContent)
                // Matches the text anywhere in the barcode: input 1234567 gives the pattern
                // %1234567%, which finds barcodes that end with those digits and also ones that
                // contain them in the middle.
                sql.whereSimple("barcode LIKE ?", "%$searchContent%")
            }
            sql.orderBy("id DESC")
            sql.exec {
                Log.d("this.count",this.count.toString())
                // An empty result still clears the adapter, so a filter with no match shows an
                // empty list rather than the previous rows.
                if (count > 0) {
                    val items = parseList(classParser<ScanOutItem>())
                    items?.also { mAdapter.refreshData(it) }
                }else{
                    mAdapter.refreshData(ArrayList())
                }
            }
        }
    }
}
