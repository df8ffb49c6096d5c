/*
 * Keeps the local receiving-check records for one in-order in SQLite. addScanInItem resolves a
 * barcode to a single IN_ITEM row, raises that row's qty_in and writes an IN_CHECK_ITEM record,
 * leaving a summary of the record in mInsertItemMap. delScanInItem takes one record back out. Both
 * methods work inside database.use and transaction, so return@transaction ends the block early,
 * and after a false result callers read code and msg.
 */
package com.velnevo.wms.ui.store.`in`.model

import android.database.sqlite.SQLiteDatabase
import android.util.Log

import com.velnevo.wms.MyApplication
import com.velnevo.wms.ui.base.Config
import com.velnevo.wms.ui.base.DbModel
import com.velnevo.wms.ui.base.Msg
import com.velnevo.wms.ui.base.Table
import com.velnevo.wms.utils.TimeUtil

import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.transaction
import org.jetbrains.anko.db.update

/**
 * Scans raise IN_ITEM.qty_in and add one IN_CHECK_ITEM row; deletes lower it and remove the row.
 * Outcomes left in code/msg: 1 not in order, 2 IN_ITEM update failed, 3 check row insert or delete
 * failed, 4 ambiguous barcode, 6 barcode too short.
 */
class InItemModel(db: MyApplication.MyDatabaseOpenHelper):DbModel(){

    /**
     * 0 means success. Only addScanInItem resets it to 0 at its start.
     */
    override var code: Int = 0
    /**
     * Assigned only after a successful add; reading it before the first success throws.
     */
    override lateinit var mInsertItemMap: Map<String, Any>
    override var msg: String = ""
    var database = db

    /**
     * 扫描添加入库验货商品记录
     */
    override fun addScanInItem(docno: String, barcode: String, addQty:Int) :Boolean{
        // Clears the outcome of any earlier call before this one begins.
        code = 0
        Log.d("InItemModel","addScanInItem...")
        // Stays 1 unless the fuzzy search matches more than one barcode group.
        var searchCount = 1
        // A barcode that is too short is rejected before the database is opened.
        if (barcode.length < Config.BARCODE_MIN_LENGTH) {
            code = 6
            msg = Msg.BARCODE_MIN_LENGTH
            return false
        }
        database.use {
            transaction {
                //-----------------------------根据条件，精确或模糊查询入库商品
                var item: InItem? = null
                // Lengths 17 and 13 are treated as a complete long or short barcode and need an
                // exact match. Any other length is a substring search; for example, "2401011"
                // becomes LIKE "%2401011%".
                if (barcode.length == 17 || barcode.length == 13) {
                    //精确查找一条记录
                    item = findItem(this, docno, barcode)
                } else {
                    //模糊查找，按 barcode_long 分组看有几个商品
                    select(Table.IN_ITEM, "*")
                            .whereArgs("docno = {docno} AND " +
                                    "(barcode_long LIKE {pattern} OR barcode_short LIKE {pattern})",
                                    "docno" to docno, "pattern" to "%$barcode%")
                            .groupBy("docno,barcode_long")
                            .exec {
                                // count is the number of barcode_long groups that match. Exactly
                                // one is parsed as the item, and zero leaves item null, which
                                // leads to code 1.
                                if (count == 1) {
                                    item = parseSingle(classParser())
                                }
                                // Two or more products match, so the scan is ambiguous and ends
                                // with code 4 below.
                                if (count > 1) {
                                    searchCount++
                                }
                            }
                }
                if (searchCount > 1) {
                    code = 4
                    msg = Msg.INPUT_ACCURATE_MSG
                    return@transaction
                }
                if (null == item) {
                    code = 1
                    msg = "订单不存在的商品"
                    return@transaction
                }
                //-----------------------------end

                // No cap at qty: receiving more than ordered is a difference the submit asks a reason for.
                //更新商品表入库数量
                val affectRow = update(Table.IN_ITEM, "qty_in" to item!!.qty_in + addQty)
                        .whereArgs("id = {id}", "id" to item!!.id).exec()
                // The update above writes qty_in + addQty, for example 1 + 2 = 3. Zero affected
                // rows means no row has that id.
                if (affectRow == 0) {
                    code = 2
                    msg = "更新入库数量失败"
                    return@transaction
                }
                // The record copies the item's long barcode and product details and starts with
                // is_upload 0.
                val checkItemId = insert(Table.IN_CHECK_ITEM,
                        "docno" to docno,
                        "barcode" to item!!.barcode_long,
                        "m_product_id__name" to item!!.m_product_id__name,
                        "m_attributesetinstance_id__id" to item!!.m_attributesetinstance_id__id,
                        "qty_in" to addQty,
                        "image_url" to item!!.image_url,
                        "is_upload" to 0,
                        "time" to TimeUtil.getNowTime())
                // SQLite insert returns -1 on failure, so any id of 0 or less is treated as
                // failed.
                if (checkItemId <= 0L) {
                    code = 3
                    msg = "添加入库记录失败"
                    return@transaction
                }
                //返回添加的记录
                val checkInItem = select(Table.IN_CHECK_ITEM, "*")
                        .whereArgs("id = {id}", "id" to checkItemId)
                        .parseSingle(classParser<InCheckItem>())
                // The record is read back so the map carries its row id, which a later
                // delScanInItem call needs as delId.
                mInsertItemMap = mutableMapOf(
                        "barcode_long" to checkInItem.barcode,
                        "serialno" to "",
                        "id" to checkInItem.id,
                        "qty" to addQty)
            }
        }
        // True only when no step set a nonzero code.
        return code == 0
    }

    /**
     * 按完整的长条码或短条码精确查找单据里的一个商品
     */
    private fun findItem(db: SQLiteDatabase, docno: String, barcode: String): InItem? =
        db.select(Table.IN_ITEM, "*")
                .whereArgs("docno = {docno} AND " +
                        "(barcode_long = {barcode} OR barcode_short = {barcode})",
                        "docno" to docno, "barcode" to barcode)
                .limit(1)
                .parseOpt(classParser<InItem>())

    /**
     * 删除入库验货商品记录
     */
    override fun delScanInItem(docno: String, barcode: String, delId: Int): Boolean {
        // Stays false unless the lookup, the update and the delete all succeed.
        var res = false
        database.use {
            transaction {
                // Deletion uses only the exact lookup, so barcode must be the full long or short
                // code stored on the item.
                val item = findItem(this, docno, barcode)
                if (null == item) {
                    code = 1
                    msg = "订单不存在的商品"
                    return@transaction
                }
                //1.找到入库验货记录，获取入库数量
                val delCheckItem = select(Table.IN_CHECK_ITEM, "*")
                        .whereArgs("id = {id}", "id" to delId)
                        .parseSingle(classParser<InCheckItem>())
                //2.更新商品表
                val affectRow = update(Table.IN_ITEM,
                        "qty_in" to item.qty_in - delCheckItem.qty_in)
                        .whereArgs("id = {id}", "id" to item.id).exec()
                // qty_in was lowered by the record's quantity, for example 3 - 2 = 1. Also,
                // parseSingle above throws if no record has delId.
                if (affectRow == 0) {
                    code = 2
                    msg = "更新入库数量失败"
                    return@transaction
                }
                //3.删除入库验货记录（本地）
                if (delete(Table.IN_CHECK_ITEM, "id = {id}", "id" to delId) == 0) {
                    code = 3
                    msg = "删除入库记录失败"
                    return@transaction
                }
                // Set only after both the update and the delete went through.
                res = true
            }
        }
        return res
    }
}
