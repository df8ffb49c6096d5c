/*
 * Shows the scanned inventory-check records of one count order as a list, and lets the user pick
 * or create the current shelf number, delete single records, or wipe every record of the order.
 * The order map travels in the fragment arguments, and onCreateView takes DOCNO from it before it
 * builds the list and the listeners. refreshData reloads the order's rows from
 * INVENTORY_CHECK_ITEM, newest id first, and hands them to the adapter; it runs at setup, on
 * resume and after clearing. The chosen shelf number is kept in the "shelf" preferences under
 * "shelf_no", and the shelfNo getter reads it back with "1" as the default.
 */
package com.velnevo.wms.ui.store.inventory

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.velnevo.wms.R
import com.velnevo.wms.ui.base.BaseFragment
import com.velnevo.wms.ui.base.Table
import com.velnevo.wms.ui.store.inventory.adapter.InventoryCheckItemAdapter
import com.velnevo.wms.ui.store.inventory.model.InventoryCheckItem
import com.velnevo.wms.ui.store.inventory.model.InventoryItemModel
import com.velnevo.wms.utils.TestUtil

import org.jetbrains.anko.alert
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.selector

class InventoryCheckItemFragment : IvBaseFragment {

    lateinit var mDocno: String
    lateinit var mItemModel: InventoryItemModel
    lateinit var mView: View

    constructor() :super()
    lateinit var mOrder: Map<String, Any>
    /**
     * Copies the order into a HashMap inside the arguments bundle, so onCreateView can read it
     * back even when the fragment was built through the no-argument constructor.
     */
    constructor(order: Map<String, Any>) :this() {
        mOrder = order
        mDocno = order["DOCNO"] as String
        arguments = bundleOf("order" to HashMap(order))
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Reads the order from the arguments, not from mOrder, because after the system recreates
        // the fragment only the bundle is filled.
        mOrder = requireArguments().getSerializable("order") as Map<String, Any>
        mDocno = mOrder["DOCNO"] as String
        mView = inflater.inflate(R.layout.fragment_inventory_check_item, container, false)
        mItemModel = InventoryItemModel(database)
        setViewData()
        setListener()

        return mView
    }

    fun setListener() {
        // Index 0 is always the create-new entry, so real shelf numbers start at index 1, and the
        // selector callback branches on i == 0.
        val shelfNoArr = arrayListOf<String>("新建货架号")

        // SHELFS is optional; without it the selector offers only the create-new entry.
        if(mOrder["SHELFS"]!=null){
            val shelfs = mOrder["SHELFS"] as ArrayList<Map<String, Any>>
            for (shelf in shelfs){
                shelfNoArr.add(shelf["SHELFNO"] as String)
            }
        }

        // Starts with the persisted shelf, or "1" when none was saved.
        mView.findViewById<TextView>(R.id.shelf_no).text = shelfNo
        mView.findViewById<FloatingActionButton>(com.velnevo.test1.R.id.item_fab).apply {

            setOnClickListener{view->
                activity?.selector("选择货架", shelfNoArr) { dialogInterface, i ->
                    Log.d("选择货架", i.toString())
                    // The first entry creates a new shelf number
                    if (i == 0) {
                        getInputCallback("新增货架号", "请输入货架号"){value ->
                            shelfNoArr.add(value)
                            // The new value is added to the list, so it is offered the next time
                            // the selector opens, and it is saved so that shelfNo returns it
                            // later.
                            getSharepre("shelf")?.edit()?.putString("shelf_no", value)?.apply()
                            mView.findViewById<TextView>(R.id.shelf_no).text = value
                        }
                    } else {
                        getSharepre("shelf")?.edit()?.putString("shelf_no", shelfNoArr[i])?.apply()
                        Log.d("shelf_no",shelfNoArr[i])
                        mView.findViewById<TextView>(R.id.shelf_no).text = shelfNoArr[i]
                    }
                    }
            }
        }

        val truncate_inventory_items = mView.findViewById<TextView>(R.id.truncate_inventory_items)
        truncate_inventory_items.setOnClickListener { view->
            showConfirmCallback("清空盘点数据是不能恢复的！确定清空吗？"){
                removeAllInventoryItems()
                sendBroadcast("refresh_inventory_order", "")
            }
        }
    }

    fun removeAllInventoryItems(){
        database.use {
            // Removes only the rows of this docno; the rows of other orders stay.
            delete(Table.INVENTORY_CHECK_ITEM, "docno = {docno}",
                    "docno" to mDocno )
        }
        refreshData()
    }


    fun setViewData(){
        mRecyclerView = mView.findViewById(R.id.recycleCheckList)
        mCurrentLayoutManagerType = BaseFragment.LayoutManagerType.LINEAR_LAYOUT_MANAGER
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType)
        // The adapter starts empty, and refreshData fills it at the end of setViewData.
        mAdapter = InventoryCheckItemAdapter(emptyList()).setDelItemClickListener(object: InventoryCheckItemAdapter.DelItemClickListener {
            override fun onClick(barcode: String, position: Int) {
                activity?.alert ("删除一条${barcode}记录","删除验货记录?"){
                    positiveButton(android.R.string.yes) {
                        val checkItem = mAdapter.getPositionItem(position) as InventoryCheckItem
                        // On failure, mItemModel.code picks the sound: 1 plays the not-found clip,
                        // 2 or 3 play the record-error clip, and any other code stays silent. On
                        // success only the adapter row is removed, with no reload.
                        if (!mItemModel.delScanInItem(mDocno, barcode,checkItem.id, checkItem.shelf_no)){
                            if(mItemModel.code==1) playAudio(R.raw.order_no_found_goods)
                            if(mItemModel.code==2||mItemModel.code==3) playAudio(R.raw.record_err)
                        }else{
                            mAdapter.removeDataAt(position)
                            playAudio(R.raw.del_item)
                        }
                    }
                    negativeButton(android.R.string.no) {
                    }
                }?.show()

            }
        }).setContext(requireContext())
        mRecyclerView.adapter = mAdapter
        refreshData()
    }

    override fun onResume() {
        super.onResume()
        refreshData()
    }

    override fun refreshData() {
        TestUtil.pe("InCheckItemFragment", "refreshData")
        database.use {
            select(Table.INVENTORY_CHECK_ITEM, "*")
                .whereArgs("docno = {docno}","docno" to mDocno )
                .orderBy("id DESC")
                .exec {
                    // Builds one InventoryCheckItem from each row through its constructor, so the
                    // table columns must match that constructor.
                    val list = this.parseList(classParser<InventoryCheckItem>())
                    mAdapter.refreshData(list)
                }
        }
    }


    val shelfNo :String get(){
        // activity!! throws when the fragment is not attached; the elvis operator covers a null
        // result from getString.
        val sharedPreferences = activity!!.getSharedPreferences("shelf", Context.MODE_PRIVATE)
        //使用getString方法获得value，注意第2个参数是value的默认值
        return sharedPreferences.getString("shelf_no", "1")?:"1"
    }
}
