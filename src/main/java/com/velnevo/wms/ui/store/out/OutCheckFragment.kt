package com.velnevo.wms.ui.store.out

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
import com.velnevo.wms.utils.TestUtil
import com.velnevo.wms.utils.TimeUtil
import org.jetbrains.anko.db.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Loads one outbound order by its docno and shows it in a ViewPager. For an order not flagged as
 * old, it also copies the order's items into the local OUT_ITEM table.
 */
class OutCheckFragment : BaseFragment() {

    lateinit var mPager:ViewPager
    lateinit var mOrderPagerAdapter:OutOrderPagerAdapter
    lateinit var mView:View
    var mContext:Context? = null

    lateinit var mMyBroadcastReceiver: MyBroadcastReceiver

    lateinit var mDocno:String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mContext = context
        mView = inflater.inflate(R.layout.fragment_out_check, container, false)
        (activity as MainActivity).mScanType = MainActivity.SCAN_TYPE_CONTINUOUS
        (activity as MainActivity).mSpeak = false
        // If the "docno" argument is missing, calling toString on null gives the text "null", and
        // that text goes into the request URL.
        mDocno = arguments?.getString("docno").toString()
        // getViewData registers the broadcast receiver before sending the request, so
        // mMyBroadcastReceiver is already set once onCreateView returns.
        getViewData()
        return mView
    }

    override fun onDestroy() {
        (activity as MainActivity).mScanType = MainActivity.SCAN_TYPE_ONE
        (activity as MainActivity).mSpeak = true
        if(mMyBroadcastReceiver != null){
            context?.unregisterReceiver(mMyBroadcastReceiver)
        }
        super.onDestroy()
    }

    fun setBroadcastReceiver(){
        // The previous receiver is unregistered first, so repeated calls from a retry or a rescan
        // do not leave several receivers listening for the same actions.
        if (::mMyBroadcastReceiver.isInitialized) activity?.unregisterReceiver(mMyBroadcastReceiver)
        this.mMyBroadcastReceiver = MyBroadcastReceiver()
        val filter = IntentFilter()
        filter.addAction("scan_result")//广播会接收改事件
        filter.addAction("del_check_item")
        activity?.registerReceiver(mMyBroadcastReceiver, filter)
    }

    inner class MyBroadcastReceiver:BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            TestUtil.pe("InCheckFragment","接收到广播")
            // If the intent is null, the action is null and Kotlin's nullable equals returns
            // false, so nothing happens.
            if (intent?.action.equals("scan_result")) {
                val data = intent?.getStringExtra("scan_result")
            }
        }
    }

    /**
     * 获取 出库单信息
     */
    fun getViewData(){
        setBroadcastReceiver()
        Log.d("OutCheckFragment","出库单")
        // carry_items=1 asks for the order with its item list. On success, the result is treated
        // as a map holding DOCNO and ITEMS.
        HttpThread().setUrl("depot/Mout/One?docno=$mDocno&carry_items=1").setHttpListener(object : HttpListener {
            override fun success(data: Any?) {
                Log.d("出库单", data.toString())
                val oldOrder = arguments?.getString("is_old").toString()
                Log.d("出库单-oldOrder", oldOrder)
                // A missing "is_old" argument also becomes the text "null". So only orders without
                // that flag have their items written to the database; old orders are shown but not
                // written.
                if (oldOrder == null || oldOrder == "null") {
                    Log.d("出库单", "addItem2db 插入商品项数据")
                    addItem2db(data as MutableMap<String, Any?>)
                }
                // addItem2db runs on the thread that delivered the callback. Building the views is
                // then posted to the UI thread through Anko.
                doAsync {
                    uiThread {
                        setViewData(data as MutableMap<String, Any?>)
                    }
                }
            }

            override fun error(code: Double, msg: String) {
                Log.d("入库单错误码", code.toString())
                Log.d("入库单错误信息", msg)
                // 网络请求失败的错误码
                if (code == 1008611.0) {
                    // Choosing OK calls getViewData again, which registers a new receiver and
                    // sends the request again. Choosing cancel closes the fragment.
                    showConfirmCallback(message = "网络请求失败，重新发起请求吗？",
                        okCallback = {
                            getViewData()
                        }, cancelCallback = {
                            fragmentFinish()
                        })
                } else {
                    // For any other error, the user can scan a new docno. The result comes back in
                    // onActivityResult under OUT_STORE_CODE.
                    showConfirmCallback(message = "$msg，重新录入吗？",
                        okCallback = {
                            val intent = Intent(context, ScanActivity::class.java)
                            intent.putExtra("scan_type", MainActivity.SCAN_TYPE_ONE)
                            startActivityForResult(intent, ShopFragment.OUT_STORE_CODE)
                        }, cancelCallback = {
                            fragmentFinish()
                        })
                }
            }

        }).start()
    }

    /**
     * 设置出库单信息
     */
    fun setViewData(order:MutableMap<String,Any?>){
        // A new adapter and listener are built each time this runs, including after a rescan, so
        // the pages always reflect the latest order loaded.
        mOrderPagerAdapter = OutOrderPagerAdapter(childFragmentManager, requireContext(), order as Map<String, Any>)

        mPager = mView.findViewById<ViewPager>(R.id.pager)
        mPager?.adapter = mOrderPagerAdapter
        mPager?.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Each page change asks the adapter to refresh its fragment data, so a page shows
            // current values when the user swipes to it.
            override fun onPageSelected(position: Int) {
                TestUtil.pe("viewPager position", position)
                mOrderPagerAdapter.refreshFragmentData()
            }
        })
    }

    /**
     * 加入商品项数据到数据库
     */
    fun addItem2db(order:MutableMap<String,Any?>){
        database.use {
            // The existence check and the inserts run in one transaction. An early return means no
            // rows are inserted.
            transaction {
                // 已经存在该出库单的商品项，就不再插入
                val docno = order["DOCNO"] as String
                var isExisted = false
                // If any row already has this docno, the order counts as cached. For example,
                // opening the same order a second time inserts nothing and keeps the earlier rows.
                select(Table.OUT_ITEM, "*").whereArgs("docno = {docno}", "docno" to docno).exec {
                    if (count > 0) {
                        isExisted = true
                    }
                }
                if (isExisted) return@transaction
                val items = order["ITEMS"] as ArrayList<MutableMap<String,Any?>>
                items.forEach {
                    // A missing short barcode or image URL is stored as "" instead of null. These
                    // maps are changed in place, so setViewData later sees the same "" values.
                    // Other fields are inserted as they arrive.
                    if(it["BARCODE_SHORT"] == null){ it["BARCODE_SHORT"] = "" }
                    if(it["IMAGEURL"] == null){ it["IMAGEURL"] = "" }
                    insert(Table.OUT_ITEM,
                        "item_id" to it["ID"],
                        "docno" to it["DOCNO"],
                        "barcode_long" to it["BARCODE_LONG"],
                        "barcode_short" to it["BARCODE_SHORT"],
                        "m_product_id__name" to it["M_PRODUCT_ID__NAME"],
                        "m_attributesetinstance_id__id" to it["M_ATTRIBUTESETINSTANCE_ID__ID"],
                        "image_url" to it["IMAGEURL"],
                        "qty" to it["QTY"],
                        "qty_out" to it["QTYOUT"],
                        "time" to TimeUtil.getNowTime()
                    )
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the rescan result is handled here. The scanned text replaces mDocno and is saved
        // synchronously through commit under "docno" in "scan_input_info". The order is then
        // loaded again.
        if(requestCode == ShopFragment.OUT_STORE_CODE){
            data?.getStringExtra("scanResult")?.let {
                mDocno = it
                getSharepre("scan_input_info")?.edit()?.putString("docno", mDocno)?.commit()
                getViewData()
            }
        }
    }
}
