/*
 * Shows the scanned inbound check records from the NO_ORDER_IN_ITEM table as a list, newest first,
 * and lets the user delete a record or filter by barcode. onCreateView inflates the layout and
 * builds the InItemModel over the shared database. It then calls setViewData, which wires the
 * list, the delete dialog and the search button, and loads the first data. refreshData queries the
 * table with the optional searchContent filter and hands the parsed InItem rows to mAdapter. It
 * runs on creation, on every resume and whenever the filter changes.
 */
package com.velnevo.wms.ui.store.noOrder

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
import com.velnevo.wms.ui.store.noOrder.adapter.InStockItemAdapter
import com.velnevo.wms.ui.store.noOrder.model.InItem
import com.velnevo.wms.ui.store.noOrder.model.InItemModel
import com.velnevo.wms.utils.TestUtil

import org.jetbrains.anko.alert
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.selector

class NoOrderInCheckItemFragment : InBaseFragment() {
    lateinit var mView: View
    /**
     * Created in onCreateView; the delete callback uses it for delScanInItem and reads its code
     * afterwards.
     */
    lateinit var mInItemModel: InItemModel

    /**
     * Barcode filter text; null means all rows are shown.
     */
    var searchContent: String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_in_check_item, container, false)
        mInItemModel = InItemModel(database)
        // Needs mView set first, since it looks up the list and the button inside it.
        setViewData()
        return mView
    }

    fun setViewData() {
        val rv = mView.findViewById<RecyclerView>(R.id.recycleCheckList)

        mRecyclerView = rv
        mCurrentLayoutManagerType = BaseFragment.LayoutManagerType.LINEAR_LAYOUT_MANAGER

        // helper method to use the layout manager_in
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType)

        // Starts empty until refreshData fills it; a delete only touches the database after the
        // dialog is confirmed.
        val adapter = InStockItemAdapter(listOf()).setDelItemClickListener(object: InStockItemAdapter.DelItemClickListener {
            override fun onClick(barcode: String, position: Int) {
                activity?.alert("删除一条${barcode}记录", "删除验货记录?") {
                    positiveButton(android.R.string.yes){
                        // The item is read from mAdapter by position when the user confirms, so
                        // the position must still match the shown list.
                        val inItem = mAdapter.getPositionItem(position) as InItem
                        // Rows with is_upload == 1 are kept; only rows not yet uploaded can be
                        // deleted.
                        if(inItem.is_upload==1){
                            showConfirmTip("商品已上传手机不能删除！")
                            return@positiveButton
                        }
                        // On false, mInItemModel.code gives the reason: 1 plays the not-found
                        // sound, 2 or 3 the record-error sound. Any other code shows nothing.
                        if(!mInItemModel.delScanInItem(inItem.order_no, barcode, inItem.id)){
                            if (mInItemModel.code == 1) {
                                playAudio(R.raw.order_no_found_goods)
                                showConfirmTip("商品不存在")
                            }
                            if (mInItemModel.code == 2 || mInItemModel.code == 3) {
                                playAudio(R.raw.record_err)
                                showConfirmTip("删除记录失败")
                            }
                        }else{
                            // Only the adapter row is removed, and the list is not queried again.
                            // Later rows shift up by one, so deleting position 2 of 5 leaves 4
                            // rows and the old position 3 becomes 2.
                            mAdapter.removeDataAt(position)
                            playAudio(R.raw.del_item)
                        }
                    }
                    negativeButton(android.R.string.no) {

                    }
                }?.show()
            }
        })

        // mAdapter must be assigned before refreshData below, which fills it.
        mAdapter = adapter.setContext(requireContext())
        mRecyclerView!!.adapter = mAdapter

        refreshData()

        // Option 0 clears the filter and option 1 asks for barcode text; both reload the list.
        mView.findViewById<FloatingActionButton>(com.velnevo.test1.R.id.item_fab).setOnClickListener {
            val searchOption = listOf("显示全部", "搜索商品")
            activity?.selector("显示出库商品", searchOption) { _, i ->
                when(i){
                    0->{
                        searchContent = null
                        refreshData()
                    }
                    1->{
                        // The text is kept as entered and matched anywhere in barcode, so input
                        // 1234567 becomes the pattern %1234567%.
                        getInputCallback("查找条码", "请输入条码后7位") { str ->
                            searchContent = str
                            refreshData()
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the page. Because onCreateView already loaded once, the first
        // showing queries twice.
        refreshData()
    }

    override fun refreshData() {
        TestUtil.pe("InCheckItemFragment", "refreshData")
        database.use {
            var queryItem = select(Table.NO_ORDER_IN_ITEM,"*")
            Log.d("searchContent",searchContent.toString())
            if (searchContent != null) {
                Log.d("searchContent != nul", searchContent.toString())
                // the search text is passed as an escaped argument
                queryItem.whereArgs("barcode LIKE {search}", "search" to "%$searchContent%")
            }

            // Highest id first, so the latest records appear at the top.
            queryItem.orderBy("id DESC")

            queryItem.exec {
                Log.d("this.count",count.toString())
                // An empty result clears the list instead of leaving old rows; a null parse result
                // leaves the adapter unchanged.
                if (count > 0) {
                    val parser = classParser<InItem>()
                    parseList(parser)?.let {
                        mAdapter.refreshData(it)
                    }
                } else {
                    mAdapter.refreshData(mutableListOf())
                }
            }
        }
    }
}
