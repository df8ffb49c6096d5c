/*
 * Drives the scan screens of the in-stock, out-stock, inventory and scan-out documents under
 * Robolectric, and checks what each scan leaves in the local database and on screen. Each test
 * first opens a document through openDoc, which stores scan_input_info, navigates the way the shop
 * page does and waits for the seeded item rows. It then presses the toolbar scan button through
 * scanner, which builds ScanActivity or PdaActivity from the intent MainActivity started. Scans
 * arrive through onScanQRCodeSuccess, through the PDA field and Enter, or through the manual-input
 * dialog, and the results are read back as strings with rows and one. Some tests call the item
 * models directly to check lookup codes and quantity bookkeeping without the UI.
 */
package com.velnevo.wms

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.velnevo.wms.activity.PdaActivity
import com.velnevo.wms.activity.ScanActivity
import com.velnevo.wms.activity.adapter.ScanRecordAdapter
import com.velnevo.wms.ui.base.BaseFragment
import com.velnevo.wms.ui.store.`in`.model.InItemModel
import com.velnevo.wms.ui.store.inventory.model.InventoryItemModel
import com.velnevo.wms.ui.store.out.model.OutItemModel
import com.velnevo.wms.ui.store.scanOut.model.ScanOutItemModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Recording scans into the open document, and the lookup and quantity rules under them. */
class ScanTest : AppTest() {
    /**
     * The application's database, fetched on each access; every query helper below goes through
     * this handle.
     */
    private val db get() = (app as MyApplication).getDB()

    /**
     * Runs the query inside db.use and returns every row as a list of column strings, in cursor
     * order; an empty result gives an empty list and a NULL column gives null.
     */
    private fun rows(sql: String): List<List<String?>> = db.use {
        // generateSequence ends at the first null, which comes when moveToNext returns false, so
        // each row is copied before the cursor moves on.
        rawQuery(sql, null).use { c -> generateSequence { if (c.moveToNext()) List(c.columnCount) { c.getString(it) } else null }.toList() }
    }

    /**
     * First column of the first row, or null when the query returns nothing; for example, COUNT(*)
     * comes back as the string "3".
     */
    private fun one(sql: String) = rows(sql).firstOrNull()?.firstOrNull()

    /** Opens a document screen as ShopFragment does (scan_input_info, then its nav action) and waits until [ready]. */
    private fun openDoc(type: String, action: Int, docno: String?, ready: (MainActivity) -> Boolean): MainActivity {
        loggedIn()
        // A zero interval means back-to-back scans in a test are not held apart;
        // inStockScanThroughCamera later raises it to 30 seconds on purpose.
        prefs("setting").edit().putFloat("scan_interval", 0f).commit()
        // Written before MainActivity launches, so the document type and number are already stored
        // when the scan screens start; scan-out passes a null docno.
        prefs("scan_input_info").edit().putString("type", type).putString("docno", docno).commit()
        val main = launch(MainActivity::class.java).get()
        // A null docno opens a new scan-out document, so the destination gets is_old and the type
        // instead of a document number.
        val args = if (docno == null) bundleOf("is_old" to "yes", "type" to type) else bundleOf("docno" to docno)
        main.findNavController(R.id.nav_host_fragment).navigate(action, args)
        // Blocks until the caller's condition holds, which for the helpers below is the seeded
        // item rows appearing in the local table.
        waitFor { ready(main) }
        return main
    }

    /**
     * Each document counts as ready once its seeded rows are loaded: three in_item rows for
     * IN20240001, three out_item rows for an out order and four inventory_item rows for
     * PD20240001.
     */
    private fun openIn() = openDoc(BaseFragment.IN_STORE, R.id.action_ShopFragment_to_InStockFragment, "IN20240001") { one("SELECT COUNT(*) FROM in_item") == "3" }
    private fun openOut(docno: String) = openDoc(BaseFragment.OUT_STORE, R.id.action_ShopFragment_to_OutCheckFragment, docno) { one("SELECT COUNT(*) FROM out_item") == "3" }
    private fun openInventory() = openDoc(BaseFragment.INVENTORY_STORE, R.id.action_ShopFragment_to_InventoryFragment, "PD20240001") { one("SELECT COUNT(*) FROM inventory_item") == "4" }

    /** The toolbar's scan button on the open document, and the scanner it starts, launched with that intent. */
    private fun <T : Activity> scanner(main: MainActivity, cls: Class<T>): T {
        shadowOf(main).clickMenuItem(R.id.action_sacn)
        // The intent MainActivity started is read back, and it must name the requested scanner
        // class and carry the continuous scan type.
        val intent = started(main)
        assertEquals(cls.name, intent.component!!.className)
        assertEquals(MainActivity.SCAN_TYPE_CONTINUOUS, intent.getStringExtra("scan_type"))
        // Building the scanner from that same intent gives it exactly the extras MainActivity
        // chose.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun edit(v: View) = find(v, EditText::class.java)

    /** Waits for an input dialog whose field has [hint] (or whose title is [hint]), checks its prefill, types [value], OK. */
    private fun answer(hint: String, value: String, prefill: String? = null) {
        // Matches either a field hint or a dialog title, because this one helper answers the
        // box-number, quantity and manual-input dialogs.
        waitFor { dialog()?.let { d -> edit(d.window!!.decorView)?.hint == hint || shadowOf(d).title == hint } == true }
        val d = dialog()!!
        val e = edit(d.window!!.decorView)!!
        // A null prefill skips the check, for dialogs whose starting text is not under test.
        if (prefill != null) assertEquals(prefill, e.text.toString())
        e.setText(value)
        ok(d)
    }

    /**
     * Finds the dialog showing this text and passes it to ok; it is used for scans the screen
     * rejects.
     */
    private fun refused(text: String) = ok(dialogWith(text))

    private fun pda(p: PdaActivity, code: String) {
        val input = p.findViewById<EditText>(R.id.pda_input)
        input.setText(code)
        // Both the down and the up of Enter are sent, as one full key press.
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    }

    /**
     * The running total on the scanner, as text: for example, "5" after two single scans and three
     * more of one suffix.
     */
    private fun total(a: Activity) = a.findViewById<TextView>(R.id.scan_total).text.toString()

    /**
     * The qty_in of the order row with this long barcode, as a string, or null if there is no such
     * row.
     */
    private fun inQty(barcode: String) = one("SELECT qty_in FROM in_item WHERE barcode_long = '$barcode'")

    /** In-stock through the camera delegate: long, short (case and spaces ignored), suffix past qty; too short, not in order. */
    @Test fun inStockScanThroughCamera() {
        val scan = scanner(openIn(), ScanActivity::class.java)
        // Surrounding spaces and lower case still match the 17-character long code
        // TS2401RD0M2401011.
        scan.onScanQRCodeSuccess(" ts2401rd0m2401011 ")
        // A 13-character code is matched against the short barcode; here it lands on the L-size
        // row TS2401RD0L2401012.
        scan.onScanQRCodeSuccess("6920000000012")
        assertEquals("1", inQty("TS1712EW8P0974779"))
        assertEquals("1", inQty("TS4042AW6C8719933"))
        // Each accepted scan also writes one check row for the document, with is_upload 0.
        assertEquals(listOf(listOf("IN20240001", "TS1712EW8P0974779", "1", "0"), listOf("IN20240001", "TS4042AW6C8719933", "1", "0")),
            rows("SELECT docno, barcode, qty_in, is_upload FROM in_check_item ORDER BY id"))
        assertEquals("2", total(scan))
        // Six characters is below the 7-character minimum, so the code is refused.
        scan.onScanQRCodeSuccess("240101")
        refused("输入条码最小为7位")
        scan.onScanQRCodeSuccess("PT2403GY0M2403011")
        refused("订单不存在的商品:PT2403GY0M2403011")
        // The 7-character suffix 2402011 picks JK2402BL0M2402011, so three scans give qty_in 3 and
        // three more check rows: 2 + 3 = 5.
        repeat(3) { scan.onScanQRCodeSuccess("2402011") }
        assertEquals("3", inQty("JK2402BL0M2402011"))
        assertEquals("5", one("SELECT COUNT(*) FROM in_check_item"))
        assertEquals("5", total(scan))
        // With a 30-second interval, the next scan must still be recorded and the list adapter
        // replaced well before 30 seconds pass, or the assertion below fails.
        prefs("setting").edit().putFloat("scan_interval", 30f).commit()
        val list = scan.findViewById<RecyclerView>(R.id.recycleScanRecordList)
        // The current adapter instance is kept, so that a new one being set marks the scan as
        // handled.
        val (before, start) = Pair(list.adapter, System.currentTimeMillis())
        scan.onScanQRCodeSuccess("2402011")
        waitFor { list.adapter !== before }
        assertTrue("the UI thread waited out the scan interval", System.currentTimeMillis() - start < 30000)
    }

    /** Out-stock through the PDA field and Enter: several matches, not in order, full, too short. */
    @Test fun outStockScanThroughPdaEnter() {
        // PDA record mode makes the toolbar scan start PdaActivity instead of ScanActivity.
        prefs("setting").edit().putString("record_mode", "pda").commit()
        val p = scanner(openOut("OUT20240002"), PdaActivity::class.java)
        // Opening the out-stock scanner first asks for a box number.
        answer("箱号", "1")
        pda(p, "TS1712EW8P0974779")
        pda(p, "JK2402BL0L2402012")
        // The middle order row had no matching scan, so it stays at 0.
        assertEquals(listOf(listOf("1"), listOf("0"), listOf("1")), rows("SELECT qty_out FROM out_item ORDER BY id"))
        assertEquals(listOf(listOf("TS1712EW8P0974779", "1"), listOf("JK2402BL0L2402012", "1")), rows("SELECT barcode, qty_out FROM out_check_item ORDER BY id"))
        assertEquals("2", total(p))
        // An accepted entry empties the PDA field for the next code.
        assertEquals("", p.findViewById<EditText>(R.id.pda_input).text.toString().trim())
        // This suffix matches more than one row of the order, so it is refused rather than
        // assigned to one of them.
        pda(p, "2401011")
        refused("查找出多个条码，请输入条码的后7位")
        pda(p, "TS6077RY3N7679538")
        refused("订单不存在的商品:TS6077RY3N7679538")
        // The row already holds its full quantity after one scan, so a second scan of it is
        // refused.
        pda(p, "JK2402BL0L2402012")
        refused("当前商品出库数量已满")
        pda(p, "12345")
        refused("输入条码最小为7位")
        // Refused entries add neither check rows nor units.
        assertEquals("2", one("SELECT COUNT(*) FROM out_check_item"))
        assertEquals("2", one("SELECT SUM(qty_out) FROM out_item"))
    }

    /** Inventory through the manual-input dialog: suffix, prefilled last entry; too short, several matches. */
    @Test fun inventoryScanThroughManualInput() {
        // This shelf number is copied into each inventory check row.
        prefs("shelf").edit().putString("shelf_no", "A-02").commit()
        val scan = scanner(openInventory(), ScanActivity::class.java)
        val manual = scan.findViewById<Button>(R.id.manual_input_btn)
        assertEquals(View.VISIBLE, manual.visibility)
        manual.performClick()
        // The suffix 2401021 selects TS2401BK0M2401021.
        answer("请输入内容", "2401021")
        manual.performClick()
        // The dialog reopens with the previous entry filled in; this 13-character code counts
        // TS2401RD0M2401011.
        answer("请输入内容", "6920000000011", prefill = "2401021")
        manual.performClick()
        answer("请输入内容", "123")
        refused("输入条码最小为7位")
        manual.performClick()
        // TS2401RD matches more than one row, so it is refused.
        answer("请输入内容", "TS2401RD")
        refused("查找出多个条码")
        assertEquals(listOf(listOf("TS6077RY3N7679538", "1"), listOf("TS1712EW8P0974779", "1")),
            rows("SELECT barcode_long, qty_count FROM inventory_item WHERE qty_count > 0 ORDER BY barcode_long"))
        // The expected serialno is the first eight characters followed by the tenth:
        // TS2401BK0M2401021 gives TS2401BKM.
        assertEquals(listOf(listOf("A-02", "TS6077RY3N7679538", "TS6077RY3N7679538", "TS2401BKM", "1"), listOf("A-02", "TS1712EW8P0974779", "TS1712EW8P0974779", "TS2401RDM", "1")),
            rows("SELECT shelf_no, barcode, barcode_long, serialno, qty FROM inventory_check_item ORDER BY id"))
        assertEquals("2", total(scan))
    }

    /** Scan-out: refused before the allowed barcodes are downloaded, then 13 and 7 chars; not allowed, a piece of two, wrong length; volume-down undoes the last; a model takes a good scan after a refused one and loads order rows without a long code. */
    @Test fun scanOutScanAfterDownload() {
        // With no docno this is a new scan-out document, ready once the return depot label shows
        // the seeded value.
        val main = openDoc(BaseFragment.SCAN_OUT_STORE, R.id.action_ShopFragment_to_ScanOutStockFragment, null) { m ->
            m.findViewById<TextView>(R.id.return_depot)?.text == "总仓"
        }
        val scan = scanner(main, ScanActivity::class.java)
        // Before any allowed barcodes are downloaded, scans are refused.
        scan.onScanQRCodeSuccess("6920000000011")
        refused("没有本地商品条码数据，请先下载！")
        main.findViewById<Button>(R.id.download_barcode_btn).performClick()
        ok(dialogWith("更新条码信息成功"))
        // The download stores seven allowed barcodes locally.
        assertEquals("7", one("SELECT COUNT(*) FROM return_allow_barcode"))
        scan.onScanQRCodeSuccess("6920000000011")
        // A 13-character short code and a 7-character suffix are both accepted; they are recorded
        // as TS2401RD0M2401011 and JK2402BL0L2402012.
        scan.onScanQRCodeSuccess("2402012")
        scan.onScanQRCodeSuccess("PT2403GY0L2403012")
        refused("不在允许退货条码范围内")
        // TS2401R has seven characters but is a piece of more than one allowed barcode, so it gets
        // the same refusal as a barcode outside the list.
        scan.onScanQRCodeSuccess("TS2401R")
        refused("不在允许退货条码范围内")
        // Eleven characters fits none of the lengths 7, 13 and 17.
        scan.onScanQRCodeSuccess("69200000000")
        refused("输入条码长度只能是7位、13位、17位")
        // The expected m_product_id__name is the first six characters of the barcode.
        assertEquals(listOf(listOf("TS1712EW8P0974779", "TS2401", "1"), listOf("JK2402BL0L2402012", "JK2402", "1")),
            rows("SELECT barcode, m_product_id__name, qty FROM scan_out_item ORDER BY id"))
        assertEquals("2", total(scan))
        // Volume-down removes the newest row, JK2402BL0L2402012, which leaves one unit.
        scan.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals("删除最后一条记录", toast())
        assertEquals(listOf("TS1712EW8P0974779"), rows("SELECT barcode FROM scan_out_item").single())
        assertEquals("1", total(scan))
        // A model used directly, so that a refused 11-character scan on it can be followed by a
        // valid one.
        val model = ScanOutItemModel(db)
        assertFalse(model.addScanInItem("", "69200000000", 1))
        assertTrue(model.addScanInItem("", "2402012", 1))
        // An order row with an empty long barcode; after loadOrderData, findBarcode still reaches
        // it through its short code.
        db.use { execSQL("INSERT INTO in_item(docno, barcode_long, barcode_short) VALUES ('TH1', '', '6920000000011')") }
        assertEquals("TH1", model.loadOrderData("TH1", 1).findBarcode("6920000000011")?.get("docno"))
    }

    /** A barcode the inventory lacks is added on the server, then stored and counted; an unknown one shows the server's message. */
    @Test fun inventoryAddsMissingBarcode() {
        prefs("shelf").edit().putString("shelf_no", "B-01").commit()
        val scan = scanner(openInventory(), ScanActivity::class.java)
        // PT2403GY0M2403011 is not in the inventory document, so confirming the prompt has it
        // added on the server.
        scan.onScanQRCodeSuccess("PT2403GY0M2403011")
        ok(dialogWith("单据不存在条码:PT2403GY0M2403011，是否在系统中增加条码"))
        // The addition finishes asynchronously, so the test waits for the check row before
        // reading.
        waitFor { one("SELECT COUNT(*) FROM inventory_check_item") == "1" }
        // The new local row has book quantity 0 and count 1.
        assertEquals(listOf("0", "1", "PT2403GYM"), rows("SELECT qty_book, qty_count, serialno FROM inventory_item WHERE barcode_long = 'PT2403GY0M2403011'").single())
        assertEquals(listOf("B-01", "PT2403GY0M2403011", "1", "0"), rows("SELECT shelf_no, barcode, qty, is_upload FROM inventory_check_item").single())
        // The server's copy of the order now lists the SKU too.
        assertTrue(server.order("PD20240001")!!.items.any { it.sku == "PT2403GY0M2403011" })
        waitFor { total(scan) == "1" }
        // The server does not know this barcode, so after the same prompt its refusal text is
        // shown instead.
        scan.onScanQRCodeSuccess("XX2401RD0M2409999")
        ok(dialogWith("单据不存在条码:XX2401RD0M2409999"))
        dialogWith("系统不存在条码XX2401RD0M2409999")
        // The four seeded rows plus the one added make 5, so the unknown barcode added nothing.
        assertEquals("5", one("SELECT COUNT(*) FROM inventory_item"))
    }

    /** Volume-down removes the newest scan of this session and restores qty_in; with nothing left it does nothing. */
    @Test fun volumeDownUndoesLastScan() {
        // Two units per scan, so two scans total 4.
        prefs("record_qty").edit().putInt("qty", 2).commit()
        val main = openIn()
        val scan = scanner(main, ScanActivity::class.java)
        scan.onScanQRCodeSuccess("TS1712EW8P0974779")
        scan.onScanQRCodeSuccess("TS4042AW6C8719933")
        waitFor { total(scan) == "4" }
        // The document's pager is moved to its second page before the undo; the page 0 counters
        // are read at the end.
        val pager = main.findViewById<ViewPager>(R.id.pager).apply { currentItem = 1 }
        val down = { scan.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)) }
        // onKeyDown reports the key as handled.
        assertTrue(down())
        assertEquals("删除最后一条记录", toast())
        assertEquals("2", total(scan))
        // The newest scan, the L-size row, goes back to 0 while the M row keeps its 2.
        assertEquals("0", inQty("TS4042AW6C8719933"))
        assertEquals("2", inQty("TS1712EW8P0974779"))
        assertEquals(listOf("TS1712EW8P0974779", "2"), rows("SELECT barcode, qty_in FROM in_check_item").single())
        down()
        assertEquals("0", total(scan))
        assertEquals("0", one("SELECT SUM(qty_in) FROM in_item"))
        assertEquals("0", one("SELECT COUNT(*) FROM in_check_item"))
        pager.currentItem = 0
        assertEquals(listOf("0", "0"), listOf(R.id.check_qty, R.id.not_upload_count).map { main.findViewById<TextView>(it).text.toString() })
        val toasts = ShadowToast.shownToastCount()
        // With nothing left to undo, no new toast appears.
        down()
        assertEquals(toasts, ShadowToast.shownToastCount())
    }

    /** The record_qty dialog sets units per scan (prefilled with the current one); each next scan adds that many. */
    @Test fun recordQtySetsUnitsPerScan() {
        val scan = scanner(openIn(), ScanActivity::class.java)
        val btn = scan.findViewById<Button>(R.id.record_qty)
        assertEquals("录入数量：1", btn.text.toString())
        btn.performClick()
        // The current unit count, 1, is filled in.
        answer("录入数量", "3", prefill = "1")
        assertEquals("录入数量：3", btn.text.toString())
        assertEquals(3, prefs("record_qty").getInt("qty", 1))
        scan.onScanQRCodeSuccess("TS1712EW8P0974779")
        assertEquals("3", inQty("TS1712EW8P0974779"))
        assertEquals("3", one("SELECT qty_in FROM in_check_item"))
        assertEquals("3", total(scan))
        // The short code of the same item adds another 3, giving 6.
        scan.onScanQRCodeSuccess("6920000000011")
        assertEquals("6", inQty("TS1712EW8P0974779"))
        assertEquals("6", total(scan))
        btn.performClick()
        // An empty answer keeps 3, both on the button and in the preference.
        answer("录入数量", "", prefill = "3")
        assertEquals("录入数量：3", btn.text.toString())
        assertEquals(3, prefs("record_qty").getInt("qty", 1))
    }

    /** The box number asked on open and changed by the box_num button (prefilled with the current one) goes into each out_check_item row. */
    @Test fun boxNumberGoesToCheckRows() {
        prefs("setting").edit().putString("record_mode", "pda").commit()
        val p = scanner(openOut("OUT20240001"), PdaActivity::class.java)
        // The box number asked on open is shown on the button.
        answer("箱号", "2")
        assertEquals("箱号：2", p.findViewById<Button>(R.id.box_num).text.toString())
        pda(p, "TS6077RY3N7679538")
        p.findViewById<Button>(R.id.box_num).performClick()
        answer("箱号", "5", prefill = "2")
        assertEquals("箱号：5", p.findViewById<Button>(R.id.box_num).text.toString())
        pda(p, "TS2401BK0L2401022")
        // The suffix 2401021 records TS2401BK0M2401021 again, now under box 5.
        pda(p, "2401021")
        assertEquals(listOf(listOf("2", "TS6077RY3N7679538"), listOf("5", "TS2401BK0L2401022"), listOf("5", "TS6077RY3N7679538")),
            rows("SELECT box_num, barcode FROM out_check_item ORDER BY id"))
        p.findViewById<Button>(R.id.record_qty).performClick()
        // A non-numeric quantity is not taken, and the button stays at 1.
        answer("录入数量", "x")
        assertEquals("录入数量：1", p.findViewById<Button>(R.id.record_qty).text.toString())
        // An adapter built directly from two maps; the same holder is bound to row 0 and then to
        // row 1.
        val records = ScanRecordAdapter(listOf(mapOf("serialno" to "TS2401BKM"), mapOf("serialno" to "TS2401BK0M24010")))
        val row = records.onCreateViewHolder(FrameLayout(p), 0) as ScanRecordAdapter.ViewHolder
        records.onBindViewHolder(row, 0)
        records.onBindViewHolder(row, 1)
        // After binding the second map, whose serialno has 15 characters, the shown serialno is
        // expected to be empty.
        assertEquals("", row.serialno.text.toString())
    }

    /** The light button turns the light on (yellow icon) and off again (black icon). */
    @Test fun flashlightToggles() {
        val scan = scanner(openIn(), ScanActivity::class.java)
        val light = scan.findViewById<ImageView>(R.id.light_btn)
        light.performClick()
        // createdFromResId gives the drawable resource the icon now comes from.
        assertEquals(R.drawable.ic_highlight_yellow_36dp, shadowOf(light.drawable).createdFromResId)
        light.performClick()
        assertEquals(R.drawable.ic_highlight_black_36dp, shadowOf(light.drawable).createdFromResId)
    }

    /** In-stock lookup: 17 chars exact long, 13 exact short (not a piece of a long one), 7 suffix; a fragment of two is refused; docno must match. */
    @Test fun inStockBarcodeLookup() {
        openIn()
        // Each call uses a fresh InItemModel and returns the result together with the model's code
        // after the call.
        fun scan(barcode: String, docno: String = "IN20240001") = InItemModel(db).run { Pair(addScanInItem(docno, barcode, 1), code) }
        assertEquals(Pair(true, 0), scan("TS1712EW8P0974779"))
        assertEquals(Pair(true, 0), scan("6920000000012"))
        assertEquals(Pair(true, 0), scan("2402011"))
        // 13 characters are compared only with short barcodes, so a piece of a long code finds
        // nothing: code 1.
        assertEquals(Pair(false, 1), scan("TS2401RD0M240"))
        // TS2401RD fits more than one row: code 4.
        assertEquals(Pair(false, 4), scan("TS2401RD"))
        // The right barcode under another document number is not found: code 1.
        assertEquals(Pair(false, 1), scan("TS1712EW8P0974779", "IN20240002"))
        // Six characters is below the minimum: code 6.
        assertEquals(Pair(false, 6), scan("402011"))
        // Only the three accepted scans changed the order, one unit per row.
        assertEquals(listOf(listOf("1"), listOf("1"), listOf("1")), rows("SELECT qty_in FROM in_item ORDER BY id"))
        assertEquals(listOf(listOf("TS1712EW8P0974779"), listOf("TS4042AW6C8719933"), listOf("JK2402BL0M2402011")),
            rows("SELECT barcode FROM in_check_item ORDER BY id"))
    }

    /** Quantities: a scan adds its units (out-stock never past qty; a refused scan doesn't fail the next), deleting a record (undo or delete) takes back exactly its units. */
    @Test fun quantitiesAfterScanAndDelete() {
        val main = openIn()
        val inModel = InItemModel(db)
        assertTrue(inModel.addScanInItem("IN20240001", "TS1712EW8P0974779", 2))
        // mInsertItemMap holds the check row just inserted, and its id is what delScanInItem
        // removes later.
        val inFirst = inModel.mInsertItemMap["id"].toString().toInt()
        assertTrue(inModel.addScanInItem("IN20240001", "TS1712EW8P0974779", 4))
        assertEquals("6", inQty("TS1712EW8P0974779"))
        // Deleting the first record takes back its 2 units: 6 − 2 = 4.
        assertTrue(inModel.delScanInItem("IN20240001", "TS1712EW8P0974779", inFirst))
        assertEquals("4", inQty("TS1712EW8P0974779"))
        assertEquals(listOf("4"), rows("SELECT qty_in FROM in_check_item").single())

        val nav = main.findNavController(R.id.nav_host_fragment)
        // Leaves the in-stock page and opens the out order on the same nav controller.
        nav.popBackStack()
        nav.navigate(R.id.action_ShopFragment_to_OutCheckFragment, bundleOf("docno" to "OUT20240001"))
        waitFor { one("SELECT COUNT(*) FROM out_item") == "3" }
        val out = OutItemModel(db)
        assertFalse(out.addScanInItem("OUT20240001", "12345", 1))
        assertTrue(out.addScanInItem("OUT20240001", "TS6077RY3N7679538", 3))
        val outFirst = out.mInsertItemMap["id"].toString().toInt()
        // A second model on the same order: 3 more would make 6 and are refused with code 5, while
        // 1 more makes 4 and is accepted after that refusal.
        val full = OutItemModel(db)
        assertFalse(full.addScanInItem("OUT20240001", "TS6077RY3N7679538", 3))
        assertEquals(5, full.code)
        assertTrue(full.addScanInBoxItem("OUT20240001", "1", "TS6077RY3N7679538", 1))
        assertEquals("4", one("SELECT qty_out FROM out_item WHERE barcode_long = 'TS6077RY3N7679538'"))
        // Removing the first out record takes back its 3 of the 4 units.
        assertTrue(out.delScanInItem("OUT20240001", "TS6077RY3N7679538", outFirst))
        assertEquals("1", one("SELECT qty_out FROM out_item WHERE barcode_long = 'TS6077RY3N7679538'"))
        assertEquals(listOf("1"), rows("SELECT qty_out FROM out_check_item").single())

        nav.popBackStack()
        nav.navigate(R.id.action_ShopFragment_to_InventoryFragment, bundleOf("docno" to "PD20240001"))
        waitFor { one("SELECT COUNT(*) FROM inventory_item") == "4" }
        val inv = InventoryItemModel(db)
        // This barcode has XX in place of the colour part and is not in the inventory.
        assertFalse(inv.addScanInItem("PD20240001", "TS1185OR0X8044564", "A-01", 1))
        assertTrue(inv.addScanInItem("PD20240001", "TS4042AW6C8719933", "A-01", 3))
        val invFirst = inv.mInsertItemMap["id"].toString().toInt()
        assertTrue(inv.addScanInItem("PD20240001", "TS4042AW6C8719933", "A-01", 2))
        assertEquals("5", one("SELECT qty_count FROM inventory_item WHERE barcode_long = 'TS4042AW6C8719933'"))
        // Deleting the first record takes back its 3 units: 5 − 3 = 2.
        assertTrue(inv.delScanInItem("PD20240001", "TS4042AW6C8719933", invFirst, "1"))
        assertEquals("2", one("SELECT qty_count FROM inventory_item WHERE barcode_long = 'TS4042AW6C8719933'"))
        assertEquals(listOf("2"), rows("SELECT qty FROM inventory_check_item").single())
    }
}
