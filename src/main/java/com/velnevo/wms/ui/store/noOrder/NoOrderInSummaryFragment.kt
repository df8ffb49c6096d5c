/*
 * Shows counts for locally stored inbound scan rows that have no order, and moves that data
 * between the local SQLite database and a server. refreshData fills four counters from the
 * database; it runs when the view is created, on every resume and after each change.
 * downloadBarcode replaces the barcode table with the server's list, and uploadItems sends the
 * unsent rows grouped by order, box and barcode, then marks them with the document number the
 * server returns. createExcel groups the rows and writes them to an xlsx file named through an
 * input dialog. Database work runs on the calling thread through database.use, while requests go
 * through HttpThread and report back through listener callbacks.
 */
package com.velnevo.wms.ui.store.noOrder

import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.example.store_helper.utils.HttpUtil
import com.velnevo.wms.R
import com.velnevo.wms.ui.base.BaseFragment
import com.velnevo.wms.ui.base.Table
import com.velnevo.wms.ui.store.noOrder.model.InItem
import com.velnevo.wms.utils.Class2Json
import com.velnevo.wms.utils.TimeUtil

import java.io.File

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.transaction
import org.jetbrains.anko.db.update

class NoOrderInSummaryFragment : InBaseFragment() {
    lateinit var mView: View
    /**
     * Set only in uploadItems when no unsent rows exist, and read only in that same case, so it is
     * always assigned before use.
     */
    lateinit var msg: String
    var code = 0
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // setViewData already calls refreshData here, and onResume refreshes again, so the
        // counters are read twice when the fragment first appears.
        mView = inflater.inflate(R.layout.fragment_no_order_in_summary, container, false)
        setViewData()
        return mView
    }

    override fun onResume() {
        super.onResume()
        refreshData()
    }

    fun setViewData() {
        refreshData()
        // Binds the four buttons; clearing runs only from the confirm callback, so no row is
        // deleted unless the user accepts the dialog.
        mView.findViewById<Button>(R.id.download_barcode_btn).setOnClickListener {
            downloadBarcode()
        }
        mView.findViewById<Button>(R.id.upload_btn).setOnClickListener {
            uploadItems()
        }
        mView.findViewById<Button>(R.id.create_excel_btn).setOnClickListener {
            createExcel()
        }
        mView.findViewById<Button>(R.id.clear_all_btn).setOnClickListener {
            showConfirmCallback("是否清空无单入库数据，清空后不能恢复！"){
                clearAllItem()
            }
        }
    }

    fun clearAllItem() {
        database.use {
            // The delete has no condition, so uploaded and unsent rows are all removed.
            delete(Table.NO_ORDER_IN_ITEM)
        }
        doAsync {
            // doAsync followed by uiThread brings the refresh back onto the UI thread, where
            // refreshData may set TextView text.
            uiThread {
                refreshData()
            }
        }
    }

    override fun refreshData() {
        database.use {
            // COUNT always yields exactly one row, so parseSingle fits, and the parser returns the
            // raw column map keyed by the alias "count".
            val barcodeMap = select(Table.BARCODE, "COUNT(id) count").parseSingle(
                    object : MapRowParser<Map<String, Any?>> {
                        override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> = columns
                    })
            mView.findViewById<TextView>(R.id.barcode_count).text = barcodeMap["count"].toString()

            // Grouping by barcode yields one row per distinct barcode, so the list size counts
            // distinct barcodes; rows A, A, B give 2.
            val tmpList = select(Table.NO_ORDER_IN_ITEM, "barcode")
                    .groupBy("barcode").parseList(object : MapRowParser<Map<String, Any?>> {
                        override fun parseRow(columns: Map<String, Any?>) = columns
                    })
            mView.findViewById<TextView>(R.id.tot_lines).text = tmpList.size.toString()

            // IFNULL turns the NULL that SUM gives on an empty table into 0, so the Long cast
            // below gets a number.
            val checkQtyMap = select(Table.NO_ORDER_IN_ITEM, "IFNULL(SUM(qty),0) qty_count")
                    .parseSingle(object : MapRowParser<Map<String, Any?>> {
                        override fun parseRow(columns: Map<String, Any?>) = columns
                    })
            val check_qty = checkQtyMap["qty_count"] as Long
            mView.findViewById<TextView>(R.id.check_qty).text = check_qty.toString()

            // Same sum, limited to rows not yet uploaded.
            val notUploadQtyMap = select(Table.NO_ORDER_IN_ITEM, "IFNULL(SUM(qty),0) qty_count")
                    .whereArgs("is_upload = 0").parseSingle(object : MapRowParser<Map<String, Any?>> {
                        override fun parseRow(columns: Map<String, Any?>) = columns
                    })
            val not_upload_count = notUploadQtyMap["qty_count"] as Long
            mView.findViewById<TextView>(R.id.not_upload_count).text = not_upload_count.toString()
        }
    }

    fun downloadBarcode() {
        showLoading()
        // The response must be a list of maps; each map's PRODUCT_ALIAS, FORCODE, PRODUCT_NO and
        // M_ATTRIBUTESETINSTANCE_ID become one barcode row stamped with the current time.
        HttpThread().setRequestMethod(HttpUtil.POST).setUrl("depot/NoOrderInStock/DownloadBarcode")
                .setTimeout(600).setHttpListener(object : BaseFragment.HttpListener {
                    override fun success(data: Any?) {
                        val dataList = data as List<Map<String, Any>>

                        var updateSuccess = true
                        database.use {
                            // The delete and all inserts share one transaction, so the barcode
                            // table is replaced as a whole, or not at all when an insert fails.
                            transaction {
                                delete(Table.BARCODE)
                                for (map in dataList) {
                                    val insertAffectID = insert(Table.BARCODE,
                                            "barcode" to map["PRODUCT_ALIAS"],
                                            "forcode" to map["FORCODE"],
                                            "m_product_id__name" to map["PRODUCT_NO"],
                                            "m_attributesetinstance_id__id" to map["M_ATTRIBUTESETINSTANCE_ID"],
                                            "time" to TimeUtil.getNowTime())

                                    // insert returns -1 when SQLite cannot add the row, which is
                                    // what triggers the rollback path.
                                    if (insertAffectID == -1L) {
                                        updateSuccess = false
                                        // An inner transaction ended unmarked makes this one roll
                                        // back, so the earlier table stays.
                                        beginTransaction(); endTransaction()
                                        return@transaction
                                    }
                                }
                            }
                        }
                        // The loading view is closed before either tip, so the user sees the
                        // result dialog on success and on a failed insert.
                        closeLoading()
                        if (updateSuccess) {
                            doAsync {
                                uiThread {
                                    refreshData()
                                }
                            }

                            showConfirmTip("更新条码信息成功")
                        } else {
                            showConfirmTip("更新条码信息失败，请重新更新")
                        }
                    }

                    // Network or server errors leave the barcode table untouched and show the
                    // server's message.
                    override fun error(code: Double, msg: String) {
                        closeLoading()
                        Log.d("error", msg)
                        showConfirmTip(msg)
                    }

                }).start()
    }

    fun uploadItems() {
        // flag becomes true only when grouped unsent rows were read into items, and it guards the
        // non-null assertion on items below.
        var flag = false
        var items: List<InItem>? = null
        database.use {
            // Rows are grouped by order, box and barcode, so each upload entry carries the summed
            // qty and the highest id of its group.
            select(Table.NO_ORDER_IN_ITEM, "MAX(id) id,order_no,box_no,m_other_inout_docno,barcode," +
                    "m_product_id__name,m_attributesetinstance_id__id,SUM(qty) qty,time,is_upload,remarks")
                    .whereArgs("is_upload = 0").groupBy("order_no,box_no,barcode")
                    .exec {
                        // With no unsent rows the message is set and the block ends, so no request
                        // is sent.
                        if (count == 0) {
                            msg = "没有未上传的数据"
                            return@exec
                        }
                        // classParser builds each InItem from the row, so the eleven selected
                        // columns must match the InItem constructor's parameters.
                        items = parseList(classParser())
                        flag = true
                    }
        }
        if (!flag) {
            showConfirmTip(msg)
            return
        }
        val dataList = ArrayList<Map<String, Any>>()
        val addIdArr = ArrayList<Int>()
        // Each group becomes one map with upper-case keys, and its MAX(id) goes into addIdArr for
        // the update after a successful upload.
        for (inItem in items!!) {
            dataList.add(mapOf("ORDER_NO" to inItem.order_no,
                    "BOX_NO" to inItem.box_no,
                    "BARCODE" to inItem.barcode,
                    "QTY" to inItem.qty,
                    "M_PRODUCT_ID__NAME" to inItem.m_product_id__name,
                    "M_ATTRIBUTESETINSTANCE_ID__ID" to inItem.m_attributesetinstance_id__id))
            addIdArr.add(inItem.id)
        }
        // The whole list travels as one JSON string in the addList parameter.
        val addListStr = Class2Json.convert(dataList)
        // The session preference holds the user as JSON, whose NAME field is sent; an empty stored
        // value sends an empty name.
        val userName = getSharepre("session")?.getString("user", "").let {
            if (it != "") {
                Class2Json.getMap(it)?.get("NAME").toString()
            } else ""
        }

        val postData = mapOf("addList" to addListStr, "user_name" to userName)
        Log.d("postData", postData.toString())
        showLoading()
        HttpThread().setRequestMethod(HttpUtil.POST).setUrl("depot/NoOrderInStock/BatchAdd")
                .setParams(postData).setHttpListener(object : BaseFragment.HttpListener {
                    override fun success(data: Any?) {
                        // A successful reply must be a map whose DOCNO is a string; that number is
                        // written into every row marked below.
                        val docno = (data as Map<String, Any>)["DOCNO"] as String
                        // The ids are only logged; groups whose highest ids are 5 and 12 log
                        // "5,12", and only the highest, 12, bounds the update.
                        val ids = addIdArr.joinToString(separator = ",")
                        Log.d("docno", docno)
                        Log.d("ids", ids)

                        closeLoading()
                        var editUploadFlag = false
                        database.use {
                            // Marks the unsent rows up to the highest id sent with the returned
                            // docno, so rows scanned while the request ran stay unsent.
                            val affectedRows = update(Table.NO_ORDER_IN_ITEM,
                                    "is_upload" to 1,
                                    "m_other_inout_docno" to docno
                            )
                            .whereArgs("is_upload = 0 AND id <= {id}", "id" to addIdArr.max())
                            .exec()

                            // Zero changed rows leaves editUploadFlag false, which shows the
                            // failure tip instead of refreshing.
                            if (affectedRows == 0) return@use
                            editUploadFlag = true
                        }

                        if (!editUploadFlag) {
                            showConfirmTip("更新上传明细失败")
                            return
                        }
                        doAsync {
                            uiThread {
                                refreshData()
                            }
                        }

                        showConfirmTip("数据上传成功")
                    }

                    override fun error(code: Double, msg: String) {
                        closeLoading()
                        Log.d("error", msg)
                        showConfirmTip(msg)
                    }
                }).start()
    }

    fun createExcel() {
        // The header order matches the order of each row list built below: order, box, adjustment
        // document, barcode, quantity.
        val headers = arrayOf("记录单号", "箱号", "调整单号", "条码", "数量")
        var checkItemList: List<ArrayList<String>>? = null
        database.use {
            // Rows are summed per order, box, adjustment document and barcode; e.g. two rows of
            // the same barcode in one box with qty 3 and 2 give one row with qty 5.
            select(Table.NO_ORDER_IN_ITEM, "id,order_no,box_no,m_other_inout_docno,barcode," +
                    "SUM(qty) qty")
                    .groupBy("order_no,box_no,m_other_inout_docno,barcode")
                    .exec {
                        // The list is assigned only when rows exist, so null later means the table
                        // was empty.
                        if (count > 0) {
                            checkItemList = parseList(object : MapRowParser<ArrayList<String>> {
                                override fun parseRow(columns: Map<String, Any?>): ArrayList<String> {
                                    val order_no = columns["order_no"] as String
                                    val docno = columns["m_other_inout_docno"] as String
                                    val barcode = columns["barcode"] as String
                                    val box_no = columns["box_no"] as String
                                    val qty = columns["qty"] as Long
                                    // Quantity is stored as a Long sum and turned into text, so
                                    // every cell of a row is a string.
                                    return arrayListOf(order_no, box_no, docno, barcode, qty.toString())
                                }
                            })
                        }
                    }
        }

        Log.d("checkItemList:", checkItemList.toString())
        if (checkItemList == null) {
            showConfirmTip("无导出数据")
        } else {
            Log.d("导出Excel", checkItemList!!.size.toString())
            val childDir = "/samplewms/excles"
            // dirPath is the external storage root followed by childDir, and the file name from
            // the dialog is appended inside it.
            val dirPath = Environment.getExternalStorageDirectory().absolutePath + childDir
            val file = File(Environment.getExternalStorageDirectory().absolutePath, "samplewms")
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    Log.d("App", "failed to create directory")
                }
            }

            // The dialog suggests a default name, and the entered text becomes the file name;
            // entering A writes A.xlsx under dirPath.
            getInputCallback("生成Excel文件", "输入Excel名称", "无单入库记录"){
                exportExcel(childDir, headers, "$dirPath/$it.xlsx", checkItemList!!)
            }
        }
    }
}
