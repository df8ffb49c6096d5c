/*
 * Checks scanned barcodes against a locally downloaded table of returnable barcodes and stores
 * each accepted scan as a row in the scan-out item table. loadOrderData reads an order's item rows
 * into three in-memory maps. findBarcode chooses one of those maps by the length of the scan.
 * addScanInItem and addScanInBoxItem each run a row count check, a lookup that depends on barcode
 * length, and an insert inside one transaction, then read the newest row back to fill
 * mInsertItemMap. delScanInItem removes a row by id, and every outcome is reported through the
 * shared code and msg fields, which callers read after each call.
 */
package com.velnevo.wms.ui.store.scanOut.model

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
 * Every query goes through the open helper passed to the constructor. The three barcode maps only
 * grow: nothing in this class clears them, so loading a second order adds to, or overwrites, the
 * entries from the first.
 */
class ScanOutItemModel (db: MyApplication.MyDatabaseOpenHelper):DbModel(){
    var database: MyApplication.MyDatabaseOpenHelper = db
    /**
     * Assigned only after a successful insert, so reading it before any add has succeeded throws
     * UninitializedPropertyAccessException.
     */
    lateinit override var mInsertItemMap: Map<String, Any>

    /**
     * Keys are the codes exactly as stored in the row. findBarcode uppercases the scan, so a
     * stored code containing lowercase letters can never be matched.
     */
    var mBarcodeLongMap = mutableMapOf<String, Map<String, Any?>>()
    var mBarcodeShortMap = mutableMapOf<String, Map<String, Any?>>()
    var mBarcodeMatchMap = mutableMapOf<String, Map<String, Any?>>()

    /**
     * 0 means success. The add methods set 6 for a bad length, 3 for an empty barcode table or a
     * failed insert, and 4 for a barcode that was not found. delScanInItem sets 3 on failure.
     */
    override var code: Int = 0
    override var msg: String = ""

    /**
     * 加载清单中的产品到内存缓存中（按长码、短码、长码后7位分别缓存），
     * 扫码时直接从缓存中查找
     */
    fun loadOrderData(docno:String, num:Int):ScanOutItemModel {
        // The query uses the uppercased order number, but the retry below passes the original
        // docno, which is uppercased again on entry.
        val doc = docno.toUpperCase()
        database.use {
            val rows = select(Table.IN_ITEM)
                    .whereArgs("docno = {docno}",
                "docno" to doc)
                    .parseList(object :MapRowParser<Map<String,Any?>>{
                        override fun parseRow(columns: Map<String, Any?>) = columns
                    })
            Log.d("loadOrderData docno:"+doc,rows.size.toString())
            // An empty result with num below 2 retries once with num = 2. For example,
            // loadOrderData(x, 0) finds no rows and calls loadOrderData(x, 2). That call reaches
            // the else branch, which does nothing with zero rows, so the recursion stops after a
            // single retry.
            if(rows.size==0&&num<2){
                return@use loadOrderData(docno,2)
            }else {
                rows.forEach {
                    // Calling toString on a null column value gives "null", which is not empty. A
                    // null barcode_long is therefore stored under the key "null", and its length
                    // of 4 keeps it out of the match map.
                    val barcodeLong = it.get("barcode_long").toString()
                    val barcodeShort = it.get("barcode_short").toString()
                    if (barcodeLong != "")
                        // Rows that share a code overwrite each other, so the last row read wins.
                        // The same holds for the short and match maps.
                        mBarcodeLongMap.put(barcodeLong, it)
                    // Key is the last 7 characters of the long code; a 17-character code yields
                    // its characters 11 to 17, which findBarcode looks up for 7-character scans.
                    // A code shorter than 7 characters gets no such key.
                    if (barcodeLong.length >= 7)
                        mBarcodeMatchMap.put(barcodeLong.substring(barcodeLong.length-7,barcodeLong.length), it)
                    if (barcodeShort != "")
                        mBarcodeShortMap.put(barcodeShort, it)
                }
            }

        }
        return this
    }

    /**
     * 按条码长度从对应的缓存中查找产品
     */
    fun findBarcode(barcode: String): Map<String, Any?>? {
        // The length switch uses the original string. Uppercasing does not change its length, so
        // the same branch is chosen either way.
        var upperBarcode = barcode.toUpperCase()
        var item :Map<String, Any?>? = null
            // 17 characters selects the long map, 7 the tail-match map and 13 the short map. Any
            // other length, such as a 10-character scan, matches no branch and returns null.
            when(barcode.length){
                17 -> {
                    Log.d("mBarcodeLongMap", mBarcodeLongMap.toString())
                    item= mBarcodeLongMap.get(upperBarcode)}

                7 -> {
                    Log.d("mBarcodeMatchMap", mBarcodeMatchMap.toString())
                    item= mBarcodeMatchMap.get(upperBarcode)}

                13 -> {
                    Log.d("mBarcodeShortMap", mBarcodeShortMap.toString())
                    item= mBarcodeShortMap.get(upperBarcode)}

            }
        return item
    }

    override fun addScanInItem(order_no:String,barcode: String, addQty:Int):Boolean{
        code = 0
        var res = true
        Log.d("ScanOutItemModel-abc" , "addScanInItem...")
        // The length is checked before the database is opened, so a bad length returns false with
        // code 6 and runs no query.
        if(barcode.length!=7 && barcode.length!=13 && barcode.length !=17){
            code = 6
            msg = Msg.BARCODE_FIXED_LENGTH
            return false
        }
        var table = Table.RETURN_ALLOW_BARCODE
        database.use {
            // Every early return@transaction below leaves the block normally, so the transaction
            // still ends as successful. Only the insert-failure branch comes after a write is
            // attempted.
            transaction {
                // The count column is compared as text: an empty allowed-barcode table yields "0"
                // and stops the scan with code 3.
                var barcodeCount = select(table, "COUNT(id) count").parseSingle(object : MapRowParser<Map<String, Any?>> {
                    override fun parseRow(columns: Map<String, Any?>) = columns
                })
                if (barcodeCount.get("count").toString() == "0") {
                    code = 3
                    msg = "没有本地商品条码数据，请先下载！"
                    res = false
                    return@transaction
                }
                Log.d("barcodeCount", barcodeCount.toString())
                var barcodeInfo: Map<String, Any?>? = null
                Log.d("barcode.length", barcode.length.toString())

                when (barcode.length) {
                    // A 13-character scan is matched against the forcode column, and a
                    // 17-character scan is matched exactly against the barcode column.
                    13 -> select(table, "*")
                            .whereArgs("forcode = {forcode}",
                                    "forcode" to barcode)
                            .exec {
                                if (count > 0) {
                                    barcodeInfo = parseSingle(object : MapRowParser<Map<String, Any?>> {
                                        override fun parseRow(columns: Map<String, Any?>) = columns
                                    })
                                }
                            }
                    // Unlike addScanInBoxItem, this pattern matches the 7 characters anywhere in
                    // the stored barcode, not only at its end.
                    7 -> select(table, "*")
                            .whereArgs("barcode LIKE {pattern}",
                                    "pattern" to "%${barcode}%")
                            .exec {
                                // The scan is accepted only when exactly one row matches. If the 7
                                // characters match no stored barcode or two of them, the count is
                                // 0 or 2, barcodeInfo stays null and the result is code 4.
                                if (count == 1) {
                                    barcodeInfo = parseSingle(object : MapRowParser<Map<String, Any?>> {
                                        override fun parseRow(columns: Map<String, Any?>) = columns
                                    })
                                }
                            }
                    17 -> select(table, "*")
                            .whereArgs("barcode = {barcode}",
                                    "barcode" to barcode)
                            .exec {
                                if (count > 0) {
                                    barcodeInfo = parseSingle(object : MapRowParser<Map<String, Any?>> {
                                        override fun parseRow(columns: Map<String, Any?>) = columns
                                    })
                                }
                            }
                }

                // Reached when the length branch found no single matching row.
                if (barcodeInfo == null) {
                    code = 4
                    msg = "不在允许退货条码范围内，有疑问请联系总部..."
                    res = false
                    return@transaction
                }

//插入一条扫码记录
                val insertId = insert(
                        Table.SCAN_OUT_ITEM,
                        "barcode" to barcodeInfo!!.get("barcode"),//重新获取一下长码
                        "m_product_id__name" to barcodeInfo!!.get("m_product_id__name"),
                        "m_attributesetinstance_id__id" to barcodeInfo!!.get("m_attributesetinstance_id__id"),
                        "qty" to addQty,
                        "time" to TimeUtil.getNowTime()
                )

                // The insert returns -1 when the row could not be written. That sets code 3, and
                // because of code the method returns false.
                if (insertId == -1L) {
                    code = 3
                    msg = "添加扫码出库记录失败"
                    return@transaction
                } else {
                    // The row with the highest id is taken as the one just inserted. It is read
                    // inside the same transaction and mapped onto ScanOutItem through its
                    // constructor.
                    Log.d("添加扫码出库记录", "成功")

                    //获取扫码记录id
                    val lastItem = select(Table.SCAN_OUT_ITEM, "*")
                            .orderBy("id DESC")
                            .limit(1)
                            .parseSingle(classParser<ScanOutItem>())
                    // mInsertItemMap is then replaced with that row's barcode and id, the added
                    // quantity and an empty serialno, overwriting whatever the previous successful
                    // add left there.
                    Log.d("最后一条记录", lastItem.toString())
//记录新增的扫码记录(记录id，数量)
                    mInsertItemMap = mutableMapOf(

                            "barcode_long" to lastItem.barcode,
                            "serialno" to "",
                            "id" to lastItem.id,
                            "qty" to addQty
                    )

                }
            }
        }
        // Success is read from code, which is cleared first and set only by the failure branches
        // above; res does not affect the return value.
        return code==0
    }


    /**
     * Follows the same steps as addScanInItem, with two differences. Its 13- and 17-character
     * lookups use parseOpt, which yields null when no row matches. Its 7-character pattern
     * requires the scan to be the end of the stored barcode.
     */
    fun addScanInBoxItem(order_no:String,box_no:String,barcode: String, addQty:Int):Boolean{
        code = 0
        var res = true
        Log.d("InItemModel-abc" , "addScanInItem...")
        if(barcode.length!=7 && barcode.length!=13 && barcode.length !=17){
            code = 6
            msg = Msg.BARCODE_FIXED_LENGTH
            return false
        }
        var table = Table.RETURN_ALLOW_BARCODE
        database.use {
            transaction {
                // COUNT(*) counts every row, whereas addScanInItem counts only rows with a
                // non-null id.
                var barcodeCount = select(table, "COUNT(*) count").parseSingle(object : MapRowParser<Map<String, Any?>> {
                    override fun parseRow(columns: Map<String, Any?>) = columns
                })
                if (barcodeCount.get("count").toString() == "0") {
                    code = 3
                    msg = "没有本地商品条码数据，请先下载！"
                    res = false
                    return@transaction
                }
                Log.d("barcodeCount", barcodeCount.toString())
                var barcodeInfo: Map<String, Any?>? = null
                Log.d("barcode.length", barcode.length.toString())

                when (barcode.length) {
                    13 -> barcodeInfo = select(table, "*")
                            .whereArgs("forcode = {forcode}",
                                    "forcode" to barcode)
                            .parseOpt(object : MapRowParser<Map<String, Any?>> {
                                override fun parseRow(columns: Map<String, Any?>) = columns
                            })
                    // The pattern "%1234567" matches a stored barcode ending in 1234567 but not
                    // one where those characters sit in the middle. Exactly one such row must
                    // exist.
                    7 -> select(table, "*")
                            .whereArgs("barcode LIKE {pattern}",
                                    "pattern" to "%${barcode}")
                            .exec {
                                if (count == 1) {
                                    barcodeInfo = parseSingle(object : MapRowParser<Map<String, Any?>> {
                                        override fun parseRow(columns: Map<String, Any?>) = columns
                                    })
                                }
                            }
                    17 -> barcodeInfo = select(table, "*")
                            .whereArgs("barcode = {barcode}",
                                    "barcode" to barcode)
                            .parseOpt(object :MapRowParser<Map<String,Any?>>{
                                override fun parseRow(columns: Map<String, Any?>) = columns
                            })
                }

                // Same not-found rule as addScanInItem, but with a different message text.
                if (barcodeInfo == null) {
                    code = 4
                    msg = "查找本地条码不存在"
                    res = false
                    return@transaction
                }

//插入一条扫码记录
                val insertId = insert(
                        Table.SCAN_OUT_ITEM,
                        "barcode" to barcodeInfo!!.get("barcode"),//重新获取一下长码
                        "m_product_id__name" to barcodeInfo!!.get("m_product_id__name"),
                        "m_attributesetinstance_id__id" to barcodeInfo!!.get("m_attributesetinstance_id__id"),
                        "qty" to addQty,
                        "time" to TimeUtil.getNowTime()
                )

                // A failed insert gives code 3 and a false return, as in addScanInItem.
                if (insertId == -1L) {
                    code = 3
                    msg = "添加入库记录失败"
                    return@transaction
                } else {
                    Log.d("添加无单入库记录", "成功")

                    //获取扫码记录id
                    val lastItem = select(Table.SCAN_OUT_ITEM, "*")
                            .orderBy("id DESC")
                            .limit(1)
                            .parseSingle(classParser<ScanOutItem>())
                    Log.d("最后一条记录", lastItem.toString())
//记录新增的扫码记录(记录id，数量)
                    mInsertItemMap = mutableMapOf(

                            "barcode_long" to lastItem.barcode,
                            "serialno" to "",
                            "id" to lastItem.id,
                            "qty" to addQty
                    )

                }
            }
        }
        return code==0
    }

    /**
     * 按id删除选中的扫码记录
     */
    override fun delScanInItem(order_no:String,barcode: String, delId:Int):Boolean{
        // The result stays false unless the delete removes at least one row.
        var res = false
        database.use {
            transaction {
                // delete returns the number of rows removed. An id that no longer exists gives 0
                // and code 3. A successful delete does not reset code, so callers should rely on
                // the returned value.
                if (delete(Table.SCAN_OUT_ITEM, "id = {id}",
                                "id" to delId) == 0) {
                    code = 3
                    msg = "删除入库记录失败"
                    return@transaction
                }

                res = true
            }
        }
        return res
    }
}
