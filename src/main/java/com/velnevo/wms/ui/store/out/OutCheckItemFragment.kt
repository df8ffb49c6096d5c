/*
 * Shows the check records stored for one outbound order in a list and lets the user delete single
 * records or filter them by barcode. The order's docno travels through the fragment arguments, and
 * onCreateView reads it back before setViewData builds the adapter. setViewData also wires the
 * floating button. refreshData queries the OUT_CHECK_ITEM table by docno, plus searchContent when
 * it is set, and replaces the adapter's rows. It runs on setup, on each resume and after each
 * filter choice.
 */
package com.velnevo.wms.ui.store.out

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.velnevo.wms.R
import com.velnevo.wms.ui.base.BaseFragment
import com.velnevo.wms.ui.base.Table
import com.velnevo.wms.ui.store.out.adapter.CheckItemAdapter
import com.velnevo.wms.ui.store.out.model.CheckItem
import com.velnevo.wms.ui.store.out.model.OutItemModel
import com.velnevo.wms.utils.TestUtil
import org.jetbrains.anko.alert
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.selector

class OutCheckItemFragment() : OutBaseFragment() {
    lateinit var mView: View;
    lateinit var mItemModel: OutItemModel;
    lateinit var mDocno: String;
    /**
     * Set only by the secondary constructor, so after the system recreates the fragment this stays
     * uninitialized and reading it throws.
     */
    lateinit var mOrder: Map<String, Any>;
    /**
     * Null means every record of the order is listed; otherwise refreshData keeps only barcodes
     * that contain this text.
     */
    var searchContent: String? = null;

    /**
     * The order map must hold "DOCNO" as a String, or this cast throws when the fragment is built.
     * The docno also goes into the arguments, from which onCreateView reads it, so a fragment the
     * system recreates with the no-arg constructor still has it.
     */
    constructor(order: Map<String, Any>) : this() {
        mOrder = order;
        mDocno = order["DOCNO"] as String;
        arguments = bundleOf("docno" to mDocno)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Throws if the fragment was built without a "docno" argument, since the no-arg
        // constructor sets none.
        mDocno = requireArguments().getString("docno")!!
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_out_check_item, container, false)
        mItemModel = OutItemModel(database);

        setViewData();
        return mView;
    }

    fun setViewData() {
        mRecyclerView = mView.findViewById<RecyclerView>(R.id.recycleCheckList);
        mCurrentLayoutManagerType = BaseFragment.LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType)

        val adapter = CheckItemAdapter(listOf())
            .setDelItemClickListener(object: CheckItemAdapter.DelItemClickListener{
                override fun onClick(barcode: String, position: Int) {
                    activity?.alert("删除一条${barcode}记录", "删除验货记录?") {
                        positiveButton(android.R.string.yes) {
                            // mAdapter is assigned further down in setViewData, before any row can
                            // be clicked, so it is ready here.
                            val item = this@OutCheckItemFragment.mAdapter.getPositionItem(position) as CheckItem;
                            val flag = mItemModel.delScanInItem(mDocno,  barcode, item.id)
                            // On failure the model's code picks the sound: 1 gets one sound, 2 or
                            // 3 another, and any other code plays nothing. The row stays in the
                            // list.
                            if(!flag){
                                if(mItemModel.code == 1){
                                    playAudio(R.raw.order_no_found_goods);
                                }else if(mItemModel.code == 2 || mItemModel.code == 3 ){
                                    playAudio(R.raw.record_err);
                                }
                                return@positiveButton;
                            }
                            // The row is removed from the adapter only after the database delete
                            // succeeds, so the list and the table stay in step.
                            this@OutCheckItemFragment.mAdapter.removeDataAt(position)
                            playAudio(R.raw.del_item);
                        }
                        negativeButton(android.R.string.no) {}
                    }?.show()
                }
            })
            .setContext(requireContext())
        this.mAdapter = adapter;

        mRecyclerView.adapter = adapter

        refreshData()

        val itemFabView = mView.findViewById<FloatingActionButton>(com.velnevo.test1.R.id.item_fab);
        itemFabView.setOnClickListener {
            val array = listOf("显示全部", "搜索商品");
            activity?.selector("显示出库商品", array) { _, i ->
                when(i){
                    // Choice 0 clears the filter, and choice 1 asks for barcode text and filters
                    // by it.
                    0 -> {
                        this.searchContent = null;
                        refreshData();
                    }
                    1 -> getInputCallback("查找条码","请输入条码后7位"){ content ->
                        this.searchContent = content;
                        refreshData();
                    }
                }
            }
        };

    }

    override fun onResume() {
        super.onResume()

        // Reloads every time the fragment returns to the foreground, so records changed elsewhere
        // show up.
        refreshData();
    }

    override fun refreshData(){
        TestUtil.pe("InCheckItemFragment", "refreshData")
        database.use {
            val select = select(Table.OUT_CHECK_ITEM,"*")
            if(searchContent != null){
                // the search text is passed as an argument so it gets quoted and escaped
                select.whereArgs("docno = {docno} AND barcode LIKE {barcode}","docno" to mDocno, "barcode" to "%${searchContent}%")
            }else{
                select.whereArgs("docno = {docno}","docno" to mDocno)
            }

            select.exec {
                if(count > 0) {
                    val items: List<CheckItem>? = parseList(classParser())
                    items?.let {
                        mAdapter.refreshData(items)
                    }

                }else{
                    // An empty list is still pushed, so the rows from an earlier query or filter
                    // are cleared.
                    mAdapter.refreshData(arrayListOf<CheckItem>())
                }
            }
        }
    }
}
