/*
 * Records outbound inspection scans against a local SQLite order table and reverses them. Each add
 * call first finds the order line by exact or partial barcode. Inside one transaction it then
 * raises that line's qty_out in OUT_ITEM, inserts an OUT_CHECK_ITEM row for the scan, and reads
 * the order's newest check row back into mInsertItemMap. Deletion runs the reverse: it subtracts a
 * check row's quantity from its order line and deletes that check row. Outcomes are reported
 * through the shared code and msg fields, so a caller reads them after the Boolean return.
 */
package com.velnevo.wms.ui.store.out.model

import android.util.Log

import com.velnevo.wms.MyApplication
import com.velnevo.wms.ui.base.Config
import com.velnevo.wms.ui.base.DbModel
import com.velnevo.wms.ui.base.Msg
import com.velnevo.wms.ui.base.Table
import com.velnevo.wms.utils.TestUtil
import com.velnevo.wms.utils.TimeUtil

import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.transaction
import org.jetbrains.anko.db.update
import org.jetbrains.anko.db.use

/**
 * The code, msg and mInsertItemMap fields are overwritten by each call, so they only ever describe
 * the most recent call on this instance.
 */
class OutItemModel(db: MyApplication.MyDatabaseOpenHelper):DbModel(){

    /**
     * Result codes used below: 0 success, 1 barcode not on the order, 2 qty_out update changed no
     * row, 3 check row insert or delete failed, 4 partial barcode matched several lines, 5 scan
     * would exceed the ordered quantity, 6 barcode shorter than Config.BARCODE_MIN_LENGTH.
     */
    override var code: Int = 0
    /**
     * This is assigned only on a successful add, so reading it before any add has succeeded throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var mInsertItemMap: Map<String, Any>
    override var msg: String = ""
    /**
     * Each method opens this helper through use and runs its queries on the database it yields.
     */
    var database = db

    /**
     * 扫描添加出库验货商品记录
     */
    override fun addScanInItem(docno: String, barcode: String, addQty:Int) :Boolean{
        code = 0
        Log.d("OutItemModel","addScanInItem...")
        // This starts at 1 and becomes 2 only when the partial search returns several groups, so
        // it works as an ambiguity flag rather than a real count.
        var searchCount = 1
        // The length check runs before the database is opened, so a short barcode causes no query
        // and no write.
        if (barcode.length < Config.BARCODE_MIN_LENGTH) {
            Log.d("OutItemModel", "限制条码输入最小7位")
            code = 6
            msg = Msg.BARCODE_MIN_LENGTH
            return false
        }
        // Each return@transaction below leaves the transaction block before any update or insert,
        // so codes 1, 4 and 5 change no rows.
        database.use {
            transaction {
                //-----------------------------根据条件，精确或模糊查询出库商品
                var item: OutItem? = null
                // Inputs of 13 or 17 characters are treated as complete barcodes and matched
                // exactly against either barcode column; any other length that passes the minimum
                // becomes a substring search, e.g. "12345678" is matched as LIKE '%12345678%'.
                if (barcode.length == 17 || barcode.length == 13) {
                    //精确查找一条记录
                    select(Table.OUT_ITEM, "*")
                            .whereArgs("docno = {docno} AND " +
                                    "(barcode_long = {barcode} OR barcode_short = {barcode})",
                                    "docno" to docno, "barcode" to barcode)
                            .limit(1)
                            .exec {
                                Log.d("OUT_ITEM COUNT", count.toString())
                                if (count > 0) {
                                    // With limit 1, a positive count means exactly one row, and
                                    // that row is parsed into item.
                                    item = parseSingle(classParser())
                                }
                            }
                } else {
                    //模糊查找
                    //先看模糊查询有几条
                    select(Table.OUT_ITEM, "*")
                            .whereArgs("docno = {docno} AND " +
                                    "(barcode_long LIKE {pattern} OR barcode_short LIKE {pattern})",
                                    "docno" to docno, "pattern" to "%$barcode%")
                            .groupBy("docno,barcode_long")
                            .exec {
                                Log.d("out count", count.toString())
                                // Grouping by docno and barcode_long makes rows that share one
                                // long barcode count as a single match, so only one distinct
                                // product yields an item; zero groups leave item null.
                                if (count == 1) {
                                    item = parseSingle(classParser())
                                }
                                if (count > 1) {
                                    searchCount++
                                }
                            }
                }
                // Ambiguity is checked before the missing-item test, so several partial matches
                // report code 4 rather than code 1.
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

                TestUtil.pe("item", item!!)
                //判断是否能够继续扫描
                //1.货品数量不足
                val qty = item!!.qty
                // The cap compares against the line's ordered qty, so when qty_out already equals
                // qty, any positive addQty is refused.
                val qty_out = item!!.qty_out
                // Refused (code 5) when this scan would take qty_out past qty. Example: qty 10,
                // qty_out 4 and addQty 1 write qty_out 5.
                if (qty_out + addQty <= qty) {
                    Log.d("调试","update------前")
                    //更新商品表出库数量
                    val affectRow = update(Table.OUT_ITEM, Pair("qty_out", qty_out + addQty))
                            .whereArgs("id = {id}", Pair("id", item!!.id)).exec()
                    // The update targets the line by its id, so 0 affected rows means that id no
                    // longer exists in OUT_ITEM.
                    if (affectRow == 0) {
                        //更新商品出库表条数失败
                        code = 2
                        msg = "更新出库数量失败"
                    } else {
                        // The check row stores this scan's addQty, not the new running total, and
                        // is_upload 0 marks it as not yet sent.
                        val checkItemId = insert(Table.OUT_CHECK_ITEM,
                                //订单，箱号
                                "docno" to docno,
                                "box_num" to "1",
                                //条码，商品名称，规格
                                "barcode" to item!!.barcode_long,
                                "m_product_id__name" to item!!.m_product_id__name,
                                "m_attributesetinstance_id__id" to item!!.m_attributesetinstance_id__id,
                                //图片
                                "image_url" to item!!.image_url,
                                //是否上传
                                "is_upload" to 0,
                                //出库数量
                                "qty_out" to addQty,
                                //时间
                                "time" to TimeUtil.getNowTime())
                        // A failed insert returns row id -1.
                        if (checkItemId == -1L) {
                            //插入出库验货记录失败
                            code = 3
                            msg = "添加出库记录失败"
                        } else {
                            //--------------------------------查找最后一条记录
                            //返回添加的CheckItem对象
                            Log.d("调试","insert------后")
                            // The inserted row is read back as the highest id for this order;
                            // inside the transaction the row just inserted is the one found, and
                            // parseSingle expects exactly one row.
                            val lastItem = select(Table.OUT_CHECK_ITEM, "*")
                                    .whereArgs("docno = {docno}", "docno" to docno)
                                    .orderBy("id DESC")
                                    .limit(1)
                                    .doExec().use {
                                        this.parseSingle(classParser<CheckItem>())
                                    }
                            Log.d("out last item", lastItem.toString())
                            Log.d("out barcode_long", lastItem.barcode)
                            // The returned map pairs the check row's barcode and id with this
                            // scan's quantity; serialno is set to an empty string in this method.
                            Log.d("调试","查找最后一条记录------后")
                            //--------------------------------end
                            mInsertItemMap = mutableMapOf(
                                    "barcode_long" to lastItem.barcode,
                                    "serialno" to "",
                                    "id" to lastItem.id,
                                    "qty" to addQty)
                        }
                    }
                } else {
                    // Refusal here happens before any write, so neither table changes for code 5.
                    code = 5
                    msg = "当前商品出库数量已满"
                }
            }
        }
        // Success is judged only from code, which was reset to 0 at the start of this call.
        return code  == 0

    }
    /**
     * 扫描添加出库验货商品记录,新增箱号参数
     */
    fun addScanInBoxItem(docno: String,boxNum: String ,barcode: String, addQty:Int) :Boolean{
        code = 0
        Log.d("OutItemModel","addScanInItem...")
        var searchCount = 1
        if (barcode.length < Config.BARCODE_MIN_LENGTH) {
            Log.d("OutItemModel", "限制条码输入最小7位")
            code = 6
            msg = Msg.BARCODE_MIN_LENGTH
            return false
        }
        database.use {
            transaction {
                //-----------------------------根据条件，精确或模糊查询出库商品
                var item: OutItem? = null
                // The split is the same as in addScanInItem: lengths 13 and 17 are matched
                // exactly, other lengths by substring with grouping on barcode_long.
                if (barcode.length == 17 || barcode.length == 13) {
                    //精确查找一条记录
                    select(Table.OUT_ITEM, "*")
                            .whereArgs("docno = {docno} AND " +
                                    "(barcode_long = {barcode} OR barcode_short = {barcode})",
                                    "docno" to docno, "barcode" to barcode)
                            .limit(1)
                            .exec {
                                Log.d("OUT_ITEM COUNT", count.toString())
                                if (count > 0) {
                                    item = parseSingle(classParser())
                                }
                            }
                } else {
                    //模糊查找
                    //先看模糊查询有几条
                    select(Table.OUT_ITEM, "*")
                            .whereArgs("docno = {docno} AND " +
                                    "(barcode_long LIKE {pattern} OR barcode_short LIKE {pattern})",
                                    "docno" to docno, "pattern" to "%$barcode%")
                            .groupBy("docno,barcode_long")
                            .exec {
                                Log.d("out count", count.toString())
                                if (count == 1) {
                                    item = parseSingle(classParser())
                                }
                                if (count > 1) {
                                    searchCount++
                                }
                            }
                }

                // As in addScanInItem, several partial matches stop the scan with code 4 before
                // the missing-item test runs.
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

                TestUtil.pe("item", item!!)
                //判断是否能够继续扫描
                //1.货品数量不足
                val qty = item!!.qty
                val qty_out = item!!.qty_out
                // Example: qty 10, qty_out 9 and addQty 2 give 11, which is above 10, so control
                // goes to code 5 and nothing is written.
                if (qty_out + addQty <= qty) {
                    Log.d("调试","update------前")
                    //更新商品表出库数量
                    val affectRow = update(Table.OUT_ITEM, Pair("qty_out", qty_out + addQty))
                            .whereArgs("id = {id}", Pair("id", item!!.id)).exec()
                    if (affectRow == 0) {
                        //更新商品出库表条数失败
                        code = 2
                        msg = "更新出库数量失败"
                    } else {
                        // boxNum is written exactly as passed in; nothing in this method checks
                        // it.
                        val checkItemId = insert(Table.OUT_CHECK_ITEM,
                                //订单，箱号
                                "docno" to docno,
                                "box_num" to boxNum,
                                //条码，商品名称，规格
                                "barcode" to item!!.barcode_long,
                                "m_product_id__name" to item!!.m_product_id__name,
                                "m_attributesetinstance_id__id" to item!!.m_attributesetinstance_id__id,
                                //图片
                                "image_url" to item!!.image_url,
                                //是否上传
                                "is_upload" to 0,
                                //出库数量
                                "qty_out" to addQty,
                                //时间
                                "time" to TimeUtil.getNowTime())
                        if (checkItemId == -1L) {
                            //插入出库验货记录失败
                            code = 3
                            msg = "添加出库记录失败"
                        } else {
                            //--------------------------------查找最后一条记录
                            //返回添加的CheckItem对象
                            Log.d("调试","insert------后")
                            // The new row is found as the highest id for the order, as in
                            // addScanInItem.
                            val lastItem = select(Table.OUT_CHECK_ITEM, "*")
                                    .whereArgs("docno = {docno}", "docno" to docno)
                                    .orderBy("id DESC")
                                    .limit(1)
                                    .doExec().use {
                                        this.parseSingle(classParser<CheckItem>())
                                    }
                            Log.d("out last item", lastItem.toString())
                            Log.d("out barcode_long", lastItem.barcode)
                            Log.d("调试","查找最后一条记录------后")
                            //--------------------------------end
                            mInsertItemMap = mutableMapOf(
                                    "barcode_long" to lastItem.barcode,
                                    "serialno" to "",
                                    "id" to lastItem.id,
                                    "qty" to addQty)
                        }
                    }
                } else {
                    code = 5
                    msg = "当前商品出库数量已满"
                }
            }
        }
        // True only when no branch above changed code from its starting 0.
        return code  == 0

    }
    /**
     * 删除出库验货商品记录
     */
    override fun delScanInItem(docno: String, barcode: String, delId: Int): Boolean {
        var res = false
        database.use {
            transaction {
                //-----------------------------根据条件，精确查询出库商品
                var item: OutItem? = null
                //精确查找一条记录
                select(Table.OUT_ITEM, "*")
                        .whereArgs("docno = {docno} AND " +
                                "(barcode_long = {barcode} OR barcode_short = {barcode})",
                                "docno" to docno, "barcode" to barcode)
                        .limit(1)
                        .exec {
                            // With limit 1, a positive count means one matching line, which is
                            // parsed into item.
                            if (count > 0) {
                                item = parseSingle(classParser())
                            }
                        }
                // Without a matching line nothing is read or written, and res stays false.
                if (null == item) {
                    code = 1
                    msg = "订单不存在的商品"
                    return@transaction
                }
                //-----------------------------end
                Log.d("删除出库验货记录id", delId.toString())
                //1.找到订单出库验货商品记录,获取出库数量
                val delCheckItem = select(Table.OUT_CHECK_ITEM, "*")
                        .whereArgs("id = {id}", Pair("id", delId))
                        .doExec().use {
                            // parseSingle expects exactly one check row with id delId; that row's
                            // qty_out is the amount taken back off the order line.
                            this.parseSingle(classParser<CheckItem>())
                        }
                //更新商品表
                val affectRow = update(Table.OUT_ITEM,
                        Pair("qty_out", item!!.qty_out - delCheckItem.qty_out))
                        .whereArgs("id = {id}", Pair("id", item!!.id)).exec()
                // Example: the line's qty_out is 5 and the check row's qty_out is 2, so the update
                // writes 3; 0 affected rows means the line's id was not found.
                if (affectRow == 0) {
                    //更新出库商品表条数失败
                    code = 2
                    msg = "更新入库数量失败"
                } else {
                    //删除出库商品记录（本地）
                    val delAffectRow = delete(Table.OUT_CHECK_ITEM, "id = {id}", "id" to delId)
                    // The delete matches on id alone, so 0 rows means no check row with delId
                    // existed when the delete ran.
                    if (delAffectRow == 0) {
                        //删除出库验货记录失败
                        code = 3
                        msg = "删除入库记录失败"
                    } else {
                        res = true
                    }
                }
            }
        }
        // res is true only when the line was found, its qty_out was reduced, and the check row was
        // deleted.
        return res

    }
}
