/*
 * Tracks inventory counting in SQLite through Anko. Each document's items sit in INVENTORY_ITEM
 * with a running qty_count, and every scan adds a row to INVENTORY_CHECK_ITEM marked not uploaded.
 * addNotFoundItem inserts an unplanned item with zero quantities and then hands off to
 * addScanInItem. addScanInItem resolves the barcode to a single item, raises its count, records
 * the scan and exposes the new record through mInsertItemMap. delScanInItem undoes one scan record
 * by lowering the count by that record's qty and deleting it, reporting failure through the
 * boolean plus code and msg.
 */
package com.velnevo.wms.ui.store.inventory.model

import android.util.Log
import com.velnevo.wms.MyApplication
import com.velnevo.wms.ui.base.Config
import com.velnevo.wms.ui.base.DbModel
import com.velnevo.wms.ui.base.Msg
import com.velnevo.wms.ui.base.Table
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
import org.jetbrains.anko.db.update

/**
 * Keeps the per-document item counts in INVENTORY_ITEM and each scan in INVENTORY_CHECK_ITEM. code
 * and msg hold the outcome of the last failed call; addScanInItem starts with code 0.
 */
class InventoryItemModel(db: MyApplication.MyDatabaseOpenHelper) : DbModel() {

    /**
     * The open helper every method reaches through use, which supplies the SQLiteDatabase receiver
     * for the Anko select, insert, update and delete calls.
     */
    var database = db
    /**
     * Codes set here: 1 means the item is not in the document, 2 means the count update touched no
     * row, 3 means several matches when adding or a failed record delete when removing, 4 means
     * the scan insert failed, 6 means the barcode is shorter than Config.BARCODE_MIN_LENGTH.
     */
    override var code: Int = 0
    override var msg: String = ""
    /**
     * Set only after addScanInItem has inserted a scan record, so reading it earlier throws
     * UninitializedPropertyAccessException; its id is the same kind of record id that
     * delScanInItem takes as delId.
     */
    override lateinit var mInsertItemMap: Map<String, Any>

    /**
     * 新增非计划内的商品，添加一条商品条码记录，并调用扫描方法对单据该商品进行添加
     * docno:  单据号
     * item：  被扫描的商品条码实体
     * shelfNo: 被扫描商品所在货位
     * addQty:  每次扫码添加的数量
     */
    fun addNotFoundItem(docno: String, item: MutableMap<String, Any>, shelfNo: String, addQty: Int): Boolean {
        var res = false
        // The caller's map is changed in place: missing optional keys get "" or 0 before the
        // insert, and the caller still sees those defaults afterwards.
        database.use{
            var barcodeLong = item.get("BARCODE_LONG").toString()
            if(item.get("BARCODE_SHORT") == null) {
                item["BARCODE_SHORT"] = ""
            }
            if(item.get("qty_count") == null) {
                item["qty_count"] = 0
            }
            if(item.get("qty_diff") == null) {
                item["qty_diff"] = 0
            }
            if(item.get("IMAGEURL") == null) {
                item["IMAGEURL"] = ""
            }

            // The new row starts with zero book, count and diff quantities whatever the map holds;
            // the scan that follows is what raises qty_count, for example to 1 when addQty is 1.
            val inRes = insert(Table.INVENTORY_ITEM,
                "item_id" to item["ID"],
                "docno" to docno,
                "m_product_alias_id" to item["M_PRODUCTALIAS_ID"],
                "barcode_long" to item["BARCODE_LONG"],
                "barcode_short" to item["BARCODE_SHORT"],
                "serialno" to item["SERIALNO"],
                "m_product_id__name" to item["M_PRODUCT_ID__NAME"],
                "m_attributesetinstance_id__id" to item["M_ATTRIBUTESETINSTANCE_ID__ID"],
                "is_diff_processed" to "0",
                "qty_book" to 0,
                "qty_count" to 0,
                "qty_diff" to 0,
                "image_url" to item["IMAGEURL"],
                "time" to TimeUtil.getNowTime()
            )
            Log.d("inRes",inRes.toString())
            // The method returns only the scan's result, with code and msg describing that scan;
            // the item row inserted above is not removed if the scan fails.
            res = addScanInItem(docno, barcodeLong,shelfNo, addQty)
        }
        return res
    }

    /**
     * 扫描录入,
     *  docno 单据号
     *  barcode 商品条码
     *  shelfNo 当前货位
     *  addQty  扫描一次后累加的数量
     *
     */
    override fun addScanInItem(docno: String, barcode: String, shelfNo: String, addQty: Int): Boolean {
        code = 0
        Log.d("InventoryItemModel...", "docno : " + docno)
        Log.d("InventoryItemModel...", "barcode : " + barcode)
        Log.d("InventoryItemModel...", "shelfNo : " + shelfNo)
        Log.d("InventoryItemModel...", "addQty:" + addQty.toString())

        // The length check runs before any query, so too-short input returns code 6 without
        // opening the database.
        if(barcode.length < Config.BARCODE_MIN_LENGTH) {
            code = 6
            msg = Msg.BARCODE_MIN_LENGTH
            return false
        }

        Log.d("断点：", "106")
        database.use {
            Log.d("断点：", "115")

            val cursorMap: List<Map<String, Any?>> = select(Table.INVENTORY_ITEM, "*")
                .whereArgs("docno = {docno}",
                    "docno" to docno)
                .parseList(object : MapRowParser<Map<String, Any?>> {
                    override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> {
                        return columns
                    }
                })
            Log.d("断点：", "126")

            // The lookup, count update and scan insert run inside one Anko transaction, which
            // commits when the block returns without throwing.
            transaction{

                var item: InventoryItem? = null
                var searchCount = 1

                // Lengths 17 and 13 are treated as scanned barcodes and matched exactly against
                // either barcode column; any other length is taken as typed input and matched by
                // substring.
                if(barcode.length == 17 || barcode.length == 13) {

                    //扫描输入，根据商品条码精确匹配获取商品
                    Log.d("扫描输入",barcode)
                    select(Table.INVENTORY_ITEM, "*")
                        .whereArgs(
                            "docno = {docno} AND (barcode_long = {barcode} OR barcode_short = {barcode})",
                            "docno" to docno,
                            "barcode" to barcode
                        )
                        .exec{
                            // On an exact match searchCount takes the row count, so two item rows
                            // sharing the barcode give searchCount 2 and the scan ends with code 3
                            // even though item was set.
                            if (count > 0) {
                                searchCount = count
                                item = parseList(classParser<InventoryItem>())[0]
                                Log.d("item:",item.toString())
                            }
                        }
                } else {
                    //用户输入，模糊匹配获取商品
                    Log.d("手动输入",barcode)
                    select(Table.INVENTORY_ITEM, "*")
                        .whereArgs("docno = {docno} AND (barcode_long LIKE {pattern} OR barcode_short LIKE {pattern})",
                            "docno" to docno,
                            "pattern" to "%" + barcode + "%")
                        .groupBy("docno,barcode_long")
                        .exec {

                            if (count == 1) {
                                item = parseSingle(classParser<InventoryItem>())
                            }

                            if (count > 1) {
                                searchCount = count
                            }
                        }
                }

                if(searchCount > 1) {
                    code = 3
                    msg = Msg.INPUT_ACCURATE_MSG
                } else {
                    Log.d("item",item.toString())
                    if(item == null) {
                        code = 1
                        msg = "盘点单不存在的商品"
                    } else {
                        TestUtil.pe("item", item!!)
                        // The new count comes from the value read during the lookup, so qty_count
                        // 5 with addQty 1 writes 6.
                        val updateResult = update(
                            Table.INVENTORY_ITEM,
                            "qty_count" to item!!.qty_count.plus(addQty)
                        ).whereArgs("id = {id}", "id" to item!!.id).exec()
                        if(updateResult == 0) {
                            code = 2
                            msg = "更新盘点数量失败"
                        } else {
                            //非17位条码时记录商品的长条码
                            var  recordBarcode = barcode
                            // A 13-digit or typed barcode is stored in the record as the item's
                            // long barcode; only a 17-digit scan is stored as entered.
                            if(barcode.length != 17){
                                recordBarcode = item!!.barcode_long
                            }
                            //在本地插入盘点记录，标记为未上传
                            val insertScanInResult = insert(
                                Table.INVENTORY_CHECK_ITEM,
                                "docno" to docno,
                                "shelf_no" to shelfNo,
                                "barcode" to recordBarcode,
                                "barcode_long" to item!!.barcode_long,
                                "serialno" to item!!.serialno,
                                "m_product_id__name" to item!!.m_product_id__name,
                                "m_attributesetinstance_id__id" to item!!.m_attributesetinstance_id__id,
                                "is_upload" to 0,
                                "image_url" to item!!.image_url,
                                "qty" to addQty,
                                "time" to TimeUtil.getNowTime()
                            )
                            // Anko's insert returns -1 when SQLite rejects the row, which maps to
                            // code 4.
                            if(insertScanInResult == -1L) {
                                code = 4
                                msg = "添加盘点记录失败"
                            } else {
                                // Reads back the newest record for this docno by highest id, the
                                // row just inserted in this transaction, to learn its id.
                                val checkItem: InventoryCheckItem = select(Table.INVENTORY_CHECK_ITEM, "*")
                                    .whereArgs("docno = {docno}",
                                        "docno" to docno)
                                    .orderBy("id DESC")
                                    .limit(1)
                                    .parseSingle(classParser<InventoryCheckItem>())
                                mInsertItemMap = mutableMapOf(
                                    "barcode_long" to item!!.barcode_long,
                                    "serialno" to item!!.serialno,
                                    "id" to checkItem.id,
                                    "qty" to addQty
                                )
                            }
                        }
                    }
                }
            }
        }
        // True only when no step above set an error code.
        return (code == 0)
    }

    /**
     * 扫描减少,
     *  docno 单据号
     *  barcode 商品条码
     *  delId  要删除的盘点记录 id
     *  shelfNo 当前货位 --- 未使用
     */
    override fun delScanInItem(docno: String, barcode: String, delId: Int, shelfNo: String): Boolean {

        // code and msg are not reset here, so after a successful removal they keep what an earlier
        // call left; res is the value that reports success.
        var res = false

        database.use{
            transaction {
                var item: InventoryItem? = null

                // The item is found only by an exact match on the long or short barcode, without
                // the length rule or substring matching used when adding, and only the first
                // matching row is used.
                select(Table.INVENTORY_ITEM, "*")
                    .whereArgs(
                        "docno = {docno} AND (barcode_long = {barcode} OR barcode_short = {barcode})",
                        "docno" to docno,
                        "barcode" to barcode)
                    .limit(1)
                    .exec {
                        if (count > 0) {
                            item = parseSingle(classParser<InventoryItem>())
                        }
                    }

                if(item == null) {
                    code = 1
                    msg = "盘点单不存在的商品"
                } else {
                    // Lowers qty_count by the qty the deleted record held.
                    val delQty = select(Table.INVENTORY_CHECK_ITEM, "qty").whereArgs("id = {id}", "id" to delId).exec { if (moveToFirst()) getInt(0) else 0 }
                    // If delId matches no record, delQty is 0, so the count is written back
                    // unchanged and the delete below then fails with code 3.
                    val updateResult = update(
                        Table.INVENTORY_ITEM,
                        "qty_count" to item!!.qty_count.minus(delQty)
                    ).whereArgs("id = {id}", "id" to item!!.id).exec()
                    if(updateResult == 0) {
                        code = 2
                        msg = "更新盘点数量失败"
                    } else {
                        // The delete is keyed on the record id alone, not on docno or barcode.
                        val delRes = delete(Table.INVENTORY_CHECK_ITEM, "id = {id}", "id" to delId)
                        if(delRes == 0) {
                            code = 3
                            msg = "删除盘点记录失败"
                        } else {
                            res = true
                        }
                    }
                }
            }
        }
        return res
    }
}
