/*
 * Lists scan-out item records from the local database in a RecyclerView, one row per barcode with
 * its quantities summed. onCreateView sets up the list and a floating button whose selector stores
 * a show mode in mShowType and, for the two search modes, a search text in mSearchContent.
 * refreshData reads both fields to build the query and installs a fresh adapter each time. The
 * search modes last for a single refresh, after which both fields are reset.
 */
package com.velnevo.wms.ui.store.scanOut

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.velnevo.wms.R
import com.velnevo.wms.ui.base.BaseFragment
import com.velnevo.wms.ui.base.Table
import com.velnevo.wms.ui.store.scanOut.adapter.OutItemAdapter

import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.selector

class ScanOutItemFragment : ScanOutBaseFragment() {


    /**
     * Inflated root view; setViewData finds the list and the button through it, so it is assigned
     * before setViewData runs.
     */
    lateinit var mView: View

    /**
     * Zero-based index picked in the selector: 0 all, 1 uploaded, 2 not uploaded, 3 barcode
     * search, 4 record number search; refreshData switches on it.
     */
    var mShowType: Int = 0
    lateinit var mOrder: Map<String, Any?>
    /**
     * Text typed for modes 3 and 4; it is set to null again after the refresh that uses it.
     */
    var mSearchContent: String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        this.mView = inflater.inflate(R.layout.fragment_scan_out_item, container, false)
        setViewData()
        return mView
    }

    /**
     * Reloads on every resume, so records changed while the fragment was away appear.
     */
    override fun onResume() {
        super.onResume()
        refreshData()
    }

    fun setViewData() {
        mRecyclerView = mView.findViewById(R.id.recyclerOutList)
        mLayoutManager = LinearLayoutManager(activity)
        mCurrentLayoutManagerType = BaseFragment.LayoutManagerType.LINEAR_LAYOUT_MANAGER
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType)
        refreshData()

        mView.findViewById<FloatingActionButton>(R.id.in_item_fab).setOnClickListener {
            val items = listOf<String>("1.显示全部", "2.显示已上传", "3.显示未上传", "4.搜索商品", "5.搜索记录单号")
            activity?.apply {
                // i is the position in items, so picking the fourth entry sets mShowType to 3.
                selector("显示入库商品", items) { _, i ->
                    this@ScanOutItemFragment.mShowType = i
                    if (i == 3) {
                        // For both search modes the refresh runs only inside the input callback,
                        // after the text has been stored.
                        getInputCallback("搜索商品",  "请输入商品条码后7位",{
                            this@ScanOutItemFragment.mSearchContent = it
                            this@ScanOutItemFragment.refreshData()
                        })
                    }else if (i == 4) {
                        getInputCallback("搜索记录单号",  {
                            this@ScanOutItemFragment.mSearchContent = it
                            this@ScanOutItemFragment.refreshData()
                        })
                    }else {
                        this@ScanOutItemFragment.refreshData()
                    }
                }
            }

        }
    }

    override fun refreshData() {
        database.use {
            val selectItems = select(Table.SCAN_OUT_ITEM, "*")
            when (mShowType) {
                1 -> {
                    // An upload deletes the records it sends, so none kept here is uploaded.
                    selectItems.whereArgs("0")
                }
                2 -> {
                    // Every record kept here is not uploaded yet.
                }
                3 -> {
                    // Matches the text anywhere in the barcode, so entering 1234567 finds every
                    // barcode that contains that run of digits.
                    selectItems.whereArgs("barcode LIKE {content}", "content" to "%${mSearchContent}%")
                    // The search applies to this refresh only; later refreshes show all records.
                    this@ScanOutItemFragment.mSearchContent = null
                    this@ScanOutItemFragment.mShowType = 0
                }
                // A WHERE clause of 0 is false for every row, so this mode, like mode 1, yields an
                // empty list.
                4 -> {
                    // Scan-out records carry no order number, so none matches.
                    selectItems.whereArgs("0")
                    this@ScanOutItemFragment.mSearchContent = null
                    this@ScanOutItemFragment.mShowType = 0
                }
                else -> {
                }
            }
            // Rows sharing a barcode collapse into one whose qty is their sum; records of 2 and 3
            // for one barcode show as 5, and the groups are listed by time, newest first.
            selectItems.columns("*,SUM(qty) qty")
                .groupBy("barcode")
                .orderBy("time DESC")
            // rows are kept as raw column maps
            val parser = object : MapRowParser<Map<String, Any?>> {
                override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> {
                    return columns
                }
            }
            val list = selectItems
                .exec { parseList(parser) }

            // Each refresh builds a new adapter that replaces the old one; requireContext throws
            // when the fragment is detached, which is why the pager refreshes only attached
            // fragments.
            mAdapter =
                OutItemAdapter(list).setContext(
                    requireContext()
                )
                    .setOnItemClickListener(object : OutItemAdapter.OnItemClickListener {
                        // Tapping a row does nothing.
                        override fun onClick(data: Map<String, Any?>, position: Int) {

                        }

                    })
            mRecyclerView.adapter = mAdapter
        }
    }
}
