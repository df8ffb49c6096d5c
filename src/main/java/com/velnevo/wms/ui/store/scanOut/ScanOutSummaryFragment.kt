/*
 * Shows a summary of the locally scanned outbound items and runs the actions on them: recounting,
 * downloading the allowed-barcode list, uploading grouped items to create an outbound document,
 * exporting to Excel and clearing. The counts come from two local tables read through
 * database.use. Each successful clear, download or upload ends by calling refreshData on the UI
 * thread via doAsync/uiThread. The return depot list is fetched from the server when the view is
 * built, and the chosen depot in mSelectReturnDepot is sent with each upload.
 */
package com.velnevo.wms.ui.store.scanOut

import android.content.SharedPreferences
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.example.store_helper.utils.HttpUtil
import com.velnevo.wms.R
import com.velnevo.wms.ui.base.BaseFragment
import com.velnevo.wms.ui.base.Table
import com.velnevo.wms.ui.store.scanOut.model.ScanOutItem
import com.velnevo.wms.utils.Class2Json
import com.velnevo.wms.utils.TimeUtil

import java.io.File

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.transaction
import org.jetbrains.anko.selector
import org.jetbrains.anko.uiThread

class ScanOutSummaryFragment : ScanOutBaseFragment() {

    lateinit var mView: View
    /**
     * Stays empty when the user map has no STORE_NAME; refreshData shows it, and each upload sends
     * it as store_name.
     */
    var mStoreName = ""
    var mReturnDepotList = listOf<String>()
    /**
     * Empty until the depot list loads or the user picks one; once set, a later list load keeps it
     * rather than resetting to the first entry.
     */
    var mSelectReturnDepot = ""
    /**
     * Written by uploadItems when the scan table is empty and read only on that same path, so it
     * is set before use.
     */
    lateinit var msg: String
    var code:Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_scan_out_summary, container, false)
        // The user is read once per view creation, so the store name is taken from it only when
        // the view is built.
        val user = getUser();
        if(user["STORE_NAME"] != null){
            mStoreName = user["STORE_NAME"] as String
        }
        // setViewData looks up views through mView, so it must run after the inflate above.
        setViewData();
        return mView
    }

    override fun onResume() {
        super.onResume()
        // Recounts every time the fragment resumes, so table changes made while it was not in
        // front show up.
        refreshData()
    }

    fun setViewData(){
        refreshData()

        mView.findViewById<Button>(R.id.download_barcode_btn).setOnClickListener {
            downloadBarcode()
        }

        mView.findViewById<Button>(R.id.upload_btn).setOnClickListener(){
            uploadItems()
        }

        mView.findViewById<Button>(R.id.create_excel_btn).setOnClickListener(){
            createExcel()
        }

        mView.findViewById<Button>(R.id.clear_all_btn).setOnClickListener(){
            // Rows are deleted only after the user confirms, since they can't be restored.
            showConfirmCallback("是否清数据，清空后不能恢复！"){
                clearAllItem()
            }
        }

        // Fetched each time the view is built; until the response arrives the selector below
        // offers an empty list.
        downLoadReturnSelectDepot()

        mView.findViewById<LinearLayout>(R.id.return_depot_layout).setOnClickListener(){
            activity?.selector("选择退回仓库", mReturnDepotList, { dialogInterface, i ->
                mSelectReturnDepot = mReturnDepotList[i]
                setReturnDepot()
            })
        }
    }

    fun downLoadReturnSelectDepot(){
        showLoading()
        HttpThread()
            .setRequestMethod(HttpUtil.POST)
            .setUrl("depot/ReturnProductSet/AllowReturnDepot")
            .setTimeout(600L)
            .setHttpListener(object : HttpListener {
                override fun success(data: Any?) {
                    closeLoading()
                    // The response is taken as a list of depot names through an unchecked cast.
                    mReturnDepotList = data as List<String>
                    // Defaults to the first depot only when none was chosen: with [A, B] and
                    // nothing picked A is selected, while an earlier pick of B is kept.
                    if(mSelectReturnDepot == "" && mReturnDepotList.isNotEmpty()){
                        mSelectReturnDepot = mReturnDepotList[0]
                    }
                    setReturnDepot()
                }

                override fun error(code: Double, msg: String) {
                    closeLoading()
                    Log.d("error",msg)
                    showConfirmTip(msg)
                }
            }).start()
    }

    fun setReturnDepot(){
        // Hands the text write to the UI thread through doAsync/uiThread, so callers on any thread
        // can use it.
        doAsync {
            uiThread {
                mView.findViewById<TextView>(R.id.return_depot).text = mSelectReturnDepot
            }
        }
    }

    fun clearAllItem(){
        // No where clause, so every scanned row is removed.
        database.use {
            delete(Table.SCAN_OUT_ITEM)
        }
        doAsync {
            uiThread {
                refreshData()
            }
        }
    }

    override fun refreshData(){
        mView.findViewById<TextView>(R.id.store_name).text = mStoreName
        database.use {
            // COUNT always yields one row, so parseSingle gets a row even for an empty table and
            // shows 0.
            val barcodeInfo = select(Table.RETURN_ALLOW_BARCODE,"COUNT(id) count").exec { parseSingle(object : MapRowParser<Map<String, Any?>> {
                override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> {
                    return columns
                }

            }) }
            mView.findViewById<TextView>(R.id.barcode_count).text = barcodeInfo["count"].toString()

            // Grouping by barcode yields one row per distinct barcode, so the size is the line
            // count: rows A×2, A×3, B×1 give 2.
            val checkBarcodeList = select(Table.SCAN_OUT_ITEM,"barcode").groupBy("barcode").exec { parseList(object : MapRowParser<Map<String, Any?>> {
                override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> {
                    return columns
                }
            }) }
            mView.findViewById<TextView>(R.id.tot_lines).text = checkBarcodeList.size.toString()
            // IFNULL turns the NULL sum of an empty table into 0, so the cast to Long below holds;
            // the rows above give 6.
            val item = select(Table.SCAN_OUT_ITEM,"IFNULL(SUM(qty),0) qty_count").exec { parseSingle(object : MapRowParser<Map<String, Any?>> {
                override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> {
                    return columns
                }
            }) }
            val check_qty = item["qty_count"] as Long
            mView.findViewById<TextView>(R.id.check_qty).text = check_qty.toString()
        }
    }

    fun downloadBarcode(){
        showLoading()
        HttpThread()
            .setRequestMethod(HttpUtil.POST)
            .setUrl("depot/ReturnProductSet/All")
            .setTimeout(600L)
            .setHttpListener(object : HttpListener {
                override fun success(data: Any?) {

                    // Each server map's PRODUCT_ALIAS, FORCODE, PRODUCT_NO and
                    // M_ATTRIBUTESETINSTANCE_ID keys are copied into the table columns below.
                    val dataList = data as List<Map<String,Any>>
                    var updateSuccess:Boolean = true
                    database.use {
                        // The delete and all inserts share one transaction, so the whole barcode
                        // list is replaced as a unit, or not at all when an insert fails.
                        this.transaction {
                            delete(Table.RETURN_ALLOW_BARCODE)
                            for(item in dataList){
                                // SQLite's insert returns the new row id, or -1 when the row is
                                // rejected.
                                val id = insert(
                                    Table.RETURN_ALLOW_BARCODE,
                                    "barcode" to item["PRODUCT_ALIAS"],
                                    "forcode" to item["FORCODE"],
                                    "m_product_id__name" to item["PRODUCT_NO"],
                                    "m_attributesetinstance_id__id" to item["M_ATTRIBUTESETINSTANCE_ID"],
                                    "time" to TimeUtil.getNowTime()
                                )
                                if(id == -1L){
                                    updateSuccess = false
                                    // An inner transaction ended unmarked makes this one roll
                                    // back, so the earlier list stays.
                                    beginTransaction(); endTransaction()
                                    return@transaction
                                }
                            }
                        }
                    }
                    // The loading view closes only after the transaction has ended, whichever way
                    // it went.
                    closeLoading()
                    // On failure the screen is not refreshed, as the table still holds its earlier
                    // list.
                    if(!updateSuccess){
                        showConfirmTip("更新条码信息失败，请重新更新")
                        return
                    }
                    doAsync {
                        uiThread {
                            refreshData()
                        }
                    }
                    showConfirmTip("更新条码信息成功")
                }

                override fun error(code: Double, msg: String) {
                    closeLoading()
                    Log.d("error",msg)
                    showConfirmTip(msg)
                }
            }).start()
    }

    fun uploadItems(){
        var hasItems:Boolean = false
        var qty_count = "0";//总数
        lateinit var items:List<ScanOutItem>;
        database.use {
            // One row per barcode with its summed qty; id and the other plain columns come from
            // one row of each group, as SQLite allows for bare columns beside an aggregate.
            select(Table.SCAN_OUT_ITEM, "id,barcode,m_product_id__name,m_attributesetinstance_id__id,SUM(qty) qty,time").groupBy("barcode").exec {
                // An empty table leaves hasItems false and sets msg. Every path that reaches the
                // check below with hasItems false has set msg.
                if (this.count == 0) {
                    msg = "没有未上传的数据"
                } else {
                    // classParser builds one ScanOutItem per grouped row, and these are the items
                    // uploaded later.
                    items = this.parseList(classParser<ScanOutItem>())
                    hasItems = true;
                }
            }
            // The total is used only when hasItems is true, so the table has rows and the SUM is
            // not NULL.
            select(Table.SCAN_OUT_ITEM,"SUM(qty) qty_count").exec {
                if(count == 0){
                    msg = "没有未上传的数据"
                }
                else {
                    val qtyCount = this.parseSingle(object : MapRowParser<Map<String, Any?>> {
                        override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> {
                            return columns
                        }

                    })
                    // The total becomes text for the confirmation prompt.
                    qty_count = qtyCount["qty_count"].toString()
                }
            }
        }
        if(!hasItems){
            showConfirmTip(msg)
            return
        }
        // Nothing is sent until the user confirms the total shown.
        showConfirmCallback("目前共扫码"+qty_count+"件商品，确定上传数据创建单据吗？"){
            var addList = mutableListOf<Map<String, Any>>()
            var addIdArr: MutableList<Int> =  mutableListOf()
            // Each grouped barcode becomes one entry carrying its summed QTY; its row id goes into
            // addIdArr, which is only written to the log.
            items.forEach {
                val data = mapOf<String,Any>(
                    "BARCODE" to it.barcode,
                    "QTY" to it.qty,
                    "M_PRODUCT_ID__NAME" to it.m_product_id__name,
                    "M_ATTRIBUTESETINSTANCE_ID__ID" to it.m_attributesetinstance_id__id
                )
                addList.add(data)
                addIdArr.add(it.id)
            }
            val addListJson = Class2Json.convert(addList);
            val sessionPreferences: SharedPreferences? =  getSharepre("session")
            var name = ""
            val userStr = sessionPreferences?.getString("user","")
            // The session user is stored as a JSON string; when it is empty, name stays empty, and
            // when the map lacks NAME, toString gives the text null.
            if(userStr != ""){
                val userMap = Class2Json.getMap(userStr!!)
                name = userMap?.get("NAME").toString()
            }

            // Every value is sent as a string, with the item list serialized to JSON under
            // addList.
            var postData = mapOf<String,String>(
                "addList" to addListJson,
                "user_name" to name,
                "store_name" to mStoreName,
                "return_depot" to mSelectReturnDepot
            )
            Log.d("postData",postData.toString())

            showLoading()
            HttpThread()
                .setRequestMethod(HttpUtil.POST)
                .setUrl("depot/ScanOutStore/BatchAdd")
                .setParams(postData)
                .setHttpListener(object : HttpListener {
                    override fun success(data: Any?) {
                        val resultData = data as Map<String, Any>
                        // DOCNO is the number of the created outbound document, shown in the
                        // success tip.
                        val docno = resultData["DOCNO"] as String
                        val ids = addIdArr.joinToString(",")
                        Log.d("docno",docno)
                        Log.d("ids",ids)
                        closeLoading()
                        var deleted = false
                        database.use {
                            // Clears the whole scan table once the server has accepted the batch.
                            delete(Table.SCAN_OUT_ITEM)
                            deleted = true;
                        }
                        if(!deleted){
                            showConfirmTip("更新上传明细失败")
                            return
                        }
                        // Recounts on the UI thread so the summary shows the emptied table.
                        doAsync {
                            uiThread {
                                refreshData()
                            }
                        }
                        showConfirmTip("数据上传成功，已创建出库单："+docno)
                    }

                    override fun error(code: Double, msg: String) {
                        closeLoading()
                        Log.d("error",msg)
                        showConfirmTip(msg)
                    }
                }).start()

        }
    }

    fun createExcel(){
        // Two columns per exported row: the barcode and its summed quantity.
        val titles = arrayOf("条码", "数量");
        var checkItemList:List<ArrayList<String>>? = null;

        database.use {
            // Same per-barcode grouping as the upload, so the export lists the same lines and
            // totals.
            select(Table.SCAN_OUT_ITEM,"id,barcode,SUM(qty) qty").groupBy("barcode").exec {
                if(this.count > 0){
                    // Each row becomes [barcode, qty as text]; with an empty table checkItemList
                    // stays null, which selects the no-data branch.
                    checkItemList = this.parseList(object : MapRowParser<ArrayList<String>> {
                        override fun parseRow(columns: Map<String, Any?>): ArrayList<String> {
                            var barcode = columns["barcode"] as String;
                            var qty = columns["qty"] as Long;
                            return arrayListOf<String>(barcode,qty.toString());
                        }
                    })
                }
            }
        }

        Log.d("checkItemList:",checkItemList.toString())

        if(checkItemList != null){
            Log.d("导出Excel",checkItemList!!.size.toString())
            val dir = "/25boy/excles";
            val path = Environment.getExternalStorageDirectory().absolutePath+dir;
            // Only the base folder is created here; the subfolder in dir is passed on to
            // exportExcel with the full file name.
            val file = File(Environment.getExternalStorageDirectory().absolutePath, "25boy")
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    Log.d("App", "failed to create directory")
                }
            }
            // The text the user enters becomes the file name, e.g. entering out1 gives
            // path/out1.xlsx.
            getInputCallback("生成Excel文件","输入Excel名称","扫码出库记录"){
                val fileName =  "${path}/${it}.xlsx"
                exportExcel(dir, titles, fileName, checkItemList!!)
            }
        }
        else{
            showConfirmTip("无导出数据")
        }
    }
}
