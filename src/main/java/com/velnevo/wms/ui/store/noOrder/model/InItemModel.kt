/*
 * Serves no-order warehouse receiving from a local SQLite database through Anko's database
 * helpers. loadOrderData reads IN_ITEM rows for one document into three in-memory maps, keyed by
 * long barcode, short barcode and the 7-character suffix of the long barcode, and findBarcode
 * picks one of these maps by the scanned code's length. addScanInItem and addScanInBoxItem work
 * inside one transaction. Each checks the code's length, checks that the BARCODE table has rows,
 * resolves the product row, inserts a NO_ORDER_IN_ITEM row and publishes the newest row through
 * mInsertItemMap. Outcomes are reported through the shared code and msg fields, which callers read
 * after a false return; delScanInItem removes a row by id.
 */
package com.velnevo.wms.ui.store.noOrder.model

import android.util.Log
import com.velnevo.wms.MyApplication
import com.velnevo.wms.ui.base.DbModel
import com.velnevo.wms.ui.base.Msg
import com.velnevo.wms.ui.base.Table
import com.velnevo.wms.utils.TimeUtil
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.transaction

/**
 * Holds the open helper and the lookup maps; the maps are only ever added to, so loading a second
 * document into the same instance keeps the first document's entries.
 */
class InItemModel(db: MyApplication.MyDatabaseOpenHelper) : DbModel() {


    lateinit var database: MyApplication.MyDatabaseOpenHelper
    /**
     * A later row with the same barcode_long value overwrites the earlier entry.
     */
    var mBarcodeLongMap = mutableMapOf<String, Map<String, Any?>>()
    var mBarcodeShortMap = mutableMapOf<String, Map<String, Any?>>()
    /**
     * Two long barcodes ending in the same 7 characters share one key, and the row read last wins.
     */
    var mBarcodeMatchMap = mutableMapOf<String, Map<String, Any?>>()
    /**
     * 0 means success; the methods here set 3 (no local barcode data, insert or delete failed), 4
     * (barcode not found) or 6 (wrong length), with msg holding the matching text.
     */
    override var code: Int = 0
    override var msg: String = ""


    /**
     * Assigned only after a successful insert; reading it before any insert has succeeded throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var mInsertItemMap: Map<String, Any>

    init {
        database = db
    }

    /**
     * num is an attempt counter: an empty result with num below 2 repeats the same query once with
     * num 2, so at most two queries run; returns this for chaining.
     */
    fun loadOrderData(docno: String,num: Int): InItemModel {
        val searchDocno = docno.toUpperCase()
        database.use {
            val arr: List<Map<String, Any?>> = select(Table.IN_ITEM)
                    .whereArgs("docno = {docno}", "docno" to searchDocno).exec {
                        parseList(object : MapRowParser<Map<String, Any?>> {
                            override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> {
                                return columns
                            }
                        })
                    }
            Log.d("loadOrderData docno:" + searchDocno, arr.size.toString())
            // Example: loadOrderData("ab12", 0) queries "AB12", finds nothing and calls
            // loadOrderData("ab12", 2); if that is empty too it stops, because 2 is not below 2.
            if(arr.size == 0 && num<2){
                loadOrderData(docno,2)
                return@use
            }
            arr.forEach {
                // toString on a null or absent column gives the text "null", which is not empty
                // and so would be stored as a key.
                val barcodeLong = it.get("barcode_long").toString()
                val barcodeShort = it.get("barcode_short").toString()
                if (barcodeLong != "") {
                    mBarcodeLongMap.put(barcodeLong,it)
                }
                // the last 7 characters of the long barcode serve as the match key
                if (barcodeLong.length >= 7) {
                    // Example: "6901234567890ABCD" has 17 characters, substring(10, 17) gives
                    // "890ABCD".
                    val barcodeMatch = barcodeLong.substring(barcodeLong.length - 7, barcodeLong.length)
                    mBarcodeMatchMap.put(barcodeMatch,it)
                }
                if (barcodeShort != "") {
                    mBarcodeShortMap.put(barcodeShort,it)
                }
            }
        }
        return this
    }


    /**
     * Routes by length: 7 goes to the suffix map, 13 to the short map and 17 to the long map, and
     * any other length returns null with no lookup. The key is upper-cased, so stored keys with
     * lower-case letters are never hit.
     */
    fun findBarcode(barcode: String): Map<String, Any?>? {
        val upperBarcode = barcode.toUpperCase()
        return when (barcode.length) {
            7 -> {
                Log.d("mBarcodeMatchMap",mBarcodeMatchMap.toString())
                return  mBarcodeMatchMap.get(upperBarcode)
            }
            13 -> {
                Log.d("mBarcodeShortMap",mBarcodeShortMap.toString())
                return  mBarcodeShortMap.get(upperBarcode)
            }
            17 -> {
                Log.d("mBarcodeLongMap",mBarcodeLongMap.toString())
                return  mBarcodeLongMap.get(upperBarcode)
            }
            else -> null;
        }
    }

    override fun addScanInItem(order_no: String, barcode: String, addQty: Int): Boolean {
        code = 0
        Log.d("InItemModel-abc","addScanInItem...")
        // Rejected before the database is opened, so the when blocks below only ever see lengths
        // 7, 13 or 17.
        if (barcode.length != 7 && barcode.length != 13 && barcode.length != 17) {
            this.code = 6
            this.msg = Msg.BARCODE_FIXED_LENGTH
            return false
        }

        var res = true
        database.use {
            transaction {
                //检查本地barcode数据库的有没有数，没有的话不能入库

                var barcodeCount = select(Table.BARCODE, "COUNT(*) count").exec {
                    parseSingle(object : MapRowParser<Map<String, Any?>> {
                        override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> {
                            return columns
                        }
                    })
                }

                // The count is compared as text, so an empty BARCODE table stops the scan with
                // code 3 before any lookup; leaving the transaction lambda here writes nothing.
                if (barcodeCount.get("count").toString() == "0") {
                    this@InItemModel.code = 3
                    this@InItemModel.msg = "没有本地商品条码数据，请先下载！"
                    res = false
                    return@transaction
                }
                Log.d("barcodeCount",barcodeCount.toString())

                var barcodeInfo: Map<String, Any?>? = null
                Log.d("barcode.length",barcode.length.toString())
                when (barcode.length) {
                    7 ->{
                    // A 7-character code is the end of the stored barcode. Only exactly one
                    // matching row is taken; none or several leave barcodeInfo null (code 4).
                    barcodeInfo = select(Table.BARCODE, "*")
                            .whereArgs("barcode LIKE {pattern}", "pattern" to "%" + barcode).exec {
                        // parseSingle throws unless the cursor has exactly one row, so the count
                        // is checked before calling it.
                        if (count == 1) parseSingle(object : MapRowParser<Map<String, Any?>> {
                            override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> {
                                return columns
                            }
                        }) else null
                    }
                }
                // A 13-character code is compared with the forcode column; Anko's parseOpt gives
                // null for no row but throws if several rows match.
                13 ->{
                    barcodeInfo = select(Table.BARCODE, "*")
                            .whereArgs("forcode = {forcode}", "forcode" to barcode).exec {
                        parseOpt(object : MapRowParser<Map<String, Any?>> {
                            override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> {
                                return columns
                            }
                        })
                    }
                }
                // A 17-character code must equal the barcode column exactly, with no upper-casing,
                // unlike findBarcode.
                17 ->{
                    barcodeInfo = select(Table.BARCODE, "*")
                            .whereArgs("barcode = {barcode}", "barcode" to barcode).exec {
                        parseOpt(object : MapRowParser<Map<String, Any?>> {
                            override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> {
                                return columns
                            }
                        })
                    }
                }
                }



                // A failed lookup in any branch ends the transaction here with code 4, before
                // anything is inserted.
                if (barcodeInfo == null) {
                    this@InItemModel.code = 4
                    this@InItemModel.msg = "查找本地条码不存在"
                    res = false
                    return@transaction
                }


                // Copies the product name and attribute-set id from the matched BARCODE row; this
                // method always stores an empty box_no, and is_upload starts at 0.
                var insertId = insert(Table.NO_ORDER_IN_ITEM,
                        "order_no" to order_no,//单号
                        "box_no" to "",//箱号
                        "m_other_inout_docno" to "",
                        "barcode" to barcodeInfo.get("barcode"),
                        "m_product_id__name" to barcodeInfo.get("m_product_id__name"),
                        "m_attributesetinstance_id__id" to barcodeInfo.get("m_attributesetinstance_id__id"),
                        "qty" to addQty,
                        "time" to TimeUtil.getNowTime(),
                        "is_upload" to 0,
                        "remarks" to ""
                )
                // SQLite's insert returns -1 on failure; mInsertItemMap then keeps whatever an
                // earlier insert left in it.
                if (insertId == -1L) {
                    this@InItemModel.code = 3
                    this@InItemModel.msg = "添加入库记录失败"
                } else {
                    Log.d("添加无单入库记录","成功")
                    //返回当前的数据id, 注意, serialno还没出现
                    val lastItem = select(Table.NO_ORDER_IN_ITEM, "*").whereArgs("order_no = {order_no}", "order_no" to order_no)
                            .orderBy("id DESC")
                            .limit(1).exec {
                                parseSingle(classParser<InItem>())
                            }
                    Log.d("最后一条记录",lastItem.toString())
                    // serialno is left empty, and qty is the caller's addQty, not a value read
                    // back from the row.
                    mInsertItemMap = mutableMapOf(
                            "barcode_long" to lastItem.barcode,
                            "serialno" to "",
                            "id" to lastItem.id,
                            "qty" to addQty
                    )
                }
            }
        }

        // Success is judged by code alone; res is set but not returned.
        return code == 0
    }

    /**
     * 添加无单入库记录2
     */
    fun addScanInBoxItem(order_no: String,box_no: String, barcode: String, addQty: Int): Boolean {
        // Same flow as addScanInItem except that the inserted row carries box_no; the log tag is
        // shared with addScanInItem.
        code = 0
        Log.d("InItemModel-abc","addScanInItem...")
        if (barcode.length != 7 && barcode.length != 13 && barcode.length != 17) {
            this.code = 6
            this.msg = Msg.BARCODE_FIXED_LENGTH
            return false
        }

        var res = true
        database.use {
            transaction {
                //检查本地barcode数据库的有没有数，没有的话不能入库

                var barcodeCount = select(Table.BARCODE, "COUNT(*) count").exec {
                    parseSingle(object : MapRowParser<Map<String, Any?>> {
                        override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> {
                            return columns
                        }
                    })
                }

                if (barcodeCount.get("count").toString() == "0") {
                    this@InItemModel.code = 3
                    this@InItemModel.msg = "没有本地商品条码数据，请先下载！"
                    res = false
                    return@transaction
                }
                Log.d("barcodeCount",barcodeCount.toString())

                var barcodeInfo: Map<String, Any?>? = null
                Log.d("barcode.length",barcode.length.toString())
                when (barcode.length) {
                    7 ->{
                        select(Table.BARCODE, "*")
                                .whereArgs("barcode LIKE {pattern}", "pattern" to "%" + barcode).exec {
                                    // parseSingle accepts only a cursor with exactly one row, so
                                    // the count is checked first. A suffix that matches no row or
                                    // several rows leaves barcodeInfo null, and the method ends
                                    // with code 4.
                                    if(this.count==1) {
                                        // Here barcodeInfo is assigned inside the exec lambda
                                        // rather than from its result, so it stays null unless
                                        // exactly one suffix match exists.
                                        barcodeInfo = this.parseSingle(object : MapRowParser<Map<String, Any?>> {
                                            override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> {
                                                return columns
                                            }
                                        })
                                    }
                                }
                    }
                    13 ->{
                        barcodeInfo = select(Table.BARCODE, "*")
                                .whereArgs("forcode = {forcode}", "forcode" to barcode).exec {
                                    parseOpt(object : MapRowParser<Map<String, Any?>> {
                                        override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> {
                                            return columns
                                        }
                                    })
                                }
                    }
                    17 ->{
                        barcodeInfo = select(Table.BARCODE, "*")
                                .whereArgs("barcode = {barcode}", "barcode" to barcode).exec {
                                    parseOpt(object : MapRowParser<Map<String, Any?>> {
                                        override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> {
                                            return columns
                                        }
                                    })
                                }
                    }
                }



                // Because barcodeInfo is a local var changed inside a lambda, Kotlin cannot
                // smart-cast it after this check, which is why the insert below uses !!.
                if (barcodeInfo == null) {
                    this@InItemModel.code = 4
                    this@InItemModel.msg = "查找本地条码不存在"
                    res = false
                    return@transaction
                }


                // The insert and the read-back are the same as in addScanInItem, with box_no as
                // the only column whose value differs.
                var insertId = insert(Table.NO_ORDER_IN_ITEM,
                        "order_no" to order_no,//单号
                        "box_no" to box_no,//箱号
                        "m_other_inout_docno" to "",
                        "barcode" to barcodeInfo!!.get("barcode"),
                        "m_product_id__name" to barcodeInfo!!.get("m_product_id__name"),
                        "m_attributesetinstance_id__id" to barcodeInfo!!.get("m_attributesetinstance_id__id"),
                        "qty" to addQty,
                        "time" to TimeUtil.getNowTime(),
                        "is_upload" to 0,
                        "remarks" to ""
                )
                // On failure mInsertItemMap is left untouched, so a caller must check the return
                // value before reading it.
                if (insertId == -1L) {
                    this@InItemModel.code = 3
                    this@InItemModel.msg = "添加入库记录失败"
                } else {
                    Log.d("添加无单入库记录","成功")
                    //返回当前的数据id, 注意, serialno还没出现
                    val lastItem = select(Table.NO_ORDER_IN_ITEM, "*").whereArgs("order_no = {order_no}", "order_no" to order_no)
                            .orderBy("id DESC")
                            .limit(1).exec {
                                parseSingle(classParser<InItem>())
                            }
                    Log.d("最后一条记录",lastItem.toString())
                    mInsertItemMap = mutableMapOf(
                            "barcode_long" to lastItem.barcode,
                            "serialno" to "",
                            "id" to lastItem.id,
                            "qty" to addQty
                    )
                }
            }
        }

        // Code 0 means every step passed, including the insert.
        return code == 0
    }




    /**
     * The row is chosen by delId alone. code is not reset here, so the Boolean result, not code,
     * tells the caller whether the delete succeeded.
     */
    override fun delScanInItem(order_no: String, barcode: String, delId: Int): Boolean {
        var res = false
        //删除本地无单入库记录
        database.use {
            transaction {
                val delCount = delete(Table.NO_ORDER_IN_ITEM, "id = {id}", "id" to delId)

                // delete returns the number of rows removed; 0 means no row had that id, reported
                // as code 3.
                if (delCount == 0) {
                    this@InItemModel.code = 3
                    this@InItemModel.msg = "删除入库记录失败"
                    return@transaction
                }
                res = true
            }
        }
        return res
    }
}
