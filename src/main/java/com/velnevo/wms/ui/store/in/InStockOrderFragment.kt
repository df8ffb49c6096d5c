/*
 * Shows one inbound order and lets the user act on the scanned quantities kept in the local
 * database for its document number. onCreateView reads the order map back from the arguments,
 * fills the header views, and wires four buttons. The buttons send a refresh broadcast, upload
 * unsent scan records grouped by barcode, export a barcode and quantity sheet to Excel, or submit
 * the final quantities. refreshData recomputes the two totals on screen. The state shared across
 * methods is mOrder, mDocno, and the msg/code pair that submitOrderCheck fills and
 * submitOrderProcess reads right after.
 */
package com.velnevo.wms.ui.store.`in`

import android.content.Intent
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
import com.google.android.material.textfield.TextInputEditText
import com.velnevo.wms.MainActivity
import com.velnevo.wms.R
import com.velnevo.wms.ui.base.Table
import com.velnevo.wms.ui.store.`in`.model.InCheckItem
import com.velnevo.wms.ui.store.`in`.model.InItem
import com.velnevo.wms.utils.Class2Json

import java.io.File

import org.jetbrains.anko.alert
import org.jetbrains.anko.customView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.transaction
import org.jetbrains.anko.db.update
import org.jetbrains.anko.design.textInputEditText

/**
 * Screen for one inbound order. The order map must be passed through the secondary constructor,
 * which also keeps it in the arguments, so onCreateView reads it back after the system recreates
 * the fragment.
 */
class InStockOrderFragment() : InBaseFragment() {
    /**
     * Order row keyed by upper-case column names. It is reassigned from the arguments in
     * onCreateView, so the bundle copy is the one the screen actually uses.
     */
    lateinit var mOrder: Map<String, Any?>
    lateinit var mView: View
    /**
     * msg and code are outputs that submitOrderCheck and uploadItems write and their callers read
     * right after. Code 1 means the order is no longer open, and code 2 means some lines have
     * differences.
     */
    lateinit var msg: String
    var code: Int = 0
    /**
     * Document number that filters every local select, update and delete in this class.
     */
    lateinit var mDocno: String

    constructor(order: Map<String, Any?>) : this() {
        mOrder = order
        // The map is copied into a HashMap because bundleOf stores it as a Serializable, and the
        // Map interface alone does not guarantee that.
        arguments = bundleOf("order" to HashMap(order))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // This is an unchecked cast back to the map put in by the secondary constructor.
        mOrder = requireArguments().getSerializable("order") as Map<String, Any?>
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_in_order, container, false)
        // mDocno must be set before setViewData, because setViewData calls refreshData, which
        // filters by it.
        mDocno = mOrder["DOCNO"] as String
        setViewData()
        return mView
    }

    override fun onResume() {
        super.onResume()
        refreshData()
    }

    fun setViewData() {
        // Each value is cast with as String, so a missing or non-String value for any of these
        // keys throws here. Only DESCRIPTION is null-checked.
        mView.findViewById<TextView>(R.id.docno).text = mOrder["DOCNO"] as String
        mView.findViewById<TextView>(R.id.out_store).text = mOrder["OUT_STORE"] as String
        mView.findViewById<TextView>(R.id.in_store).text = mOrder["IN_STORE"] as String
        mView.findViewById<TextView>(R.id.bill_date).text = mOrder["BILLDATE"] as String
        mView.findViewById<TextView>(R.id.tot_lines).text = mOrder["TOT_LINES"] as String
        mView.findViewById<TextView>(R.id.tot_qty).text = mOrder["TOT_QTYOUT"] as String
        mView.findViewById<TextView>(R.id.bill_type).text = mOrder["BILLTYPE_NAME"] as String
        mView.findViewById<TextView>(R.id.status_desc).text = mOrder["STATUS_DESC"] as String
        if (mOrder["DESCRIPTION"] != null) {
            mView.findViewById<TextView>(R.id.description).text = mOrder["DESCRIPTION"] as String
        }

        refreshData()
        // The update button reloads nothing locally. It only sends a "refresh_min_order" broadcast
        // with no payload.
        mView.findViewById<Button>(R.id.update_btn).setOnClickListener {sendBroadcast("refresh_min_order", null)}
        mView.findViewById<Button>(R.id.upload_btn).setOnClickListener {uploadItems()}
        mView.findViewById<Button>(R.id.create_excel_btn).setOnClickListener {createExcel()}
        mView.findViewById<Button>(R.id.submit_btn).setOnClickListener {submitOrderProcess()}
    }

    /**
     * Runs two aggregate queries for this document. IFNULL turns the NULL that SUM gives over zero
     * rows into 0, so the cast to Long succeeds. For example, qty_in rows of 3 and 5 show 8, and
     * no rows show 0. The first total covers all order items, and the second covers only scan
     * records still marked is_upload = 0.
     */
    override fun refreshData() {
        database.use {
            // 读取商品数据
            var qtyInCount = this.select(Table.IN_ITEM, "IFNULL(SUM(qty_in),0) qty_in_count").whereArgs("docno = {docno}", "docno" to mDocno).exec {
                // The parser returns the column map unchanged, so the aliased qty_in_count column
                // can be read by name.
                val rowParser = object : MapRowParser<Map<String, Any?>> {
                    override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> {
                        return columns
                    }
                }

                this.parseSingle(rowParser)
            }["qty_in_count"] as Long
            mView.findViewById<TextView>(R.id.check_qty).text = qtyInCount.toString()
            // 查询有更改但未提交的本地数据
           var notUploadCount = this.select(Table.IN_CHECK_ITEM, "IFNULL(SUM(qty_in),0) qty_in_count").whereArgs("docno = {docno} AND is_upload = 0", "docno" to mDocno).exec {
                val rowParser = object : MapRowParser<Map<String, Any?>> {
                    override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> {
                        return columns
                    }
                }

                this.parseSingle(rowParser)
            }["qty_in_count"] as Long
            mView.findViewById<TextView>(R.id.not_upload_count).text = notUploadCount.toString()
        }
    }

    /**
     * Returns true only when STATUS is "1" and no item of this document has qty different from
     * qty_in. For example, STATUS "1" with 3 mismatched lines sets code 2 and a message containing
     * 3, then returns false.
     */
    fun submitOrderCheck():Boolean {
        var res = false
        if (mOrder["STATUS"] as String != "1") {
            msg = "单据已提交，不能重复提交！"
            code = 1
            return res
        }
        database.use {
            // 检测是否有差异
            val list = select(Table.IN_ITEM, "*").whereArgs("docno = {docno} AND qty <> qty_in",
                        "docno" to mDocno).exec{
                parseList(classParser<InItem>())
            }
            if (list.size > 0) {
                msg = "${list.size}个商品有差异，是否继续提交？继续提交请输入差异原因"
                code = 2
                // This leaves only the use lambda, so res stays false.
                return@use
            }
            res = true
        }
        return res
    }

    /**
     * On code 1 it shows a plain tip. On code 2 it asks for confirmation first, then opens a
     * dialog for a difference reason and submits with the typed text. An empty field still sends
     * an empty string rather than null.
     */
    fun submitOrderProcess() {
        if (!submitOrderCheck()) {
            if (code == 1) showConfirmTip(msg)
            else if (code == 2) {
                showConfirmCallback(msg) {
                    doAsync {
                        uiThread {
                            // If the fragment has no activity, no dialog is shown and nothing is
                            // submitted.
                            activity?.alert {
                                customView {
                                    message = msg
                                    val input: TextInputEditText = textInputEditText()
                                    input.hint = "请输差异原因"
                                    positiveButton(android.R.string.yes) {
                                        val result = input.text.toString()
                                        Log.d("n", "submitOrder")
                                        submitOrder(result)
                                    }
                                    negativeButton(android.R.string.no) {}
                                }
                            }?.show()
                        }
                    }
                }
            }
        } else {
            Log.d("s", "submitOrder")
            submitOrder(null)
        }
    }

    /**
     * Sends every item of this document as ID and QTYIN pairs, JSON-encoded by Class2Json, with
     * IS_SUBMIT "1" and the order ID as text.
     */
    fun submitOrder(diffReason:String?) {
        lateinit var itemList: List<InItem>
        database.use {
            // 查询提交的项目
            itemList = select(Table.IN_ITEM, "*").whereArgs("docno = {docno}",
                        "docno" to mDocno).exec{
                parseList(classParser<InItem>())
            }
        }

        var list = mutableListOf<MutableMap<String, Any?>>()
        for (item in itemList) {
            val row = mutableMapOf<String,Any?>()
            row["ID"] = item.item_id
            row["QTYIN"] = item.qty_in
            list.add(row)
        }

        val json_itemList = Class2Json.convert(list)

        var postData:MutableMap<String, Any?> = mutableMapOf("M_IN_ID" to mOrder["ID"].toString(),
                                    "M_INITEMS" to json_itemList,
                                    "IS_SUBMIT" to "1"
                                    )
        // DIFF_REASON is sent only on the confirmed-difference path, because the clean path passes
        // null.
        if (diffReason != null) {
            postData["DIFF_REASON"] = diffReason
        }
        showLoading()
        HttpThread().setRequestMethod(HttpUtil.POST)
            .setUrl("depot/Min/ModifyQtyInByOrder")
            .setParams(postData)
            .setHttpListener(object : HttpListener {
                // On success it clears this document's local items and scan records in one
                // transaction, then confirms and starts MainActivity.
                override fun success(data: Any?) {
                    closeLoading()
                    var res = false
                    database.use {
                        this.transaction {
                            // A delete count of 0 means no rows matched. Returning from the
                            // transaction block then skips clearing the scan records.
                            if (delete(Table.IN_ITEM, "docno = {docno}", "docno" to mDocno) == 0) {
                                showConfirmTip("清除入库商品项失败")
                                return@transaction
                            }
                            if (delete(Table.IN_CHECK_ITEM, "docno = {docno}", "docno" to mDocno) == 0) {
                                showConfirmTip("清除入库记录失败")
                            }
                        }
                        res = true
                    }
                    if (res) {
                        showConfirmCallback("单据提交成功") {
                            val intent = Intent(activity, MainActivity::class.java)
                            startActivity(intent)
                        }
                    }
                }

                // The local rows are left untouched on error, so the same submit can be retried.
                override fun error(code: Double, msg: String) {
                    closeLoading()
                    showConfirmTip(msg)
                }
            })
            .start()
    }

    /**
     * Collects scan records not yet uploaded, one row per barcode, with qty_in summed. For
     * example, rows with id 4 qty 1 and id 7 qty 2 for one barcode become id 7 qty_in 3. Only the
     * quantity, product name and attribute-set id go to the server.
     */
    fun uploadItems() {
        // 获取数据
        var flag = false
        var itemList:List<InCheckItem>? = null

        database.use {
            // id is the group's highest row id.
            select(Table.IN_CHECK_ITEM, "MAX(id) id,docno,barcode,m_product_id__name,m_attributesetinstance_id__id,SUM(qty_in) qty_in,image_url,is_upload,time")
                .whereArgs("docno = {docno} AND is_upload = 0", "docno" to mDocno)
                .groupBy("docno,barcode").exec {
                    // count is the cursor's row count. With no rows, msg is set and flag stays
                    // false, so the method shows msg and returns.
                    if (count == 0) {
                        msg = "没有未上传的数据"
                        return@exec
                    }
                    itemList = this.parseList(classParser<InCheckItem>())
                    // flag is set only after itemList is assigned, so the later !! is reached only
                    // with a list.
                    flag = true
                }
        }

        if (!flag) {
            showConfirmTip(msg)
            return
        }

        val list = mutableListOf<MutableMap<String, Any?>>()
        for (item in itemList!!) {
            val row = mutableMapOf<String,Any?>()
            row["QTYIN"] = item.qty_in
            row["M_PRODUCT_ID__NAME"] = item.m_product_id__name
            row["M_ATTRIBUTESETINSTANCE_ID__ID"] = item.m_attributesetinstance_id__id
            list.add(row)
        }

        val json_addList = Class2Json.convert(list)
        val postData:MutableMap<String, Any?> = mutableMapOf("id" to mOrder["ID"].toString(),
                                                            "addList" to json_addList
                                                            )
        Log.d("postData", postData.toString())
        showLoading()
        HttpThread().setRequestMethod(HttpUtil.POST)
            .setUrl("depot/MinItem/BatchAdd")
            .setParams(postData)
            .setHttpListener(object : HttpListener {
                override fun success(data: Any?) {
                    closeLoading()
                    var editUploadFlag = false
                    database.use {
                        // Marks this docno's check records up to the highest id sent, so records
                        // scanned while the request ran stay not uploaded. An update count of 0
                        // is reported as a failure to set the flag.
                        if(update(Table.IN_CHECK_ITEM, "is_upload" to 1)
                                .whereArgs("docno = {docno} AND id <= {id}", "docno" to mDocno, "id" to itemList!!.maxOf { it.id })
                                .exec() == 0) {
                            return@use
                        }
                        else {
                            editUploadFlag = true
                        }
                    }
                    // After the flags are set, the totals on screen are recomputed, so the
                    // not-uploaded count drops.
                    if (editUploadFlag) {
                        doAsync {
                            uiThread {
                                refreshData()
                            }
                        }
                        showConfirmTip("数据上传成功")
                    } else {
                        showConfirmTip("更新进货项上传标记失败")
                    }
                }

                override fun error(code: Double, msg: String) {
                    closeLoading()
                    Log.d("error", msg)
                    showConfirmTip(msg)
                }
            })
            .start()
    }

    /**
     * Builds one row per barcode for this document from all scan records, uploaded or not, as the
     * barcode and its summed quantity in text. The rows go under the two header columns in
     * columns.
     */
    fun createExcel() {
        val columns = arrayOf("条码","数量")
        var checkItemList:List<ArrayList<String>>? = null
        database.use {
            select(Table.IN_CHECK_ITEM, "id,docno,barcode,m_product_id__name,m_attributesetinstance_id__id,SUM(qty_in) qty_in,is_upload,time")
                .whereArgs("docno = {docno}", "docno" to mDocno)
                .groupBy("docno,barcode").exec {
                    if (count > 0) {
                        checkItemList = this.parseList(object : MapRowParser<ArrayList<String>> {
                            override fun parseRow(columns: Map<String, Any?>): ArrayList<String> {
                                val row = ArrayList<String>()
                                row.add(columns["barcode"] as String)
                                // SUM over the integer column is read back as Long, then turned
                                // into text for the sheet.
                                row.add((columns["qty_in"] as Long).toString())
                                return row
                            }
                        })
                    }
                }
        }
        Log.d("checkItemList:", checkItemList.toString())
        // checkItemList stays null when the query returned no rows, which leads to the no-data
        // tip.
        if (checkItemList != null) {
            Log.d("导出Excel", checkItemList!!.size.toString())
            val relativePath = "/northwind/excles"
            val path = "${Environment.getExternalStorageDirectory().absolutePath}${relativePath}"
            val dir = File(Environment.getExternalStorageDirectory().absolutePath, "northwind")
            // If the directory cannot be created, the failure is only logged and the export still
            // goes ahead.
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    Log.d("App", "failed to create directory")
                }
            }
            // The user names the file, with mDocno offered as the default, and .xlsx is appended.
            // exportExcel then receives the relative folder, the headers, the full path and the
            // rows.
            getInputCallback("生成Excel文件", "输入Excel名称", mDocno) { content ->
                val excelFile = "${path}/${content}.xlsx"
                exportExcel(relativePath, columns, excelFile, checkItemList!!)
            }
        } else {
            showConfirmTip("无导出数据")
        }
    }
}
