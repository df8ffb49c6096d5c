/*
 * Robolectric tests that drive MainActivity's shop screens against the stub server. Each test taps
 * a row of the function list and opens an order by feeding its docno to ScanActivity. Barcodes go
 * in through the toolbar scanner or are written straight through the item models. The test then
 * presses the upload, submit, export, clear or download button and checks three things: the
 * dialogs and counters on screen, the order or document the server now holds, and the local SQLite
 * rows read back with raw SQL. Several tests write a scan inside synchronized(server) right after
 * the upload click and expect that row to stay pending.
 */
package com.velnevo.wms

import android.app.AlertDialog
import android.content.Intent
import android.os.Environment
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.velnevo.wms.activity.LoginActivity
import com.velnevo.wms.activity.NoOrderScanActivity
import com.velnevo.wms.activity.ScanActivity
import com.velnevo.wms.ui.store.`in`.model.InItemModel
import com.velnevo.wms.ui.store.inventory.model.InventoryItemModel
import com.velnevo.wms.ui.store.noOrder.model.InItemModel as NoOrderModel
import com.velnevo.wms.ui.store.out.model.OutItemModel
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StubServer
import java.io.File

class UploadTest : AppTest() {
    /**
     * Kept as a controller, not just the activity, so scan() can pause and resume MainActivity
     * around the scanner as a real screen switch would.
     */
    private lateinit var mainC: ActivityController<MainActivity>
    private val main get() = mainC.get()

    /** Logged in, no pause between scans; MainActivity on ShopFragment. */
    private fun start() {
        loggedIn()
        // Written with commit(), which is synchronous, before MainActivity is launched.
        prefs("setting").edit().putFloat("scan_interval", 0f).commit()
        mainC = launch(MainActivity::class.java)
        idle()
    }

    private fun <T : View> view(id: Int): T = main.findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun click(id: Int) { view<View>(id).performClick(); idle() }

    /** Taps a row of ShopFragment's function list. */
    private fun tapRow(name: String) {
        val list = view<RecyclerView>(R.id.shopFunList)
        // Rows are picked by the digit that starts their name: "3.盘点单" gives '3' - '1' = 2, the
        // third adapter position.
        val pos = name[0] - '1'
        list.scrollToPosition(pos)
        // A row that was just scrolled to is bound only after layout, so its holder is polled for
        // rather than read at once.
        waitFor { list.findViewHolderForAdapterPosition(pos) != null }
        list.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<TextView>(R.id.name).performClick()
        idle()
    }

    /** Opens an order as ShopFragment does: tap its row, scan the docno, hand the result back. */
    private fun openOrder(row: String, docno: String, loaded: Int?, pick: Int? = null) {
        tapRow(row)
        // When pick is given, a list dialog is expected first, and its item at that index is
        // chosen before the scanner result is handled.
        if (pick != null) { waitFor { dialog() != null }; shadowOf(dialog()).clickOnItem(pick); idle() }
        val started = shadowOf(main).nextStartedActivityForResult
        // ScanActivity is built from the intent MainActivity started for result, so it sees the
        // same extras.
        val scan = Robolectric.buildActivity(ScanActivity::class.java, Intent(started.intent)).setup().get()
        // The docno arrives as a camera decode would; ScanActivity's result code and intent are
        // then handed back to MainActivity as its activity result.
        scan.onScanQRCodeSuccess(docno)
        shadowOf(main).receiveResult(started.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        // A null loaded id skips the wait, for loads that are expected to fail.
        if (loaded != null) waitFor { main.findViewById<View>(loaded) != null }
    }

    /**
     * The download button exists only on the opened screen, so its presence marks that the
     * screen's view is in place.
     */
    private fun openScreen(row: String) { tapRow(row); waitFor { main.findViewById<View>(R.id.download_barcode_btn) != null } }

    /**
     * A download counts as done only once its success dialog is confirmed.
     */
    private fun downloadBarcodes() { click(R.id.download_barcode_btn); ok(dialogWith("更新条码信息成功")) }

    private fun back() { main.onBackPressed(); idle() }

    private val db get() = MyApplication.MyDatabaseOpenHelper.getInstance(app)

    private fun count(table: String) = rows("SELECT COUNT(*) FROM $table")[0][0]!!.toInt()

    /** Opens the toolbar scanner of the open document and feeds it barcodes as the camera does. */
    private fun scan(vararg codes: String) {
        // The menu id is spelled action_sacn as it stands in R; the started intent is read back by
        // started(main) below.
        shadowOf(main).clickMenuItem(R.id.action_sacn)
        // Lifecycle order follows a real switch: MainActivity pauses, the scanner is created and
        // resumed, the scanner pauses, MainActivity resumes, and then the scanner is stopped and
        // destroyed.
        mainC.pause()
        val c = Robolectric.buildActivity(ScanActivity::class.java, started(main)).setup()
        // idle() after each code lets that scan be handled before the next one arrives.
        codes.forEach { c.get().onScanQRCodeSuccess(it); idle() }
        c.pause()
        mainC.resume()
        c.stop().destroy()
        idle()
    }

    /**
     * Each result row becomes a list of column strings; a SQL NULL stays null.
     */
    private fun rows(sql: String): List<List<String?>> = db.use {
        rawQuery(sql, null).use { c -> generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { c.getString(it) } else null }.toList() }
    }

    /** Waits for an input dialog and returns it with its field. */
    private fun inputDialog(): Pair<AlertDialog, EditText> {
        // A dialog without a text field does not satisfy the wait, so earlier plain dialogs are
        // passed over.
        waitFor { dialog()?.window?.decorView?.let { find(it, EditText::class.java) } != null }
        return dialog()!! to find(dialog()!!.window!!.decorView, EditText::class.java)!!
    }

    /** In-stock upload: scans go up per barcode, QTYIN rises on the server, local rows are marked (a scan made meanwhile stays pending); then nothing is left. */
    @Test fun uploadInStockScans() {
        start()
        openOrder("1.入库单", "IN20240001", R.id.upload_btn)
        scan("TS1712EW8P0974779", "TS1712EW8P0974779", "6920000000031")
        // Three scans, one row each, give a pending count of 3 before the upload.
        assertEquals("3", text(R.id.not_upload_count))
        // The extra row is written right after the upload click, while this thread still holds the
        // server object's monitor; the checks below expect it to stay unsent.
        synchronized(server) { click(R.id.upload_btn); assertTrue(InItemModel(db).addScanInItem("IN20240001", "6920000000012", 1)) }
        ok(dialogWith("数据上传成功"))
        // Per-line done counts on the server: the repeated barcode adds 2 to one line and the
        // other scan adds 1 to another.
        assertEquals(listOf(2, 0, 1), server.order("IN20240001")!!.items.map { it.done })
        // The three sent rows are marked is_upload = 1, and the row added during the upload stays
        // 0.
        assertEquals(listOf(listOf("0", "1"), listOf("1", "3")), rows("SELECT is_upload, COUNT(*) FROM in_check_item GROUP BY is_upload"))
        // The counter drops to 1 only after the screen refreshes, hence the wait.
        waitFor { text(R.id.not_upload_count) == "1" }
        click(R.id.upload_btn)
        ok(dialogWith("数据上传成功"))
        assertEquals("0", text(R.id.not_upload_count))
        click(R.id.upload_btn)
        ok(dialogWith("没有未上传的数据"))
    }

    /** Out-stock upload: "确认上传吗？" and the difference warning send the not-uploaded scans; the order is submitted by the user, local rows marked. */
    @Test fun uploadOutStockScans() {
        start()
        openOrder("2.出库单", "OUT20240001", R.id.submit_btn)
        scan("TS6077RY3N7679538", "TS6077RY3N7679538", "6920000000022")
        assertEquals("3", text(R.id.not_upload_count))
        click(R.id.submit_btn)
        // The confirm dialog and the difference warning both have to be accepted before the upload
        // runs.
        ok(dialogWith("确认上传吗？"))
        ok(dialogWith("3个商品有差异，是否继续提交"))
        ok(dialogWith("数据上传成功"))
        val o = server.order("OUT20240001")!!
        assertEquals(listOf(2, 1, 0), o.items.map { it.done })
        // Besides the item counts, the upload also sets the order's status to "2" and records the
        // user as submitter.
        assertEquals("2" to "测试员", o.status to o.submittedBy)
        // All three scanned units are in marked rows: one group with is_upload 1 and SUM(qty_out)
        // 3.
        assertEquals(listOf(listOf("1", "3")), rows("SELECT is_upload, SUM(qty_out) FROM out_check_item GROUP BY is_upload"))
        assertEquals("0", text(R.id.not_upload_count))
    }

    /** Inventory upload: scans go to the server's shelf lines, local rows marked; a second upload has nothing. */
    @Test fun uploadInventoryScans() {
        start()
        openOrder("3.盘点单", "PD20240001", R.id.upload_btn)
        scan("TS1712EW8P0974779", "TS1712EW8P0974779", "6920000000021")
        assertEquals("3", text(R.id.tot_not_upload_count))
        click(R.id.upload_btn)
        ok(dialogWith("数据上传成功"))
        // Four server lines: the repeated code gives 2 on one line and the other code gives 1 on
        // another.
        assertEquals(listOf(2, 0, 1, 0), server.order("PD20240001")!!.items.map { it.done })
        assertEquals(listOf(listOf("1", "3")), rows("SELECT is_upload, SUM(qty) FROM inventory_check_item GROUP BY is_upload"))
        assertEquals("0", text(R.id.tot_not_upload_count))
        click(R.id.upload_btn)
        ok(dialogWith("没有未上传的盘点数据"))
    }

    /** No-order upload: the upload creates a document whose DOCNO is stored on the sent rows (a scan made meanwhile stays pending). */
    @Test fun uploadNoOrderScans() {
        start()
        openScreen("5.无单入库")
        downloadBarcodes()
        // Scans are written straight through the model; 6920000000031 resolves through the
        // downloaded barcode table to JK2402BL0M2402011, as the expected document lines show.
        listOf("TS1712EW8P0974779", "TS1712EW8P0974779", "6920000000031").forEach { assertTrue(NoOrderModel(db).addScanInBoxItem("PO1", "B1", it, 1)) }
        synchronized(server) { click(R.id.upload_btn); assertTrue(NoOrderModel(db).addScanInBoxItem("PO1", "B2", "6920000000031", 1)) }
        ok(dialogWith("数据上传成功"))
        val doc = server.data.docs.single()
        // The new document's number is generated, so only its QR prefix is checked.
        assertTrue(doc.docno.startsWith("QR"))
        // Lines are grouped by order, box and barcode: the two equal scans give QTY 2, and the
        // resolved short code gives QTY 1.
        assertEquals(listOf("PO1 B1 JK2402BL0M2402011 1", "PO1 B1 TS1712EW8P0974779 2"),
            doc.lines.map { "${it["ORDER_NO"]} ${it["BOX_NO"]} ${it["BARCODE"]} ${it["QTY"]}" })
        // The pending row keeps an empty docno, and the sent rows all carry the new document's
        // number.
        assertEquals(listOf(listOf("0", ""), listOf("1", doc.docno)), rows("SELECT DISTINCT is_upload, m_other_inout_docno FROM no_order_in_item ORDER BY is_upload"))
        waitFor { text(R.id.not_upload_count) == "1" }
        click(R.id.upload_btn)
        ok(dialogWith("数据上传成功"))
        assertEquals("0", text(R.id.not_upload_count))
        click(R.id.upload_btn)
        ok(dialogWith("没有未上传的数据"))
    }

    /** Scan-out upload and return depot: depots load (first shown), the selector changes it, the upload creates a TH document there. */
    @Test fun uploadScanOutToChosenDepot() {
        start()
        openScreen("4.扫码退货")
        // Depots are loaded when the screen opens, and the first one is shown before any choice is
        // made.
        waitFor { text(R.id.return_depot) == "总仓" }
        downloadBarcodes()
        scan("TS1712EW8P0974779", "TS1712EW8P0974779", "6920000000012")
        click(R.id.return_depot_layout)
        // Item 1 of the depot selector is the second depot, which the label must then show.
        shadowOf(dialog()).clickOnItem(1)
        waitFor { text(R.id.return_depot) == "二号仓" }
        click(R.id.upload_btn)
        ok(dialogWith("目前共扫码3件商品，确定上传数据创建单据吗？"))
        // Only the start of the message is matched because the document number is generated; the
        // full text is compared with the server's docno below.
        val done = dialogWith("数据上传成功，已创建出库单：TH")
        val doc = server.data.docs.single()
        assertEquals("数据上传成功，已创建出库单：" + doc.docno, shadowOf(done).message.toString())
        assertEquals(listOf("二号仓", "测试员", "一号店"), listOf(doc.returnDepot, doc.userName, doc.storeName))
        // 6920000000012 is stored under its long barcode, so there are two lines: 2 of one code
        // and 1 of the other.
        assertEquals(listOf("TS4042AW6C8719933 1", "TS1712EW8P0974779 2"), doc.lines.map { "${it["BARCODE"]} ${it["QTY"]}" })
        // Unlike the order screens, scan-out rows are deleted by the upload rather than marked.
        assertEquals(0, count("scan_out_item"))
        ok(done)
        // After the success dialog is confirmed, the scanned quantity reads 0.
        assertEquals("0", text(R.id.check_qty))
    }

    /** Differing lines ask for a reason; the order is submitted with it and cleared locally; a second submit is refused. */
    @Test fun submitInStockWithDiffReason() {
        start()
        openOrder("1.入库单", "IN20240001", R.id.submit_btn)
        scan("TS1712EW8P0974779", "TS1712EW8P0974779")
        click(R.id.submit_btn)
        // Two scans of one barcode leave 3 items differing, so submit asks for a reason before
        // sending.
        ok(dialogWith("3个商品有差异，是否继续提交？继续提交请输入差异原因"))
        val (d, reason) = inputDialog()
        assertEquals("请输差异原因", reason.hint.toString())
        // The reason typed into the input dialog is what the server stores as diffReason.
        reason.setText("少到货")
        ok(d)
        ok(dialogWith("单据提交成功"))
        val o = server.order("IN20240001")!!
        assertEquals(listOf("2", "少到货"), listOf(o.status, o.diffReason))
        assertEquals(listOf(2, 0, 0), o.items.map { it.done })
        // A successful submit empties both local in-stock tables.
        assertEquals(listOf(0, 0), listOf(count("in_item"), count("in_check_item")))
        // The successful submit is expected to start MainActivity.
        assertEquals(MainActivity::class.java.name, started(main).component!!.className)
        click(R.id.submit_btn)
        ok(dialogWith("单据已提交，不能重复提交！"))
    }

    /** No rows → "无导出数据"; else the named .xlsx holds the 5 headers and one row per order, box and barcode. */
    @Test fun exportNoOrderRecordsToExcel() {
        start()
        openScreen("5.无单入库")
        click(R.id.create_excel_btn)
        ok(dialogWith("无导出数据"))
        downloadBarcodes()
        listOf(Triple("PO1", "B1", "TS1712EW8P0974779"), Triple("PO1", "B1", "TS1712EW8P0974779"), Triple("PO1", "B3", "TS1712EW8P0974779"), Triple("PO2", "B2", "6920000000031")).forEach { (po, box, code) ->
            NoOrderModel(db).addScanInBoxItem(po, box, code, 1)
        }
        click(R.id.create_excel_btn)
        // The name field is prefilled, and accepting it writes samplewms/excles/<name>.xlsx under
        // external storage.
        val (d, name) = inputDialog()
        assertEquals("无单入库记录", name.text.toString())
        ok(d)
        ok(dialogWith("导出成功"))
        // Every cell is read with stringCellValue, which POI refuses on numeric cells, so the
        // quantity column must have been written as text.
        val cells = XSSFWorkbook(File(Environment.getExternalStorageDirectory(), "samplewms/excles/无单入库记录.xlsx")).use { wb ->
            wb.getSheetAt(0).map { r -> r.map { it.stringCellValue } }
        }
        // Four inserts give three rows: PO1/B1 is summed to 2, the 调整单号 column is empty, and
        // 6920000000031 is written as its long barcode.
        assertEquals(listOf(listOf("记录单号", "箱号", "调整单号", "条码", "数量"), listOf("PO1", "B1", "", "TS1712EW8P0974779", "2"),
            listOf("PO1", "B3", "", "TS1712EW8P0974779", "1"), listOf("PO2", "B2", "", "JK2402BL0M2402011", "1")), cells)
    }

    /** Inventory, no-order and scan-out records are cleared after the warning. */
    @Test fun clearAllLocalRecords() {
        start()
        openOrder("3.盘点单", "PD20240001", R.id.upload_btn)
        scan("TS1712EW8P0974779", "6920000000021")
        // Page 2 of the pager holds the scanned-records list and its clear button.
        view<ViewPager>(R.id.pager).currentItem = 2
        waitFor { main.findViewById<View>(R.id.truncate_inventory_items) != null }
        val list = view<RecyclerView>(R.id.recycleCheckList)
        assertEquals(2, list.adapter!!.itemCount)
        click(R.id.truncate_inventory_items)
        ok(dialogWith("清空盘点数据是不能恢复的！确定清空吗？"))
        assertEquals(0, count("inventory_check_item"))
        assertEquals(0, list.adapter!!.itemCount)
        // After clearing, the screen refreshes and the counted quantities of the order's items
        // fall back to 0.
        waitFor { toast() == "刷新成功" && rows("SELECT SUM(qty_count) FROM inventory_item")[0][0] == "0" }
        back()
        openScreen("5.无单入库")
        downloadBarcodes()
        // One row is enough to check that clear_all_btn empties the table and resets both
        // counters.
        NoOrderModel(db).addScanInBoxItem("PO1", "B1", "TS1712EW8P0974779", 1)
        click(R.id.clear_all_btn)
        ok(dialogWith("是否清空无单入库数据，清空后不能恢复！"))
        assertEquals(0, count("no_order_in_item"))
        waitFor { text(R.id.tot_lines) == "0" && text(R.id.check_qty) == "0" }
        back()
        openScreen("4.扫码退货")
        downloadBarcodes()
        scan("TS1712EW8P0974779", "TS4042AW6C8719933")
        click(R.id.clear_all_btn)
        ok(dialogWith("是否清数据，清空后不能恢复！"))
        assertEquals(0, count("scan_out_item"))
        waitFor { text(R.id.check_qty) == "0" }
    }

    /** Ending an inventory removes that document's rows and keeps another stored inventory's. */
    @Test fun endInventory() {
        start()
        // PD20240002 is opened first only so that it is stored locally before the other inventory
        // is opened.
        openOrder("3.盘点单", "PD20240002", R.id.over_btn)
        back()
        // With another inventory stored, a list dialog is awaited and its item 0 is picked.
        openOrder("3.盘点单", "PD20240001", R.id.over_btn, pick = 0)
        scan("TS1712EW8P0974779")
        click(R.id.over_btn)
        ok(dialogWith("确定结束盘点吗？结束盘点会清空当前盘点单的相关数据！"))
        // Only PD20240002 is left, with one order row and two item rows; the ended order's rows
        // are gone.
        assertEquals(listOf(listOf("PD20240002", "1", "2")), rows("SELECT o.docno, COUNT(DISTINCT o.id), COUNT(i.id) FROM inventory_order o " +
            "LEFT JOIN inventory_item i ON i.docno = o.docno GROUP BY o.docno"))
        // The single scan of the ended inventory is removed as well.
        assertEquals(0, count("inventory_check_item"))
    }

    /** Both barcode lists are downloaded into their tables; a second download replaces, not adds. */
    @Test fun downloadBarcodeLists() {
        start()
        openScreen("5.无单入库")
        downloadBarcodes()
        // Downloading twice still leaves 9 rows, so each download replaces the table.
        downloadBarcodes()
        waitFor { text(R.id.barcode_count) == "9" }
        assertEquals(9, count("barcode"))
        // The long barcode's row carries its 13-digit code in forcode, which is how short codes
        // are resolved elsewhere in these tests.
        assertEquals(listOf(listOf("6920000000031", "JK2402", "2005")),
            rows("SELECT forcode, m_product_id__name, m_attributesetinstance_id__id FROM barcode WHERE barcode = 'JK2402BL0M2402011'"))
        // The trigger aborts the insert of one barcode, making the next download fail part way
        // through.
        db.use { execSQL("CREATE TRIGGER t BEFORE INSERT ON barcode WHEN NEW.barcode = 'JK2402BL0M2402011' BEGIN SELECT RAISE(ABORT, 'full'); END") }
        click(R.id.download_barcode_btn)
        ok(dialogWith("更新条码信息失败，请重新更新"))
        // After the failed download the table still holds its 9 rows, so a failure leaves no
        // partial list.
        assertEquals(9, count("barcode"))
        back()
        openScreen("4.扫码退货")
        downloadBarcodes()
        waitFor { text(R.id.barcode_count) == "7" }
        // The return list has 7 rows, and none of them is PT2403GY0L2403012.
        assertEquals(listOf(listOf("7", "0")), rows("SELECT COUNT(*), SUM(barcode = 'PT2403GY0L2403012') FROM return_allow_barcode"))
    }

    /** NoOrderScanActivity records each barcode (Enter) under the typed order and box numbers; a long or short code not downloaded is refused. */
    @Test fun noOrderScanWithOrderAndBox() {
        start()
        openScreen("5.无单入库")
        downloadBarcodes()
        shadowOf(main).clickMenuItem(R.id.action_sacn)
        val started = started(main)
        assertEquals(NoOrderScanActivity::class.java.name, started.component!!.className)
        val a = Robolectric.buildActivity(NoOrderScanActivity::class.java, started).setup().get()
        fun enter(id: Int, s: String) = a.findViewById<EditText>(id).run {
            setText(s)
            // Enter is sent as a down event and then an up event, as a hardware key or scanner
            // would send it.
            dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
            idle()
        }
        enter(R.id.barcode_item_input, "2402012")
        ok(dialogWith("请先扫描商品单号"))
        enter(R.id.order_no_input, "PO1")
        enter(R.id.box_no_input, "B1")
        // The 7-digit and the 13-digit codes are both accepted and stored under their long
        // barcodes, as the rows checked below show.
        enter(R.id.barcode_item_input, "2402012")
        enter(R.id.barcode_item_input, "6920000000011")
        // A 5-character code fails the length rule of 7, 13 or 17.
        enter(R.id.barcode_item_input, "12345")
        ok(dialogWith("输入条码长度只能是7位、13位、17位"))
        enter(R.id.barcode_item_input, "XX2401RD0M2409999")
        ok(dialogWith("查找本地条码不存在"))
        enter(R.id.barcode_item_input, "6920000009999")
        ok(dialogWith("查找本地条码不存在"))
        assertEquals("2", a.findViewById<TextView>(R.id.scan_total).text.toString())
        assertEquals(listOf(listOf("PO1", "B1", "JK2402BL0L2402012", "1"), listOf("PO1", "B1", "TS1712EW8P0974779", "1")),
            rows("SELECT order_no, box_no, barcode, qty FROM no_order_in_item ORDER BY id"))
        NoOrderModel(db).run {
            // The model methods return false for a refused code and true for a recorded one, the
            // same rule the screen applies.
            assertFalse(addScanInBoxItem("PO2", "B1", "12345", 1))
            assertTrue(addScanInBoxItem("PO2", "B1", "2402011", 1))
            assertFalse(addScanInItem("PO2", "12345", 1))
            assertTrue(addScanInItem("PO2", "2402011", 1))
            // Each unknown code, including the 7-character one, is refused by addScanInItem and
            // leaves code at 4.
            listOf("TS2401R", "6920000009999", "XX2401RD0M2409999").forEach { assertFalse(addScanInItem("PO2", it, 1)); assertEquals(4, code) }
        }
    }

    /** Upload grouping: one line per box (out) or shelf (inventory) and barcode, with the scans' summed qty; a scan made while the upload runs stays pending. */
    @Test fun uploadGroupsScansByBoxOrShelfAndBarcode() {
        start()
        openOrder("2.出库单", "OUT20240001", R.id.submit_btn)
        // The full and the 7-digit forms of TS2401BK0M2401021 in box 1 count as one barcode.
        listOf("1" to "TS6077RY3N7679538", "2" to "TS6077RY3N7679538", "1" to "2401021", "1" to "6920000000022").forEach { (box, code) ->
            assertTrue(OutItemModel(db).addScanInBoxItem("OUT20240001", box, code, 1))
        }
        click(R.id.submit_btn)
        ok(dialogWith("确认上传吗？"))
        // The warning is matched by part of its text only; the box-3 row is written under the
        // server's monitor and must stay pending.
        synchronized(server) { ok(dialogWith("个商品有差异")); assertTrue(OutItemModel(db).addScanInBoxItem("OUT20240001", "3", "TS6077RY3N7679538", 1)) }
        ok(dialogWith("数据上传成功"))
        // Out lines by box, item and summed qty: box 1 has 2 of item 106 and 1 of item 107, and
        // box 2 has 1 of item 106.
        assertEquals(listOf("1 106 2", "1 107 1", "2 106 1"), server.order("OUT20240001")!!.lines.map { "${it.place} ${it.itemId} ${it.qty}" }.sorted())
        assertEquals(listOf(listOf("3")), rows("SELECT box_num FROM out_check_item WHERE is_upload = 0"))
        back()
        openOrder("3.盘点单", "PD20240001", R.id.upload_btn)
        // 6920000000011 resolves to the same item as TS2401RD0M2401011, so shelf A-01 sums to 2
        // for item 114.
        listOf("A-01" to "TS1712EW8P0974779", "A-02" to "TS1712EW8P0974779", "A-01" to "6920000000011", "A-01" to "TS6077RY3N7679538").forEach { (shelf, code) ->
            assertTrue(InventoryItemModel(db).addScanInItem("PD20240001", code, shelf, 1))
        }
        synchronized(server) { click(R.id.upload_btn); assertTrue(InventoryItemModel(db).addScanInItem("PD20240001", "TS1712EW8P0974779", "B-01", 1)) }
        ok(dialogWith("数据上传成功"))
        assertEquals(listOf("A-01 114 2", "A-01 116 1", "A-02 114 1"), server.order("PD20240001")!!.lines.map { "${it.place} ${it.itemId} ${it.qty}" }.sorted())
        // Only the B-01 scan made during the upload is left unsent.
        assertEquals(listOf(listOf("B-01")), rows("SELECT shelf_no FROM inventory_check_item WHERE is_upload = 0"))
    }

    /** Error envelope: a server refusal shows its msg and leaves rows pending; no answer gives "网络请求失败" and the load's retry. */
    @Test fun serverErrorsReachTheUser() {
        start()
        openOrder("1.入库单", "IN20240001", R.id.upload_btn)
        scan("TS1712EW8P0974779")
        // With its in-orders cleared, the server refuses the upload with its own message, which
        // the app shows.
        server.data.inOrders.clear()
        click(R.id.upload_btn)
        ok(dialogWith("单据不存在"))
        // With the server stopped, the request fails at the network level.
        server.stop()
        click(R.id.upload_btn)
        ok(dialogWith("网络请求失败"))
        // Neither failure marked the scanned row.
        assertEquals(listOf(listOf("0")), rows("SELECT is_upload FROM in_check_item"))
        back()
        // loaded is null because this load is expected to fail and offer a retry.
        openOrder("2.出库单", "OUT20240001", null)
        val retry = dialogWith("网络请求失败，重新发起请求吗？")
        // A fresh server is started before the retry is confirmed, so the repeated load succeeds
        // and shows the docno.
        server = StubServer.start()
        ok(retry)
        waitFor { main.findViewById<TextView>(R.id.docno)?.text == "OUT20240001" }
        // A login with a password the server rejects shows its error dialog.
        val login = launch(LoginActivity::class.java).get()
        login.findViewById<EditText>(R.id.account).setText("test")
        login.findViewById<EditText>(R.id.password).setText("654321")
        login.findViewById<Button>(R.id.login_btn).performClick()
        ok(dialogWith("账号或密码错误"))
    }
}
