/*
 * Shows one outbound order's header fields, the scanned and not-yet-uploaded quantities read from
 * the local database, and lets the user upload the scans or export them to an Excel file. The
 * order map arrives through the arguments Bundle, and its DOCNO scopes every query on the OUT_ITEM
 * and OUT_CHECK_ITEM tables. Uploading runs submitOrderProcess, then submitOrderCheck, then
 * submitOrder. submitOrderCheck reports its verdict through the shared code and msg fields. A
 * successful response marks the sent check rows as uploaded, and the counters are refreshed.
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
import com.velnevo.wms.ui.store.out.model.CheckItem
import com.velnevo.wms.ui.store.out.model.OutItem
import com.velnevo.wms.utils.Class2Json
import java.io.File
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

class OutOrderFragment() : OutBaseFragment() {
    /**
     * Set by the secondary constructor and set again from the arguments in onCreateView, which is
     * the copy the rest of the fragment uses.
     */
    lateinit var mOrder: Map<String, Any>
    lateinit var mView: View
    lateinit var mDocno: String
    /**
     * Written only by submitOrderCheck: 1 means the order's STATUS is not "1", 2 means some items
     * differ. submitOrderProcess reads it only after the check returns false.
     */
    var code: Int = 0
    /**
     * Message matching code, shown by submitOrderProcess; it is never set when the check passes.
     */
    lateinit var msg: String


    /**
     * The order also goes into the arguments, from which onCreateView reads it, so a fragment the
     * system recreates with the no-arg constructor still has it.
     */
    constructor(order: Map<String, Any>) : this() {
        mOrder = order
        arguments = bundleOf("order" to HashMap(order))
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        mOrder = requireArguments().getSerializable("order") as Map<String, Any>
        noOrderScanType = BaseFragment.NO_ORDER_IN_SCAN_NO
        mView = inflater.inflate(R.layout.fragment_out_order, container, false)
        // Every select and update below filters on this docno.
        mDocno = mOrder["DOCNO"] as String
        setViewData()
        return mView
    }

    override fun onResume() {
        super.onResume()
        refreshData()
    }

    fun setViewData() {
        mView.findViewById<TextView>(R.id.docno).text = mOrder["DOCNO"] as String
        mView.findViewById<TextView>(R.id.out_store).text = mOrder["OUT_STORE"] as String
        mView.findViewById<TextView>(R.id.in_store).text = mOrder["IN_STORE"] as String
        mView.findViewById<TextView>(R.id.bill_date).text = mOrder["BILLDATE"] as String
        mView.findViewById<TextView>(R.id.tot_lines).text = mOrder["TOT_LINES"] as String
        mView.findViewById<TextView>(R.id.tot_qty).text = mOrder["TOT_QTY"] as String
        mView.findViewById<TextView>(R.id.bill_type).text = mOrder["BILLTYPE_NAME"] as String
        mView.findViewById<TextView>(R.id.status_desc).text = mOrder["STATUS_DESC"] as String
        if (mOrder["DESCRIPTION"] != null) mView.findViewById<TextView>(R.id.description).text =
                mOrder["DESCRIPTION"] as String
        // refreshData also runs from onResume, so the counters are read twice when the fragment
        // first appears.
        refreshData()
        mView.findViewById<Button>(R.id.submit_btn).setOnClickListener {
            showConfirmCallback("确认上传吗？") {
                submitOrderProcess()
            }
        }
        mView.findViewById<Button>(R.id.create_excel_btn).setOnClickListener {
            createExcel()
        }
    }

    /**
     * Each query wraps SUM in IFNULL(...,0), so a docno with no rows still returns one row with 0,
     * and the Long casts hold; for example, no scans show "0" in both counters.
     */
    override fun refreshData() {
        database.use {
            var outItemMap: MutableMap<String, Any>
            var qtyCount: Long
            // check_qty shows the total qty_out over all of the order's OUT_ITEM rows.
            outItemMap = select(Table.OUT_ITEM, "IFNULL(SUM(qty_out),0) qty_out_count")
                    .whereArgs("docno = {docno}", "docno" to mDocno).parseSingle(object : MapRowParser<MutableMap<String, Any>> {
                        override fun parseRow(columns: Map<String, Any?>): MutableMap<String, Any> {
                            return columns as MutableMap<String, Any>
                        }
                    })
            qtyCount = outItemMap.get("qty_out_count") as Long
            mView.findViewById<TextView>(R.id.check_qty).text = qtyCount.toString()
            // not_upload_count shows only check rows whose is_upload is still 0, so it drops to 0
            // after a successful upload marks them.
            outItemMap = select(Table.OUT_CHECK_ITEM, "IFNULL(SUM(qty_out),0) qty_out")
                    .whereArgs("docno = {docno} AND is_upload = 0", "docno" to mDocno).parseSingle(object : MapRowParser<MutableMap<String, Any>> {
                        override fun parseRow(columns: Map<String, Any?>): MutableMap<String, Any> {
                            return columns as MutableMap<String, Any>
                        }
                    })
            qtyCount = outItemMap.get("qty_out") as Long
            mView.findViewById<TextView>(R.id.not_upload_count).text = qtyCount.toString()
        }
    }

    fun submitOrderCheck(): Boolean {
        // STATUS "1" is the only value that allows a submit; any other value stops with code 1
        // before the database is read.
        if (mOrder["STATUS"] as String != "1") {
            msg = "单据已提交，不能重复提交！";
            code = 1
            return false;
        }
        var res = true
        database.use {
            // Items whose expected qty differs from qty_out count as differences; with three such
            // rows the message carries 3 and code becomes 2.
            select(Table.OUT_ITEM, "*")
                    .whereArgs("docno = {docno} AND qty <> qty_out", "docno" to mDocno)
                    .parseList(classParser<OutItem>()).run {
                        if (this.size > 0) {
                            msg = "${this.size}个商品有差异，是否继续提交"
                            code = 2
                            res = false
                        }
                    }
        }
        return res
    }

    /**
     * With code 2 the user may confirm and submit anyway; code 1 only shows the tip and never
     * submits.
     */
    fun submitOrderProcess() {
        if (!submitOrderCheck()) {
            when (code) {
                1 -> showConfirmTip(msg)
                2 -> showConfirmCallback(msg) {
                    Log.d("n", "submitOrder")
                    submitOrder()
                }
            }
        } else {
            Log.d("s", "submitOrder")
            submitOrder()
        }
    }

    fun submitOrder() {
        lateinit var itemList: List<CheckItem>
        database.use {
            // Summing per box_num, docno and barcode sends one line per box and barcode, however
            // many scans made it up; id is the group's highest row id.
            itemList = select(Table.OUT_CHECK_ITEM, "MAX(id) id,docno,box_num,barcode,m_product_id__name,m_attributesetinstance_id__id,image_url,SUM(qty_out) qty_out,is_upload,time")
                    .whereArgs("docno = {docno} AND is_upload = 0", "docno" to mDocno)
                    .groupBy("box_num,docno,barcode")
                    .parseList(classParser<CheckItem>())
        }
        // Only box number, quantity, product name and attribute-set id are sent per line; barcode,
        // image_url and time stay local.
        val checkList = itemList.map {
            mapOf(
                    "BOX_NUM" to it.box_num,
                    "QTYOUT" to it.qty_out,
                    "M_PRODUCT_ID__NAME" to it.m_product_id__name,
                    "M_ATTRIBUTESETINSTANCE_ID__ID" to it.m_attributesetinstance_id__id
            )
        }
        val arr = Class2Json.convert(checkList)

        // This check comes after the rows are read and converted, so a missing ID discards that
        // work and sends nothing.
        if (mOrder["ID"] == null) {
            showConfirmTip("单据信息缺失参数ID")
            return
        }
        val postData = mutableMapOf(
                "M_OUT_ID" to mOrder["ID"].toString(),
                "M_OUTITEMS" to arr,
                "IS_SUBMIT" to "1"
        )
        // USER_NAME is added only when a stored user string exists; if the parsed map lacks NAME,
        // toString on null yields the text "null".
        getSharepre("session")?.getString("user", "").run {
            if (this != "") {
                Class2Json.getMap(this).run {
                    postData["USER_NAME"] = this?.get("NAME").toString()
                }
            }
        }
        Log.d("postData", "${postData}")
        showLoading()
        // The listener runs after the request finishes, so closeLoading must be called in both
        // success and error.
        HttpThread().setRequestMethod(HttpUtil.POST)
                .setUrl("depot/Mout/ModifyQtyoutByOrder")
                .setParams(postData)
                .setHttpListener(object : BaseFragment.HttpListener {
                    override fun success(data: Any?) {
                        closeLoading()
                        var res = false
                        database.use {
                            // Marks the docno's check rows up to the highest id read above, so
                            // rows scanned while the request ran stay not uploaded.
                            update(Table.OUT_CHECK_ITEM, "is_upload" to 1)
                                    .whereArgs("docno = {docno} AND id <= {id}", "docno" to mDocno,
                                            "id" to (itemList.maxOfOrNull { it.id } ?: 0))
                                    .exec().run {
                                        // exec returns the number of rows changed, so the success
                                        // dialog appears only when at least one row was marked.
                                        if (this > 0) res = true
                                    }
                        }
                        // refreshData touches views, so it is sent back onto the UI thread through
                        // uiThread.
                        doAsync {
                            uiThread {
                                refreshData()
                            }
                        }
                        if (res) showConfirmCallback("数据上传成功"){}
                    }

                    // The parameter code shadows the field code; only the server's msg is shown.
                    override fun error(code: Double, msg: String) {
                        closeLoading()
                        showConfirmTip(msg)
                    }
                }).start()
    }

    /**
     * Exports every check row of the docno, uploaded or not, summed per box and barcode, into
     * three columns.
     */
    fun createExcel() {
        val titles: Array<String> = arrayOf("箱号", "条码", "数量")
        // Stays null when the query returns no rows, which leads to the no-data tip instead of an
        // export.
        var checkItemList: List<ArrayList<String>>? = null
        database.use {
            select(Table.OUT_CHECK_ITEM, "box_num,barcode,SUM(qty_out) qty_out")
                    .whereArgs("docno = {docno}", "docno" to mDocno)
                    .groupBy("box_num,docno,barcode")
                    .exec {
                        // Only a non-empty cursor is parsed, so an empty result never produces an
                        // empty list.
                        if (this.count > 0) {
                            checkItemList = this.parseList(object : MapRowParser<ArrayList<String>> {
                                override fun parseRow(columns: Map<String, Any?>): ArrayList<String> {
                                    // Each row becomes box number, barcode and the summed quantity
                                    // as text; the quantity is read as Long and converted, so 5
                                    // becomes "5".
                                    return arrayListOf(
                                            columns["box_num"] as String,
                                            columns["barcode"] as String,
                                            (columns["qty_out"] as Long).toString()
                                    )
                                }
                            })
                        }
                    }
        }
        Log.d("checkItemList:", "${checkItemList}")
        if (checkItemList != null) {
            Log.d("导出Excel", "${checkItemList!!.size}")
            // path is the absolute external-storage path plus this child directory; childDir
            // itself is also handed to exportExcel.
            val childDir = "/25boy/excles"
            val path = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + childDir
            // Only the parent directory under external storage is created here; a failure is
            // logged and the flow continues.
            val dir = File(Environment.getExternalStorageDirectory().getAbsolutePath(), "25boy")
            if (!dir.exists() && !dir.mkdirs()) {
                Log.d("App", "failed to create directory")
            }
            // mDocno is passed to the prompt, and the entered text names the file, so entering A1
            // gives path/A1.xlsx.
            getInputCallback("生成Excel文件", "输入Excel名称", mDocno) {
                val filename = path + "/" + it + ".xlsx"
                exportExcel(childDir, titles, filename, checkItemList!!)
            }
        } else showConfirmTip("无导出数据")
    }


}
