/*
 * Shows one inventory count order in a ViewPager, loading it either from the local SQLite cache or
 * from the server, and storing the order header and its item rows locally. onCreateView puts the
 * host activity into continuous, silent scanning, reads the docno argument and calls getViewData,
 * which registers the broadcast receiver and then refreshInventoryOrder. A
 * "refresh_inventory_order" broadcast sets a flag that forces the server path and a success toast.
 * On success the header is cached only if no row exists yet, item rows are rebuilt with local
 * unuploaded scan counts added, and the pager adapter is rebuilt. Errors offer a retry or scanning
 * a new docno, whose result starts loading again.
 */
package com.velnevo.wms.ui.store.inventory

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
import com.google.gson.Gson
import com.velnevo.wms.MainActivity
import com.velnevo.wms.R
import com.velnevo.wms.activity.ScanActivity
import com.velnevo.wms.ui.base.BaseFragment
import com.velnevo.wms.ui.base.Table
import com.velnevo.wms.ui.shop.ShopFragment
import com.velnevo.wms.ui.store.inventory.model.InventoryCheckItem
import com.velnevo.wms.utils.TestUtil
import com.velnevo.wms.utils.TimeUtil
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.transaction
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class InventoryFragment : BaseFragment() {
    companion object {
        val SHELF_TYPE_ADD = "add"
        val SHELF_TYPE_UPDATE = "update"
    }

    lateinit var mPager: ViewPager
    lateinit var mMyBroadcastReceiver : MyBroadcastReceiver
    /**
     * Set by the receiver just before it calls refreshInventoryOrder, so that call skips the cache
     * and shows a toast on success; it is cleared right after the request starts.
     */
    var isBroadcastRefreshInventoryOrder = false
    var mContext : Context? = null
    lateinit var mView : View
    lateinit var mDocno : String
    lateinit var mOrderPagerAdapter: InventoryOrderPagerAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        noOrderScanType = BaseFragment.NO_ORDER_IN_SCAN_NO
        mContext = context
        mView = inflater.inflate(R.layout.fragment_inventory, container, false)
        (activity as MainActivity).mScanType = MainActivity.SCAN_TYPE_CONTINUOUS
        (activity as MainActivity).mSpeak = false
        // If the argument is missing, calling toString on null yields the text "null", so mDocno
        // is still initialised.
        mDocno = arguments?.getString("docno").toString()
        getViewData()

        return mView
    }

    /**
     * Reverses the scanner settings made in onCreateView, so other screens return to single scans
     * with speech.
     */
    override fun onDestroy() {
        (activity as MainActivity).mScanType = MainActivity.SCAN_TYPE_ONE
        (activity as MainActivity).mSpeak = true
        if (mMyBroadcastReceiver != null) {
            context?.unregisterReceiver(mMyBroadcastReceiver)
        }
        super.onDestroy()
    }

    fun setBroadcastReceiver(){
        // getViewData can run again (retry dialog, scan result), so the old receiver is dropped
        // first; otherwise each call would add another registration and one broadcast would
        // trigger several reloads.
        if (::mMyBroadcastReceiver.isInitialized) activity?.unregisterReceiver(mMyBroadcastReceiver)
        mMyBroadcastReceiver = MyBroadcastReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction("scan_result")
        intentFilter.addAction("refresh_inventory_order")
        // Both actions reach onReceive, but only "refresh_inventory_order" leads to a reload.
        activity?.registerReceiver(mMyBroadcastReceiver, intentFilter)

    }

    fun getViewData(){
        setBroadcastReceiver()
        Log.d("InventoryFragment","盘点单")
        refreshInventoryOrder()

    }

    fun refreshInventoryOrder(){
        val gson = Gson()
        if(!isBroadcastRefreshInventoryOrder){
            // The cache is read only when this is not a broadcast refresh and the caller passed
            // is_old = "yes"; in every other case the order comes from the server.
            if(arguments?.getString("is_old").toString() == "yes"){
                // The exec block returns the first matching row as a column map, or null when no
                // row matches, which falls through to the network request.
                val order = database.use {
                    select(Table.INVENTORY_ORDER,"*")
                        .whereArgs("docno = {docno}", "docno" to mDocno)
                        .exec{if(count > 0) parseSingle(object : MapRowParser<Map<String, Any?>> {
                            override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> = columns
                        }) else null}
                }
                if(order != null){
                    // The info column holds the header JSON saved without ITEMS; Gson turns it
                    // into a map with numbers as Double.
                    val info = gson.fromJson(order["info"].toString(), HashMap::class.java) as Map<String, Any>
                    // Posts setViewData to the main thread, and the return skips the network
                    // request.
                    doAsync {
                        uiThread {
                            setViewData(info)
                        }
                    }
                    return
                }
            }
        }
        showLoading()
        // Copied here because the flag is reset right after start(), before the listener's success
        // can run.
        val isRefresh = isBroadcastRefreshInventoryOrder
        HttpThread()
            .setUrl("depot/MInventory/One?docno="+mDocno+"&carry_items=1")
            .setHttpListener(object : HttpListener {
                override fun success(data: Any?) {
                    closeLoading()
                    Log.d("入库单", data.toString())
                    // ITEMS is taken out so the cached header JSON excludes the item list, then
                    // put back further down so addItem2db and setViewData still see it.
                    val orderInfo = data as MutableMap<String, Any?>
                    var items = orderInfo["ITEMS"]
                    database.use {
                        orderInfo.remove("ITEMS")
                        Log.d("orderInfo2", orderInfo.toString())
                        // The header is stored under the uppercased docno; an existing row is
                        // never overwritten, so the cached header stays as first fetched.
                        val docNo = mDocno.toUpperCase()
                        select(Table.INVENTORY_ORDER,"*")
                            .whereArgs("docno = {docno}", "docno" to docNo)
                            .exec {
                                if(count == 0){
                                    insert(Table.INVENTORY_ORDER,
                                        "docno" to docNo,
                                        "info" to gson.toJson(orderInfo))
                                }
                            }
                    }
                    orderInfo["ITEMS"] = items
                    addItem2db(orderInfo)
                    doAsync {
                        uiThread {
                            setViewData(data as MutableMap<String, Any>)
                            if (isRefresh) showToast("刷新成功")
                        } }
                }

                override fun error(code: Double, msg: String) {
                    closeLoading()
                    // This code gets the network-failure dialog: OK re-runs getViewData (which
                    // re-registers the receiver), Cancel closes the fragment.
                    if (code == 1008611.0) {
                        showConfirmCallback(message = "网络请求失败，重新发起请求吗？",
                            okCallback = {
                                getViewData()
                            }
                            ,cancelCallback = {
                                fragmentFinish()
                            })
                    } else {
                        // Any other error offers scanning a docno in ScanActivity; the result
                        // comes back in onActivityResult under INVENTORY_STORE_CODE.
                        showConfirmCallback(message = msg + "，重新录入吗？",
                            okCallback = {
                                val intent = Intent(context, ScanActivity::class.java)
                                intent.putExtra("scan_type", MainActivity.SCAN_TYPE_ONE)
                                startActivityForResult(intent, ShopFragment.INVENTORY_STORE_CODE)
                            }
                            ,cancelCallback = {
                                fragmentFinish()
                            })
                    }
                }
            })
            .start()
        // The flag is cleared as soon as the request is started, so later non-broadcast calls may
        // read the cache again; the toast waits for the request's success.
        if(isBroadcastRefreshInventoryOrder){
            isBroadcastRefreshInventoryOrder = false
        }
    }

    /**
     * Called on each load, so a new adapter replaces the previous one along with its pages.
     */
    fun setViewData(order : Map<String, Any>){
        //获得数据设置到页面
        mOrderPagerAdapter = InventoryOrderPagerAdapter(childFragmentManager , requireContext(), order)
        mPager = mView.findViewById<ViewPager>(R.id.pager)
        mPager.adapter = mOrderPagerAdapter

        mPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Each page switch asks the adapter to refresh its fragment data, so the shown page
            // reflects rows written since it was created.
            override fun onPageSelected(position: Int) {
                TestUtil.pe("viewPager position", position);
                mOrderPagerAdapter.refreshFragmentData()
            }
        })
    }

    /**
     * Replaces all item rows of the order in one transaction, so readers never see the order with
     * its old rows deleted and the new ones only partly inserted.
     */
    fun addItem2db(order : Map<String, Any?>){
        database.use {
            //新建一个事务
            transaction {
                // The key comes from the server's DOCNO field, not from mDocno.
                val docNo = order["DOCNO"] as String
                select(Table.INVENTORY_ITEM,"*")
                    .whereArgs("docno = {docno}", "docno" to docNo)
                    .exec{if(count > 0) delete(Table.INVENTORY_ITEM, "docno = {docno}", "docno" to docNo) }


                // Sums the quantities of local scans not yet uploaded, one row per barcode_long,
                // so the server count can be topped up with pending local work.
                val checkList = select(Table.INVENTORY_CHECK_ITEM,"id,docno,shelf_no,barcode,barcode_long,serialno,m_product_id__name,m_attributesetinstance_id__id,SUM(qty) qty,is_upload,image_url,time")
                    .whereArgs("docno = {docno} AND is_upload = 0", "docno" to docNo)
                    .groupBy("barcode_long")
                    .parseList(classParser<InventoryCheckItem>())

                // Because the query groups by barcode_long, each barcode appears only once here.
                val checkMap = mutableMapOf<String,Int>()
                for(check in checkList){
                    checkMap.put(check.barcode_long,check.qty)
                }

                if(order["ITEMS"] != null){
                    val items = order["ITEMS"] as ArrayList<MutableMap<String,Any>>
                    for (item in items) {
                        val count = checkMap[item["BARCODE_LONG"].toString()]

                        // QTYBOOK and QTYCOUNT arrive as strings; a non-numeric value makes toInt
                        // throw and aborts the transaction. Example: QTYBOOK "10", QTYCOUNT "4"
                        // and 3 pending local scans give qty_count 7 and qty_diff 3.
                        val qty_book = (item["QTYBOOK"] as String).toInt()
                        var qty_count = (item["QTYCOUNT"] as String).toInt()
                        if(count != null){
                            //加上本地尚未上传的已扫数量
                            qty_count += count
                        }
                        val qty_diff = qty_book - qty_count
                        // Missing barcode short and image URL are stored as empty strings rather
                        // than null.
                        if (item["BARCODE_SHORT"] == null) item["BARCODE_SHORT"] = ""
                        if (item["qty_count"] == null) item["qty_count"] = 0
                        if (item["qty_diff"] == null) item["qty_diff"] = 0
                        if (item["IMAGEURL"] == null) item["IMAGEURL"] = ""
                        // Each row starts with is_diff_processed "0" and the current time.
                        insert(
                            Table.INVENTORY_ITEM,
                            "item_id" to item["ID"],
                            "docno" to item["DOCNO"],
                            "m_product_alias_id" to item["M_PRODUCTALIAS_ID"],
                            "barcode_long" to item["BARCODE_LONG"],
                            "barcode_short" to item["BARCODE_SHORT"],
                            "serialno" to item["SERIALNO"],
                            "m_product_id__name" to item["M_PRODUCT_ID__NAME"],
                            "m_attributesetinstance_id__id" to item["M_ATTRIBUTESETINSTANCE_ID__ID"],
                            "is_diff_processed" to "0",
                            "qty_book" to qty_book,
                            "qty_count" to qty_count,
                            "qty_diff" to qty_diff,
                            "image_url" to item["IMAGEURL"],
                            "time" to TimeUtil.getNowTime()
                        )
                    }
                }
            }
        }
    }

    /**
     * Declared inner so onReceive can set the fragment's flag and call refreshInventoryOrder
     * directly.
     */
    inner class MyBroadcastReceiver : BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            TestUtil.pe("InventoryFragment", "接收到广播")
            val transferData = if (intent?.action == "scan_result") {
                intent?.getStringExtra("scan_result")
            } else {
                null
            }
            val action = intent?.action
            if (action == "refresh_inventory_order") {
                Log.d("refresh_inventory_order","刷新盘点单数据")
                isBroadcastRefreshInventoryOrder = true
                refreshInventoryOrder()
            }

        }
    }

    /**
     * Reads the shelf number from the "shelf" preferences and falls back to "1"; the !! throws if
     * the fragment has no activity.
     */
    fun getShelfNo() :String{
        val sharedPreferences = activity?.getSharedPreferences("shelf", Context.MODE_PRIVATE)!!
        return sharedPreferences.getString("shelf_no", "1") ?: "1"
   }

    /**
     * A scan result replaces the current docno, saves it in "scan_input_info" with a synchronous
     * commit, and reloads; a result without data changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode){
            ShopFragment.INVENTORY_STORE_CODE ->{
                data?.getStringExtra("scanResult")?.let{
                    mDocno = it
                    getSharepre("scan_input_info")?.edit()?.putString("docno", mDocno)?.commit()
                    getViewData()
                }
            }
        }
    }


}
