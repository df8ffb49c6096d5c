/*
 * Shows one inventory-count order, passed in as a map of string fields, with totals worked out
 * from the local database, and lets the user upload, export or delete the scanned counts.
 * onCreateView reads the order from the arguments and sets mDocno. It then calls setViewData,
 * which fills the text views and wires four buttons; refreshData runs again on every onResume.
 * Every database query and delete here filters on mDocno, so onCreateView must run first. An
 * upload sends only rows not yet uploaded and, on success, marks them uploaded up to the highest
 * id sent.
 */
package com.velnevo.wms.ui.store.out

import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import com.example.store_helper.utils.HttpUtil
import com.velnevo.wms.R
import com.velnevo.wms.ui.base.BaseFragment
import com.velnevo.wms.ui.base.Table
import com.velnevo.wms.ui.store.inventory.IvBaseFragment
import com.velnevo.wms.ui.store.inventory.model.InventoryCheckItem
import com.velnevo.wms.utils.Class2Json
import java.io.File
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.find
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.transaction
import org.jetbrains.anko.db.update

class InventoryOrderFragment : IvBaseFragment {
    lateinit var mView: View
    lateinit var msg : String
    lateinit var mDocno: String
    var code: Int = 0
    /**
     * Values are read back with as String casts, so each displayed key must hold a String; ID is
     * only read through toString.
     */
    lateinit var mOrder: Map< String,Any>

    constructor() : super()
    /**
     * The order also goes into the arguments, from which onCreateView reads it, so a fragment the
     * system recreates with the no-argument constructor still has it.
     */
    constructor( order:Map<String,Any> ) : this() {
        mOrder = order
        // Copying into a HashMap gives bundleOf a Serializable value, which onCreateView casts
        // back to a Map.
        arguments = bundleOf("order" to HashMap(order))
    }
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // requireArguments throws if the fragment was built with the no-argument constructor and
        // given no arguments.
        mOrder = requireArguments().getSerializable("order") as Map<String, Any>
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_inventory_order, container, false)
        //单号
        mDocno = mOrder["DOCNO"] as String

        setViewData()

        return mView
    }

    override fun onResume() {
        super.onResume()

        refreshData()
    }


    //设置视图数据
    fun setViewData() {
        mOrder?.run {

            // Any of these keys that is missing or not a String makes its cast throw, so the order
            // map must carry all of them.
            mView.find<TextView>(R.id.docno).setText(mOrder["DOCNO"] as String)
            mView.find<TextView>(R.id.store_name).setText(mOrder["STORE_NAME"] as String)
            mView.find<TextView>(R.id.bill_date).setText(mOrder["BILLDATE"] as String)
            mView.find<TextView>(R.id.tot_lines).setText(mOrder["TOT_LINES"] as String)
            mView.find<TextView>(R.id.tot_qty_book).setText(mOrder["TOT_QTYBOOK"] as String)
            mView.find<TextView>(R.id.tot_qty_count).setText(mOrder["TOT_QTYCOUNT"] as String)
            mView.find<TextView>(R.id.tot_qty_diff).setText(mOrder["TOT_QTYDIFF"] as String)
            mView.find<TextView>(R.id.doctype_name).setText(mOrder["DOCTYPE_NAME"] as String)
            mView.find<TextView>(R.id.status_desc).setText(mOrder["STATUS_DESC"] as String)

            // DESCRIPTION is optional; without it the description view keeps its layout text.
            mOrder["DESCRIPTION"]?.run {
                mView.find<TextView>(R.id.description).setText(mOrder["DESCRIPTION"] as String)
            }

            refreshData()

        }

        mView.findViewById<Button>(R.id.upload_btn).setOnClickListener {
            uploadInventoryItems()
        }

        mView.findViewById<Button>(R.id.update_btn).setOnClickListener {
            sendBroadcast("refresh_inventory_order", null)
        }
        mView.findViewById<Button>(R.id.create_excel_btn).setOnClickListener {
            createExcel()
        }
        mView.findViewById<Button>(R.id.over_btn).setOnClickListener {
            // removeInventoryData runs only after the user confirms this dialog.
            showConfirmCallback("确定结束盘点吗？结束盘点会清空当前盘点单的相关数据！") {
                removeInventoryData()
            }
        }
    }

    fun removeInventoryData(){
        database.use {
            // The three deletes share one transaction, so check items, items and the order row for
            // this docno are removed together.
            transaction {
                delete(Table.INVENTORY_CHECK_ITEM,"docno = {docno}","docno" to mDocno)
                delete(Table.INVENTORY_ITEM,"docno = {docno}","docno" to mDocno)
                delete(Table.INVENTORY_ORDER,"docno = {docno}","docno" to mDocno)
            }
        }
    }

    fun createExcel() {
        // 标题
        val titles = arrayOf("货架","条码","数量")

        var checkItemList:List<ArrayList<String>>? = null
        database.use {
            // Scans are summed per shelf and long barcode; two scans of one barcode on one shelf
            // with qty 1 and 2 become one row with qty 3, read back as a Long.
            select(Table.INVENTORY_CHECK_ITEM,"id,docno,shelf_no,barcode,barcode_long,serialno,m_product_id__name,m_attributesetinstance_id__id,SUM(qty) qty,is_upload,time")
                    .whereArgs("docno = {docno}", "docno" to mDocno)
                    .groupBy("shelf_no,barcode_long")
                    .exec{
                        if(this.count>0){
                            checkItemList = parseList(object :MapRowParser<ArrayList<String>>{
                                override fun parseRow(columns: Map<String, Any?>): ArrayList<String> {
                                    return arrayListOf(
                                            columns["shelf_no"] as String,
                                            columns["barcode_long"] as String,
                                            (columns["qty"] as Long).toString())
                                }
                            })
                        }
                    }
        }
        Log.d("checkItemList:", checkItemList.toString())
        // checkItemList stays null when the query returned no rows, which leads to the no-data tip
        // below.
        checkItemList?.let {
            Log.d("导出Excel", it.size.toString())
            var exportPath = "/acmestore/excles"
            var path = Environment.getExternalStorageDirectory().absolutePath + exportPath
            var dir =
                    File(Environment.getExternalStorageDirectory().absolutePath, "acmestore")
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    Log.d("App", "failed to create directory")
                }
            }
            // The user is asked for a file name with the docno as the default, so accepting it
            // gives the file path plus "/" plus the docno plus ".xlsx".
            getInputCallback("生成Excel文件","输入Excel名称",mDocno){
                var filePath = path +"/"+it+".xlsx"
                exportExcel(exportPath,titles,filePath,checkItemList!!)
            }

        }?: kotlin.run {
                showConfirmTip("无导出数据")

        }

    }

    override fun refreshData() {
        database.use {
            //更新盘点总数量
            select(Table.INVENTORY_ITEM,"SUM(qty_count) tot_qty_count")
                    .whereArgs("docno = {docno}","docno" to mDocno)
                    .parseSingle(object :MapRowParser<Map<String,Any?>>{
                        override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> {
                            return columns
                        }
                    }).run {
                        // SUM over no rows gives null, and null.toString() is "null", so the null
                        // test is what catches an order with no items; both cases show 0.
                        if(this["tot_qty_count"].toString() == "0" || this["tot_qty_count"]==null) {
                            mView.find<TextView>(R.id.tot_qty_count).setText("0")
                        }else if( this["tot_qty_count"] as Long>0){
                            mView.find<TextView>(R.id.tot_qty_count).setText((this["tot_qty_count"] as Long).toString())
                        }
                    }
            // An aggregate without GROUP BY returns one row, so the first branch normally runs,
            // and IFNULL makes it show 0 rather than null when nothing is waiting to upload.
            select(Table.INVENTORY_CHECK_ITEM,"IFNULL(SUM(qty),0) qty")
                    .whereArgs("docno = {docno} AND is_upload = 0","docno" to mDocno)
                    .exec{
                        if(this.count>0){
                            this.parseSingle(object :MapRowParser<Map<String,Any?>>{
                                override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> {
                                    return columns
                                }
                            }).run {
                                mView.find<TextView>(R.id.tot_not_upload_count).setText(this["qty"].toString())
                            }
                        }else{
                            mView.find<TextView>(R.id.tot_not_upload_count).setText("0")
                        }
                    }
        }
    }


    /**
     * 上传未上传的盘点数据
     */
    fun uploadInventoryItems(){
        // Stays null when there are no unsent rows, which stops the upload below.
        var itemList:List<InventoryCheckItem>? = null
        Log.d("submitOrder:", "保存盘点单")
        database.use {
            // Only rows not yet uploaded are sent, summed per shelf and barcode like the export; id
            // is the group's highest row id.
            select(Table.INVENTORY_CHECK_ITEM,"MAX(id) id,docno,shelf_no,barcode,barcode_long,serialno,m_product_id__name,m_attributesetinstance_id__id,SUM(qty) qty,is_upload,image_url,time")
                    .whereArgs("docno = {docno} AND is_upload = 0","docno" to mDocno)
                    .groupBy("shelf_no,barcode_long")
            .exec{
                if(this.count>0){
                    // classParser builds each InventoryCheckItem from the selected columns in
                    // order, so the column list above has to match its constructor.
                    itemList =  this.parseList(classParser<InventoryCheckItem>())
                }
            }
        }
        if(itemList==null){
            showConfirmTip("没有未上传的盘点数据")
            return
        }
        Log.d("itemList:", itemList.toString())
        var addList = ArrayList<Map<String,Any>>()
        itemList?.forEach {
            // Each shelf and barcode group becomes one map holding its summed quantity; the
            // barcode itself is not sent.
            addList.add(mapOf("SHELFNO" to it.shelf_no, "QTY" to  it.qty, "M_PRODUCT_ID__NAME" to  it.m_product_id__name, "M_ATTRIBUTESETINSTANCE_ID__ID" to  it.m_attributesetinstance_id__id))
        }
        var list_json = Class2Json.convert(addList)
        // The item list goes as a JSON string next to the order's ID, converted to text.
        var postData = mapOf("m_inventory_id" to mOrder["ID"].toString(),"addList" to list_json)
        Log.d("addList", addList.toString())

        // The loading indicator is closed in both the success and the error callback.
        showLoading()
        HttpThread()
                .setRequestMethod(HttpUtil.POST)
                .setUrl("depot/MInventoryShelfItem/BatchAdd")
                .setParams(postData)
                .setHttpListener(object : BaseFragment.HttpListener {
                    override fun success(data: Any?) {
                        closeLoading()
                        var editState = false
                        //更新上传标识
                        database.use {
                            // Marks this docno's check rows up to the highest id sent, so rows
                            // scanned while the request ran stay not uploaded. Zero changed rows
                            // counts as failure and skips the refresh.
                            if(update(Table.INVENTORY_CHECK_ITEM,"is_upload" to 1).whereArgs("docno = {docno} AND id <= {id}","docno" to mDocno,"id" to itemList!!.maxOf { it.id }).exec()==0){
                                editState = false
                            }else{
                                editState = true
                            }
                        }
                        // When no row was marked, this returns early, so neither the refresh nor
                        // the success tip happens.
                        if(!editState){
                            showConfirmTip("更新盘点项上传标记失败")
                            return
                        }
                        //刷新
                        doAsync {
                            uiThread {
                                refreshData()
                            }
                        }
                        // This tip is shown straight away; the refresh posted above follows it.
                        showConfirmTip("数据上传成功")
                    }

                    // No rows are marked on failure, so they stay unsent and the next upload sends
                    // them again.
                    override fun error(code: Double, msg: String) {
                        closeLoading()
                        showConfirmTip(msg)
                    }
                })
                .start()
    }
}
