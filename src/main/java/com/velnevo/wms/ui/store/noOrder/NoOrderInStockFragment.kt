/*
 * Drives a screen for receiving stock without an order. While it is shown, the host activity scans
 * continuously and silently; when it is destroyed, the activity goes back to single scans with
 * speech. A broadcast receiver and the activity result for a scanned document number both lead
 * into getViewData, and each page change in the ViewPager refreshes the pager's child fragments.
 * addItem2db copies an order's item maps into the local IN_ITEM table inside one transaction,
 * adding quantities that are checked in but not yet uploaded from IN_CHECK_ITEM. The
 * mIsBroadcastUpdate flag, set by the refresh broadcast, decides whether rows already stored for
 * the order are replaced or the insert is skipped.
 */
package com.velnevo.wms.ui.store.noOrder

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

class NoOrderInStockFragment : BaseFragment() {
    lateinit var mView: View
    lateinit var mDocno: String
    lateinit var mMyBroadcastReceiver: MyBroadcastReceiver
    lateinit var mInOrderPagerAdapter: InOrderPagerAdapter
    lateinit var mPager: ViewPager
    /**
     * A refresh_min_order broadcast sets this to true. addItem2db then deletes the stored rows for
     * mDocno instead of returning early when the order already exists.
     */
    var mIsBroadcastUpdate = false
    var mContext: Context? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d("NoOrderInStockFragment:", "onCreateView")
        // Marks no-order scanning as active; onResume also saves the same value under
        // is_no_order_scan in the setting preferences.
        noOrderScanType = NO_ORDER_IN_SCAN_YES
        mContext = context
        mView = inflater.inflate(R.layout.fragment_no_order_in_stock, container, false)
        (activity as MainActivity).run {
            mScanType = MainActivity.SCAN_TYPE_CONTINUOUS
            mSpeak = false
        }
        // A missing docno argument becomes the text "null", because toString is called on the
        // nullable result.
        mDocno = arguments?.getString("docno").toString()
        // The receiver is registered before the pager is built, so refresh broadcasts can arrive
        // as soon as the view exists.
        setBroadcastReceiver()
        setViewData()
        return mView
    }

    override fun onResume() {
        getSharepre("setting")?.edit()?.putString("is_no_order_scan", NO_ORDER_IN_SCAN_YES)?.apply()
        super.onResume()
    }
    inner class MyBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            TestUtil.pe("InCheckFragment", "接收到广播")
            if (intent?.action == "scan_result") {
                intent?.getStringExtra("scan_result")
            }
            if (intent?.action == "refresh_min_order") {
                mIsBroadcastUpdate = true
                getViewData()
            }
        }
    }

    override fun onDestroy() {
        (activity as MainActivity).run {
            mScanType = MainActivity.SCAN_TYPE_ONE
            mSpeak = true
        }
        // Unregisters the receiver from setBroadcastReceiver, so it stops getting broadcasts once
        // the fragment is gone.
        context?.unregisterReceiver(mMyBroadcastReceiver)
        super.onDestroy()
    }

    fun setBroadcastReceiver() {
        // Any earlier receiver is unregistered first, so calling this again on view recreation
        // leaves only one instance registered.
        if (::mMyBroadcastReceiver.isInitialized) activity?.unregisterReceiver(mMyBroadcastReceiver)
        mMyBroadcastReceiver = MyBroadcastReceiver()
        activity?.registerReceiver(mMyBroadcastReceiver,
            IntentFilter().apply {
                addAction("scan_result")
                addAction("del_check_item")
                addAction("refresh_min_order")
            })
    }

    fun getViewData() {
        Log.d("NoOrderInStockFragment", "无单入库")
    }

    fun setViewData() {
        mInOrderPagerAdapter = InOrderPagerAdapter(childFragmentManager, requireContext())
        mPager = mView.findViewById(R.id.pager)
        mPager.adapter = mInOrderPagerAdapter
        mPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageSelected(position: Int) {
                TestUtil.pe("viewPager position", position)
                // Every page change reloads the adapter's fragment data, so the page swiped to
                // shows current content.
                mInOrderPagerAdapter.refreshFragmentData()
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }
        })
    }

    fun addItem2db(order: MutableMap<String, Any?>) {
        database.use {
            // Anko commits the transaction when the block finishes, including an early
            // return@transaction. An exception, such as a non-numeric QTYIN in toInt, leaves it
            // uncommitted.
            transaction {
                val docno = order["DOCNO"] as String
                // On a broadcast update, old rows are cleared and then reinserted. Otherwise, an
                // order that already has any IN_ITEM row is left untouched.
                if (mIsBroadcastUpdate) {
                    delete(Table.IN_ITEM, "docno = {docno}", "docno" to mDocno)
                } else {
                    var isDbExisted = false
                    select(Table.IN_ITEM, "*").whereArgs("docno = {docno}", "docno" to docno)
                        .exec {
                            if (count > 0) {
                                isDbExisted = true
                            }
                        }
                    // The order is already stored locally
                    if (isDbExisted) {
                        return@transaction
                    }
                }
                // Quantities already checked in but not yet uploaded, keyed by product name + attribute id
                val qtyInitMap = mutableMapOf<String, Int>()
                // Sums qty_in per docno and barcode over rows that are not uploaded yet. Each sum
                // is then keyed by the product name followed by the attribute id, so name "A" with
                // id 12 gives the key "A12".
                val list = select(
                    Table.IN_CHECK_ITEM,
                    "id,docno,barcode,m_product_id__name,m_attributesetinstance_id__id,SUM(qty_in) qty_in,image_url,is_upload,time"
                ).whereArgs(
                    "docno = {docno} AND is_upload = 0", "docno" to docno
                ).groupBy("docno,barcode").doExec().parseList(classParser<InCheckItem>())
                list.forEach { item ->
                    qtyInitMap[item.m_product_id__name + item.m_attributesetinstance_id__id] =
                        item.qty_in
                }
                val items = order["ITEMS"] as ArrayList<MutableMap<String, Any?>>
                Log.d("插入入库单数据", items.toString())
                // Changes each order item map in place: a null short barcode or image URL becomes
                // an empty string before the insert.
                items.forEach {
                    if (it["BARCODE_SHORT"] == null) {
                        it["BARCODE_SHORT"] = ""
                    }
                    if (it["IMAGEURL"] == null) {
                        it["IMAGEURL"] = ""
                    }
                    val key = it["M_PRODUCT_ID__NAME"].toString() + it["M_ATTRIBUTESETINSTANCE_ID__ID"]
                    if (qtyInitMap[key] != null) {
                        // Adds the pending local quantity to the server quantity. For example,
                        // QTYIN "3" with 2 pending becomes 5 in qty_in.
                        it["QTYIN"] = it["QTYIN"].toString().toInt() + qtyInitMap[key]!!
                    }
                    // Each row gets the current time from TimeUtil. The returned row id is only
                    // logged.
                    val insNum = insert(
                        Table.IN_ITEM,
                        "item_id" to it["ID"],
                        "docno" to it["DOCNO"],
                        "barcode_long" to it["BARCODE_LONG"],
                        "barcode_short" to it["BARCODE_SHORT"],
                        "m_product_id__name" to it["M_PRODUCT_ID__NAME"],
                        "m_attributesetinstance_id__id" to it["M_ATTRIBUTESETINSTANCE_ID__ID"],
                        "qty" to it["QTY"],
                        "qty_in" to it["QTYIN"],
                        "image_url" to it["IMAGEURL"],
                        "time" to TimeUtil.getNowTime()
                    )
                    Log.d("insNum", insNum.toString())
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Only IN_STORE_CODE results are handled: the scanned text replaces the current
            // document number before the data reload.
            ShopFragment.IN_STORE_CODE -> data?.getStringExtra("scanResult")?.run {
                mDocno = this
                getViewData()
            }
        }
    }
}
