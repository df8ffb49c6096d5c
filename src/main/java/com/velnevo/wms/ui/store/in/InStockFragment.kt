/*
 * Shows one inbound order in a pager and keeps a local copy of its items in the database. On view
 * creation it switches the host activity to continuous scanning, reads the order number from the
 * arguments, registers a broadcast receiver and calls getViewData. That request's success handler
 * may write the items through addItem2db, then builds the pager through setViewData on the UI
 * thread. A "refresh_min_order" broadcast sets mIsBroadcastUpdate, so the next load replaces the
 * stored rows and shows a confirmation; the flag is then cleared. A failed load can start
 * ScanActivity, and onActivityResult uses its result as the new order number and reloads.
 */
package com.velnevo.wms.ui.store.`in`

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.velnevo.wms.MainActivity
import com.velnevo.wms.R
import com.velnevo.wms.activity.ScanActivity
import com.velnevo.wms.ui.base.BaseFragment
import com.velnevo.wms.ui.base.Table
import com.velnevo.wms.ui.shop.ShopFragment
import com.velnevo.wms.ui.store.`in`.model.InCheckItem
import com.velnevo.wms.utils.TestUtil
import com.velnevo.wms.utils.TimeUtil
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.transaction
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class InStockFragment : BaseFragment() {
    /**
     * Set by the refresh broadcast and read by getViewData and addItem2db to force a
     * delete-and-reinsert; it is reset only after the UI update.
     */
    var mIsBroadcastUpdate = false  // 广播触发刷新的标识
    var mContext: Context? = null
    // 广播接受者
    lateinit var mMyBroadcastReceiver: MyBroadcastReceiver
    lateinit var mView: View
    lateinit var mPager: ViewPager
    lateinit var mDocno: String
    lateinit var mInOrderPagerAdapter: InOrderPagerAdapter
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        noOrderScanType = BaseFragment.NO_ORDER_IN_SCAN_NO
        mContext = context
        mView = inflater.inflate(R.layout.fragment_in_stock, container, false)
        (activity as MainActivity).mScanType = MainActivity.SCAN_TYPE_CONTINUOUS
        (activity as MainActivity).mSpeak = false
        // With no "docno" argument, toString on null yields the text "null", so mDocno is never
        // null but may hold that word.
        mDocno = arguments?.getString("docno").toString()
        setBroadcastReceiver()
        getViewData()
        return mView
    }

    /**
     * Undoes the activity-level settings made in onCreateView, so later screens get single scans
     * and speech again.
     */
    override fun onDestroy() {
        (activity as MainActivity).mScanType = MainActivity.SCAN_TYPE_ONE
        (activity as MainActivity).mSpeak = true
        if (mMyBroadcastReceiver != null) {
            context?.unregisterReceiver(mMyBroadcastReceiver)
        }
        super.onDestroy()
    }

    fun setBroadcastReceiver() {
        // If the view is created again while the fragment lives, the old receiver is unregistered
        // before being replaced, so broadcasts are not handled twice.
        if (::mMyBroadcastReceiver.isInitialized) activity?.unregisterReceiver(mMyBroadcastReceiver)
        mMyBroadcastReceiver = MyBroadcastReceiver()
        val intentFilter = IntentFilter()
        // Three actions are subscribed, but onReceive acts only on "refresh_min_order"; the others
        // pass through the when with no effect.
        intentFilter.addAction("scan_result")
        intentFilter.addAction("del_check_item")
        intentFilter.addAction("refresh_min_order")
        activity?.registerReceiver(mMyBroadcastReceiver, intentFilter)
    }

    inner class MyBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            TestUtil.pe("InCheckFragment", "接收到广播")
            val action = if (intent?.action == "scan_result") intent.getStringExtra("scan_result") else null
            when (intent?.action) {
                "refresh_min_order" -> {
                    // Set before the reload so the success handler deletes and rewrites this
                    // order's rows instead of skipping them.
                    mIsBroadcastUpdate = true
                    getViewData()
                }
            }
        }
    }

    fun getViewData() {
        Log.d("InStockFragment", "入库单")
        // The order number is saved under key "in" before the request is sent, so it is kept even
        // when the load fails.
        getSharepre("docno_keep")?.edit()?.putString("in", mDocno)?.apply()
        HttpThread().setUrl("depot/Min/One?docno=" + mDocno + "&carry_items=1").setHttpListener(object :
                BaseFragment.HttpListener {
            override fun success(data: Any?) {
                Log.d("入库单", data.toString())
                Log.d("is_old_prev", "yes")
                val oldOrder = arguments?.getString("is_old").toString()
                Log.d("oldOrder", oldOrder)
                // An absent "is_old" argument also becomes the text "null", so items are written.
                // An order opened with "is_old" skips the write unless a refresh broadcast
                // triggered this load.
                if (oldOrder == null || oldOrder == "null" || mIsBroadcastUpdate) {
                    // addItem2db runs directly in this callback; only the view update below is
                    // posted through doAsync and uiThread.
                    addItem2db(data as MutableMap<String, Any>)
                }
                doAsync {
                    uiThread {
                        setViewData(data as MutableMap<String, Any>)
                        // Cleared only here, after both the database write and the view rebuild
                        // have read it.
                        if (mIsBroadcastUpdate) {
                            mIsBroadcastUpdate = false
                            showConfirmTip("更新成功")
                        }
                    }
                }


            }

            override fun error(code: Double, msg: String) {
                Log.d("入库单错误码", code.toString())
                Log.d("入库单错误信息", msg)
                // Code 1008611.0 gets a retry prompt. Any other error offers to scan a new order
                // number, and the result returns in onActivityResult under IN_STORE_CODE.
                if (code == 1008611.0) {
                    showConfirmCallback("网络请求失败，重新发起请求吗？", {
                        getViewData()
                    }, {
                        fragmentFinish()
                    })
                } else {
                    showConfirmCallback("$msg，重新录入吗？", {
                        startActivityForResult(Intent(context, ScanActivity::class.java).apply {
                            putExtra("scan_type", MainActivity.SCAN_TYPE_ONE)
                        }, ShopFragment.IN_STORE_CODE)
                    }, {
                        fragmentFinish()
                    })
                }

            }
        }).start()
    }

    fun setViewData(order: Map<String, Any>) {
        // Each load builds a new adapter and listener, so a refresh rebuilds every page from the
        // fresh order map.
        mInOrderPagerAdapter = InOrderPagerAdapter(childFragmentManager, requireContext(), order)
        mPager = mView.findViewById<ViewPager>(R.id.pager)
        mPager.adapter = mInOrderPagerAdapter
        mPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                TestUtil.pe("viewPager position", position)
                // Every page switch asks the adapter to refresh its fragments' data.
                mInOrderPagerAdapter.refreshFragmentData()
            }
        })
    }

    fun addItem2db(order: Map<String, Any>) {
        // The delete and all inserts run in one transaction, so they commit together.
        database.use {
            transaction {
                val docno = order["DOCNO"] as String
                if (mIsBroadcastUpdate) {
                    delete(Table.IN_ITEM, "docno = {docno}", "docno" to docno)
                } else {
                    var isExisted = false
                    // Without a refresh, an order that already has any IN_ITEM rows is left
                    // untouched: return@transaction leaves the block before any insert.
                    select(Table.IN_ITEM, "*").whereArgs("docno = {docno}", "docno" to docno).exec<Unit> {
                        if (getCount() > 0)
                            isExisted = true
                    }
                    if (isExisted) {
                        return@transaction
                    }
                }
                // Sums qty_in of check records not yet uploaded, per docno and barcode.
                val checkItems = select(Table.IN_CHECK_ITEM,
                        "id,docno,barcode,m_product_id__name,m_attributesetinstance_id__id,SUM(qty_in) qty_in,image_url,is_upload,time").whereArgs(
                        "docno = {docno} AND is_upload = 0", "docno" to docno).groupBy("docno,barcode").parseList(classParser<InCheckItem>())
                val checkItemsNumMap: MutableMap<String, Int> = mutableMapOf()
                //把明细表的入库数量跟着checkbill的数量走
                checkItems.forEach {
                    // 有相同的就覆盖
                    checkItemsNumMap[it.m_product_id__name + it.m_attributesetinstance_id__id] = it.qty_in
                }
                val items: ArrayList<MutableMap<String, Any>> = order["ITEMS"] as ArrayList<MutableMap<String, Any>>
                Log.d("插入入库单数据", items.toString())

                for (item in items) {
                    // A missing short barcode or image URL is stored as an empty string, not null.
                    if (item["BARCODE_SHORT"] == null) item["BARCODE_SHORT"] = ""
                    if (item["IMAGEURL"] == null) item["IMAGEURL"] = ""
                    // If the server says QTYIN 3 and pending checks add 2 for the same key, the
                    // stored qty_in is 5. QTYIN goes through toString().toInt(), so a value such
                    // as "3.0" throws inside the transaction.
                    if (checkItemsNumMap[item["M_PRODUCT_ID__NAME"].toString() + item["M_ATTRIBUTESETINSTANCE_ID__ID"].toString()] != null) {
                        item["QTYIN"] = item["QTYIN"].toString().toInt() + checkItemsNumMap[item["M_PRODUCT_ID__NAME"].toString() + item["M_ATTRIBUTESETINSTANCE_ID__ID"].toString()]!!.toInt()
                    }
                    val insNum = insert(
                            Table.IN_ITEM,
                            "item_id" to item["ID"],
                            "docno" to item["DOCNO"],
                            "barcode_long" to item["BARCODE_LONG"],
                            "barcode_short" to item["BARCODE_SHORT"],
                            "m_product_id__name" to item["M_PRODUCT_ID__NAME"],
                            "m_attributesetinstance_id__id" to item["M_ATTRIBUTESETINSTANCE_ID__ID"],
                            "qty" to item["QTY"],
                            "qty_in" to item["QTYIN"],
                            "image_url" to item["IMAGEURL"],
                            "time" to TimeUtil.getNowTime()
                    )
                    Log.d("insNum", insNum.toString())
                }

            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only IN_STORE_CODE is handled; a result without a "scanResult" extra, such as a cancel,
        // does nothing.
        when (requestCode) {
            ShopFragment.IN_STORE_CODE -> {
                val extra = data?.getStringExtra("scanResult")
                extra?.run {
                    mDocno = this
                    // commit writes synchronously, so the new order number is stored before the
                    // reload starts.
                    getSharepre("scan_input_info")?.edit()?.putString("docno", mDocno)?.commit()
                    getViewData()
                }

            }
        }
    }
}
