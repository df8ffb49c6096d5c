/*
 * Runs MainActivity end to end under Robolectric against StubServer. The tests seed SQLite with
 * raw SQL, log in through preferences, move around by nav actions or by tapping visible rows, and
 * then check screen texts, dialogs, toasts, preferences and table contents. Scanner activities are
 * built by hand from the intent MainActivity started, and their result is handed back with
 * receiveResult. Loading runs on worker threads, so most checks go through waitFor. The tests use
 * documents IN20240001, OUT20240001, OUT20240002 and PD20240001 from the server's data, and every
 * test starts with an empty database from AppTest.startHost.
 */
package com.velnevo.wms

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.velnevo.wms.activity.NoOrderScanActivity
import com.velnevo.wms.activity.PdaActivity
import com.velnevo.wms.activity.ScanActivity
import com.velnevo.wms.ui.store.`in`.InStockFragment
import com.velnevo.wms.ui.store.`in`.InStockOrderFragment
import com.velnevo.wms.ui.store.inventory.InventoryFragment
import com.velnevo.wms.ui.store.noOrder.NoOrderInStockFragment
import com.velnevo.wms.ui.store.noOrder.NoOrderInSummaryFragment
import com.velnevo.wms.ui.store.out.InventoryOrderFragment
import com.velnevo.wms.ui.store.out.OutCheckFragment
import com.velnevo.wms.ui.store.out.OutOrderFragment
import com.velnevo.wms.ui.store.scanOut.ScanOutStockFragment
import com.velnevo.wms.ui.store.scanOut.ScanOutSummaryFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Opening, loading, counting and refreshing documents. A phone-sized screen shows all five function rows. */
@Config(qualifiers = "w411dp-h891dp")
class DocumentTest : AppTest() {
    /**
     * Set by start, or re-read after a recreation in documentsSurviveRecreation.
     */
    private lateinit var main: MainActivity

    /** The app's database helper is a static singleton that would keep the previous test's file; the scanners need their beep. */
    private fun db() = MyApplication.MyDatabaseOpenHelper.getInstance(app)
    /**
     * Runs each statement in turn on the same helper the app uses, so the app sees the rows at
     * once.
     */
    private fun sql(vararg s: String) = db().use { s.forEach { execSQL(it) } }
    private fun rows(q: String): List<String> = db().use {
        // Each row becomes its columns joined with "|", with SQL NULL shown as "", for example
        // "IN20240001|3".
        rawQuery(q, null).use { c -> generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString("|") { c.getString(it) ?: "" } else null }.toList() }
    }

    /** An in_check_item row as the scanner writes it (product TS2401). */
    private fun checkIn(docno: String, barcode: String, asi: String, qty: Int, uploaded: Int) =
        "INSERT INTO in_check_item(docno, barcode, m_product_id__name, m_attributesetinstance_id__id, qty_in, image_url, is_upload, time) VALUES ('$docno', '$barcode', 'TS2401', '$asi', $qty, '', $uploaded, 'd t')"

    /**
     * Stores a session user first, so MainActivity does not send the test to the login screen.
     */
    private fun start() { loggedIn(); main = launch(MainActivity::class.java).get(); idle() }
    /**
     * The screen currently shown inside the navigation host.
     */
    private fun screen(): Fragment? = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment
    /**
     * The first child page of that screen whose view exists; it is null until the page has been
     * created.
     */
    private inline fun <reified T : Fragment> page(): T? = screen()?.childFragmentManager?.fragments?.filterIsInstance<T>()?.firstOrNull { it.view != null }
    /**
     * Reads the text of each id, giving null for a missing view or fragment, so assertions compare
     * against whole lists.
     */
    private fun text(f: Fragment?, vararg ids: Int) = ids.map { f?.view?.findViewById<TextView>(it)?.text?.toString() }
    /**
     * Navigates with string arguments and idles so the new screen is attached before the next
     * step.
     */
    private fun go(action: Int, vararg args: Pair<String, String>) { main.mNavController.navigate(action, bundleOf(*args)); idle() }
    private fun back() { main.onBackPressed(); idle() }
    /**
     * Reads an argument of the current back-stack entry, or null when it was not passed.
     */
    private fun arg(key: String) = main.mNavController.currentBackStackEntry?.arguments?.getString(key)

    /** Taps the function-list row (or button) showing [name]. */
    private fun tap(name: String, v: View = main.window.decorView) {
        // Depth-first search for a TextView whose trimmed text equals name; the !! below fails the
        // test if there is none.
        fun find(v: View): View? = if (v is TextView && v.text.trim() == name) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(v)!!.performClick(); idle()
    }

    /** Pages 1 → 2 → 3 → 2 → 1 with [record] added on page 2: page 3 lists one row more, back on page 1 [countId] shows [count], and the adapter holds only the two live pages. */
    private fun roundTrip(record: String, countId: Int, count: String) {
        // Page 0 is the summary, page 1 is where records are added, and page 2 is the list.
        val pager = screen()!!.requireView().findViewById<ViewPager>(R.id.pager)
        // instantiateItem returns the fragment the adapter already holds for that position.
        fun page(i: Int) = pager.adapter!!.instantiateItem(pager, i) as Fragment
        fun listed() = find(page(2).requireView(), RecyclerView::class.java)!!.adapter!!.itemCount
        pager.currentItem = 1; idle()
        val before = listed()
        sql(record)
        pager.currentItem = 2; idle()
        waitFor { listed() == before + 1 }
        pager.currentItem = 1; idle()
        pager.currentItem = 0; idle()
        waitFor { text(page(0), countId) == listOf(count) }
        // getFragmentList is read by reflection. Two entries mean the adapter released the page
        // that went off screen.
        assertEquals(2, (pager.adapter!!.javaClass.getMethod("getFragmentList").invoke(pager.adapter) as List<*>).size)
    }

    /**
     * Returns the offered item texts, then clicks item i.
     */
    private fun pick(i: Int): List<String> {
        val d = shadowOf(dialog()!!)
        return d.items.map { it.toString() }.also { d.clickOnItem(i); idle() }
    }

    /** The scanner the app started, launched, fed [code] (null = backed out) and its result handed back. */
    private fun scanBack(code: String?, pda: Boolean = false): Intent {
        // The request MainActivity started for a result is built into the scanner activity, so the
        // scanner gets the real extras.
        val req = shadowOf(main).nextStartedActivityForResult.intent
        val scanner: Activity = if (pda) Robolectric.buildActivity(PdaActivity::class.java, req).setup().get().apply {
            // In PDA mode the code is typed into pda_input and confirmed with ENTER. A null code
            // sets empty text.
            findViewById<EditText>(R.id.pda_input).apply { setText(code); dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)) }
        } else Robolectric.buildActivity(ScanActivity::class.java, req).setup().get().apply { if (code != null) onScanQRCodeSuccess(code) }
        // Hands the scanner's result code and intent back to MainActivity, as the system would.
        shadowOf(main).receiveResult(req, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        idle()
        return req
    }

    /** The selector offers stored in-orders; a picked one opens with is_old, 新入库单 keeps rows, 清空数据新开单 clears them; a PDA scan opens an out-order. */
    @Test fun openOrderFromFunctionList() {
        // Two stored in-orders, the first with one pending check record, so the selector lists
        // both documents.
        sql("INSERT INTO in_item(docno, barcode_long, barcode_short, m_product_id__name, m_attributesetinstance_id__id, qty, qty_in, item_id, image_url, time) VALUES " +
                "('IN20240001', 'TS1712EW8P0974779', '6920000000011', 'TS2401', '2001', 5, 1, '101', '', 'd t'), ('IN20240002', 'TS2401BK0M2401021', '6920000000021', 'TS2401', '2003', 2, 2, '104', '', 'd t')",
            checkIn("IN20240001", "TS1712EW8P0974779", "2001", 1, 0))
        start()
        tap("1.入库单")
        // The two fixed choices come first and the stored docnos follow. Index 3 picks IN20240002.
        assertEquals(listOf("新入库单", "清空数据新开单", "IN20240001", "IN20240002"), pick(3))
        assertEquals(listOf(InStockFragment::class.java, "IN20240002", "yes"), listOf(screen()!!.javaClass, arg("docno"), arg("is_old")))
        // Opening a stored order also records it as the current scan document.
        assertEquals("IN20240002", prefs("scan_input_info").getString("docno", ""))
        waitFor { text(page<InStockOrderFragment>(), R.id.docno) == listOf("IN20240002") }
        back()

        tap("1.入库单"); pick(0)
        // A new order starts a one-shot scan. Backing out toasts a failure and leaves the stored
        // rows as they were.
        assertEquals("one", scanBack(null).getStringExtra("scan_type"))
        waitFor { toast() == "扫描识别失败" }
        assertEquals(listOf("2", "1"), rows("SELECT COUNT(*) FROM in_item UNION ALL SELECT COUNT(*) FROM in_check_item"))

        // 清空数据新开单 empties in_item and in_check_item before the scanner opens.
        tap("1.入库单"); pick(1)
        assertEquals(listOf("0", "0"), rows("SELECT COUNT(*) FROM in_item UNION ALL SELECT COUNT(*) FROM in_check_item"))
        scanBack("IN20240001")
        // A scanned number opens without is_old, and its three items load from the server.
        assertEquals(listOf(InStockFragment::class.java, "IN20240001", null), listOf(screen()!!.javaClass, arg("docno"), arg("is_old")))
        waitFor { rows("SELECT COUNT(*) FROM in_item WHERE docno = 'IN20240001'") == listOf("3") && page<InStockOrderFragment>() != null }
        back()

        // record_mode "pda" makes the out-order entry open PdaActivity instead of ScanActivity.
        prefs("setting").edit().putString("record_mode", "pda").commit()
        tap("2.出库单")
        assertEquals("out_store", prefs("scan_input_info").getString("type", ""))
        assertEquals(PdaActivity::class.java.name, scanBack("OUT20240001", pda = true).component!!.className)
        assertEquals(listOf(OutCheckFragment::class.java, "OUT20240001"), listOf(screen()!!.javaClass, prefs("scan_input_info").getString("docno", "")))
        waitFor { rows("SELECT COUNT(*) FROM out_item WHERE docno = 'OUT20240001'") == listOf("3") }
    }

    /** The Sale list stores the type, scans the number and opens the inventory; a scan with no result toasts. */
    @Test fun openOrderFromSaleList() {
        start()
        // The same rows on the Sale tab store the scan type and open the scanner directly, without
        // the selector.
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_sale
        idle()
        tap("1.入库单")
        assertEquals("in_store", prefs("scan_input_info").getString("type", ""))
        scanBack(null)
        waitFor { toast() == "扫描识别" }
        tap("3.盘点单")
        assertEquals("inventory_store", prefs("scan_input_info").getString("type", ""))
        assertEquals("one", scanBack("PD20240001").getStringExtra("scan_type"))
        assertEquals(listOf(InventoryFragment::class.java, "PD20240001"), listOf(screen()!!.javaClass, prefs("scan_input_info").getString("docno", "")))
        waitFor { text(page<InventoryOrderFragment>(), R.id.docno) == listOf("PD20240001") }
        // The inventory document brings four items from the server into inventory_item.
        assertEquals(listOf("4"), rows("SELECT COUNT(*) FROM inventory_item WHERE docno = 'PD20240001'"))
    }

    /** In, out and inventory documents load from the server: header texts and their item rows in SQLite. */
    @Test fun loadDocumentsIntoSqlite() {
        start()
        // Each document is opened by its nav action with docno as an argument.
        go(R.id.action_ShopFragment_to_InStockFragment, "docno" to "IN20240001")
        waitFor { page<InStockOrderFragment>() != null }
        assertEquals(listOf("IN20240001", "总仓", "一号店", "2024-03-01", "3", "10", "配货入库", "未提交", "春季新品配货"), text(page<InStockOrderFragment>(),
            R.id.docno, R.id.out_store, R.id.in_store, R.id.bill_date, R.id.tot_lines, R.id.tot_qty, R.id.bill_type, R.id.status_desc, R.id.description))
        // Fresh server rows: qty is the ordered amount, and qty_in starts at 0 when the server
        // reports none done.
        assertEquals(listOf("TS1712EW8P0974779|6920000000011|5|0", "TS4042AW6C8719933|6920000000012|3|0", "JK8562WY7U5860714|6920000000031|2|0"),
            rows("SELECT barcode_long, barcode_short, qty, qty_in FROM in_item WHERE docno = 'IN20240001' ORDER BY id"))
        back()

        go(R.id.action_ShopFragment_to_OutCheckFragment, "docno" to "OUT20240002")
        waitFor { page<OutOrderFragment>() != null }
        assertEquals(listOf("OUT20240002", "一号店", "二号店", "3", "5", "调拨出库"), text(page<OutOrderFragment>(),
            R.id.docno, R.id.out_store, R.id.in_store, R.id.tot_lines, R.id.tot_qty, R.id.bill_type))
        assertEquals(listOf("TS1712EW8P0974779|2|0", "SK2404WH0F2401011|2|0", "JK2402BL0L2402012|1|0"),
            rows("SELECT barcode_long, qty, qty_out FROM out_item WHERE docno = 'OUT20240002' ORDER BY id"))
        back()

        go(R.id.action_ShopFragment_to_InventoryFragment, "docno" to "PD20240001")
        waitFor { page<InventoryOrderFragment>() != null }
        assertEquals(listOf("PD20240001", "一号店", "4", "15", "0", "全盘", "盘点中"), text(page<InventoryOrderFragment>(),
            R.id.docno, R.id.store_name, R.id.tot_lines, R.id.tot_qty_book, R.id.tot_qty_count, R.id.doctype_name, R.id.status_desc))
        // qty_diff equals qty_book minus qty_count, for example 6 - 0 = 6 before anything is
        // counted.
        assertEquals(listOf("TS1712EW8P0974779|TS2401RDM|6|0|6", "TS4042AW6C8719933|TS2401RDL|4|0|4", "TS2401BK0M2401021|TS2401BKM|3|0|3", "JK8562WY7U5860714|JK2402BLM|2|0|2"),
            rows("SELECT barcode_long, serialno, qty_book, qty_count, qty_diff FROM inventory_item WHERE docno = 'PD20240001' ORDER BY id"))
        // Loading an inventory document also stores its number in inventory_order.
        assertEquals(listOf("PD20240001"), rows("SELECT docno FROM inventory_order"))
    }

    /** An unknown number asks to rescan; the rescanned number loads and becomes the scan docno; each screen listens once. */
    @Test fun recoverFromLoadError() {
        start()
        // A number the server does not know produces the rescan dialog; confirming it starts a
        // one-shot scan.
        go(R.id.action_ShopFragment_to_OutCheckFragment, "docno" to "OUT2024999")
        ok(dialogWith("单据不存在，重新录入吗？"))
        assertEquals("one", scanBack("OUT20240001").getStringExtra("scan_type"))
        waitFor { text(page<OutOrderFragment>(), R.id.docno) == listOf("OUT20240001") }
        assertEquals("OUT20240001", prefs("scan_input_info").getString("docno", ""))
        // Only the rescanned document's rows are stored; nothing is stored for the unknown number.
        assertEquals(listOf("OUT20240001|3"), rows("SELECT docno, COUNT(*) FROM out_item GROUP BY docno"))
        // Exactly one receiver after the reload shows the screen did not register a second time.
        assertEquals(1, shadowOf(app as Application).registeredReceivers.count { it.broadcastReceiver is OutCheckFragment.MyBroadcastReceiver })
        back()
        go(R.id.action_ShopFragment_to_InventoryFragment, "docno" to "PD2024999")
        ok(dialogWith("单据不存在，重新录入吗？"))
        scanBack("PD20240001")
        waitFor { text(page<InventoryOrderFragment>(), R.id.docno) == listOf("PD20240001") }
        assertEquals(1, shadowOf(app as Application).registeredReceivers.count { it.intentFilter.hasAction("refresh_inventory_order") })
    }

    /** Row 5 opens the no-order in-stock screen; it marks no-order scanning, so the toolbar opens NoOrderScanActivity, and after it scan-out's toolbar ScanActivity again. */
    @Test fun openNoOrderInStock() {
        start()
        tap("5.无单入库")
        assertEquals(NoOrderInStockFragment::class.java, screen()!!.javaClass)
        // Opening the no-order screen writes "yes" to setting/is_no_order_scan, which the toolbar
        // scan reads.
        assertEquals("yes", prefs("setting").getString("is_no_order_scan", ""))
        waitFor { page<NoOrderInSummaryFragment>() != null }
        back()
        tap("4.扫码退货")
        // Scan-out opens the plain ScanActivity from the toolbar.
        shadowOf(main).clickMenuItem(R.id.action_sacn)
        assertEquals(ScanActivity::class.java.name, started(main).component!!.className)
        back()
        tap("5.无单入库")
        shadowOf(main).clickMenuItem(R.id.action_sacn)
        val scan = started(main)
        // Back on the no-order screen, the toolbar opens NoOrderScanActivity in continuous mode.
        assertEquals(listOf(NoOrderScanActivity::class.java.name, "continuous"), listOf(scan.component!!.className, scan.getStringExtra("scan_type")))
    }

    /** Row 4 opens the scan-out screen with its type, the user's store and the first return depot. */
    @Test fun openScanOut() {
        start()
        tap("4.扫码退货")
        assertEquals(listOf(ScanOutStockFragment::class.java, "scan_out_store"), listOf(screen()!!.javaClass, prefs("scan_input_info").getString("type", "")))
        // The return depot arrives from the server, so the test waits for it; the store name comes
        // from the session user.
        waitFor { text(page<ScanOutSummaryFragment>(), R.id.return_depot) == listOf("总仓") }
        assertEquals(listOf("一号店", "0"), text(page<ScanOutSummaryFragment>(), R.id.store_name, R.id.barcode_count))
    }

    /** The toolbar opens ScanActivity once-off on the list, continuous and silent on a document, PdaActivity in PDA mode. */
    @Test fun toolbarOpensScanner() {
        start()
        // Clicks the scan menu and reports the started activity's class, scan_type and speak flag;
        // speak counts as true when the extra is missing.
        fun scan() = shadowOf(main).clickMenuItem(R.id.action_sacn).let { started(main) }.let { listOf(it.component!!.className, it.getStringExtra("scan_type"), it.getBooleanExtra("speak", true)) }
        assertEquals(listOf(ScanActivity::class.java.name, "one", true), scan())
        go(R.id.action_ShopFragment_to_InStockFragment, "docno" to "IN20240001")
        waitFor { page<InStockOrderFragment>() != null }
        // On a document screen the scanner runs continuously with speech off.
        assertEquals(listOf(ScanActivity::class.java.name, "continuous", false), scan())
        prefs("setting").edit().putString("record_mode", "pda").commit()
        assertEquals(listOf(PdaActivity::class.java.name, "continuous", false), scan())
    }

    /** Each summary page shows the server header and the local counts (uploaded records not pending), still current after a trip through the pages. */
    @Test fun documentCounts() {
        // Server-side done quantities for one item per document, next to the local records below.
        server.data.inOrders[0].items[0].done = 4
        server.data.outOrders[0].items[0].done = 2
        server.data.inventoryOrders[0].items[1].done = 4
        val (a, b, c) = listOf("TS1712EW8P0974779", "TS4042AW6C8719933", "TS2401BK0M2401021")
        // Each local table gets a mix of pending (is_upload 0) and uploaded (is_upload 1) rows.
        sql(checkIn("IN20240001", a, "2001", 2, 0), checkIn("IN20240001", b, "2002", 1, 0), checkIn("IN20240001", a, "2001", 4, 1),
            "INSERT INTO out_check_item(docno, box_num, barcode, m_product_id__name, m_attributesetinstance_id__id, image_url, qty_out, is_upload, time) VALUES " +
                "('OUT20240001', '1', '$c', 'TS2401', '2003', '', 1, 0, 'd t'), ('OUT20240001', '1', 'TS2401BK0L2401022', 'TS2401', '2004', '', 1, 0, 'd t'), ('OUT20240001', '1', '$c', 'TS2401', '2003', '', 2, 1, 'd t')",
            "INSERT INTO inventory_check_item(docno, shelf_no, barcode, barcode_long, serialno, m_product_id__name, m_attributesetinstance_id__id, qty, is_upload, image_url, time) VALUES " +
                "('PD20240001', '1', '$a', '$a', 'S', 'TS2401', '2001', 2, 0, '', 'd t'), ('PD20240001', '1', '$c', '$c', 'S', 'TS2401', '2003', 1, 0, '', 'd t'), ('PD20240001', '1', '$b', '$b', 'S', 'TS2401', '2002', 4, 1, '', 'd t')",
            "INSERT INTO barcode(m_product_id__name, m_attributesetinstance_id__id, barcode, forcode, time) VALUES ('TS2401', '2001', '$a', '', 'd t'), ('TS2401', '2002', '$b', '', 'd t'), ('TS2401', '2003', '$c', '', 'd t')",
            "INSERT INTO no_order_in_item(order_no, box_no, barcode, m_product_id__name, m_attributesetinstance_id__id, qty, time, is_upload, m_other_inout_docno, remarks) VALUES " +
                "('D1', '1', '$a', 'TS2401', '2001', 2, 'd t', 0, '', ''), ('D1', '1', '$a', 'TS2401', '2001', 1, 'd t', 1, '', ''), ('D1', '1', '$b', 'TS2401', '2002', 3, 'd t', 0, '', '')",
            "INSERT INTO return_allow_barcode(m_product_id__name, m_attributesetinstance_id__id, barcode, forcode, time) VALUES ('TS2401', '2001', '$a', '', 'd t'), ('TS2401', '2002', '$b', '', 'd t')",
            "INSERT INTO scan_out_item(barcode, m_product_id__name, m_attributesetinstance_id__id, qty, time) VALUES ('$a', 'TS2401', '2001', 1, 'd t'), ('$a', 'TS2401', '2001', 2, 'd t'), ('$b', 'TS2401', '2002', 1, 'd t')")
        start()
        go(R.id.action_ShopFragment_to_InStockFragment, "docno" to "IN20240001")
        waitFor { page<InStockOrderFragment>() != null }
        // The pending count 3 is 2 + 1 from the is_upload 0 rows; the uploaded 4 is left out. One
        // more pending row in the round trip makes it 4.
        assertEquals(listOf("IN20240001", "10", "7", "3"), text(page<InStockOrderFragment>(), R.id.docno, R.id.tot_qty, R.id.check_qty, R.id.not_upload_count))
        roundTrip(checkIn("IN20240001", "JK8562WY7U5860714", "2005", 1, 0), R.id.not_upload_count, "4")
        back()
        go(R.id.action_ShopFragment_to_OutCheckFragment, "docno" to "OUT20240001")
        waitFor { page<OutOrderFragment>() != null }
        // The pending count 2 is 1 + 1 from the is_upload 0 rows; the uploaded 2 is left out.
        assertEquals(listOf("OUT20240001", "9", "2", "2"), text(page<OutOrderFragment>(), R.id.docno, R.id.tot_qty, R.id.check_qty, R.id.not_upload_count))
        roundTrip("INSERT INTO out_check_item(docno, box_num, barcode, m_product_id__name, m_attributesetinstance_id__id, image_url, qty_out, is_upload, time) VALUES ('OUT20240001', '2', '$a', 'TS2401', '2001', '', 1, 0, 'd t')", R.id.not_upload_count, "3")
        back()
        go(R.id.action_ShopFragment_to_InventoryFragment, "docno" to "PD20240001")
        waitFor { page<InventoryOrderFragment>() != null }
        // The pending count 3 is 2 + 1 from the is_upload 0 rows; the uploaded 4 is left out, and
        // the round trip adds 1 to make 4.
        assertEquals(listOf("PD20240001", "15", "7", "3"), text(page<InventoryOrderFragment>(), R.id.docno, R.id.tot_qty_book, R.id.tot_qty_count, R.id.tot_not_upload_count))
        roundTrip("INSERT INTO inventory_check_item(docno, shelf_no, barcode, barcode_long, serialno, m_product_id__name, m_attributesetinstance_id__id, qty, is_upload, image_url, time) VALUES ('PD20240001', '2', '$b', '$b', 'S', 'TS2401', '2002', 1, 0, '', 'd t')", R.id.tot_not_upload_count, "4")
        back()
        go(R.id.action_ShopFragment_to_NoOrderInStockFragment, "is_old" to "yes")
        waitFor { page<NoOrderInSummaryFragment>() != null }
        // not_upload_count 5 is 2 + 3 from the rows with is_upload 0; the round trip adds a
        // pending 1 to make 6.
        assertEquals(listOf("3", "2", "6", "5"), text(page<NoOrderInSummaryFragment>(), R.id.barcode_count, R.id.tot_lines, R.id.check_qty, R.id.not_upload_count))
        roundTrip("INSERT INTO no_order_in_item(order_no, box_no, barcode, m_product_id__name, m_attributesetinstance_id__id, qty, time, is_upload, m_other_inout_docno, remarks) VALUES ('D2', '1', '$c', 'TS2401', '2003', 1, 'd t', 0, '', '')", R.id.not_upload_count, "6")
        back()
        go(R.id.action_ShopFragment_to_ScanOutStockFragment, "is_old" to "yes", "type" to "scan_out_store")
        waitFor { page<ScanOutSummaryFragment>() != null }
        // check_qty 4 is the sum of the scan_out_item quantities, 1 + 2 + 1, so adding a row with
        // 1 gives 5.
        assertEquals(listOf("一号店", "2", "2", "4"), text(page<ScanOutSummaryFragment>(), R.id.store_name, R.id.barcode_count, R.id.tot_lines, R.id.check_qty))
        roundTrip("INSERT INTO scan_out_item(barcode, m_product_id__name, m_attributesetinstance_id__id, qty, time) VALUES ('$c', 'TS2401', '2003', 1, 'd t')", R.id.check_qty, "5")
    }

    /** A document screen that the system recreates (rotation, process restore) shows its pages again. */
    @Test fun documentsSurviveRecreation() {
        loggedIn()
        val c = launch(MainActivity::class.java)
        // Each tuple holds a nav action, the docno to open and the header page class that must
        // show it.
        for ((action, docno, header) in listOf(Triple(R.id.action_ShopFragment_to_InStockFragment, "IN20240001", InStockOrderFragment::class.java),
                Triple(R.id.action_ShopFragment_to_OutCheckFragment, "OUT20240001", OutOrderFragment::class.java),
                Triple(R.id.action_ShopFragment_to_InventoryFragment, "PD20240001", InventoryOrderFragment::class.java))) {
            main = c.get(); idle()
            go(action, "docno" to docno)
            // The docno texts of every live header page of that class.
            fun shown() = screen()?.childFragmentManager?.fragments?.filter { header.isInstance(it) && it.view != null }?.map { text(it, R.id.docno) }
            waitFor { shown() == listOf(listOf(docno)) }
            // After recreate the activity is a new instance, so main must be read again.
            c.recreate(); main = c.get()
            // contains is used because the restored screen may hold more than one header page.
            waitFor { shown()?.contains(listOf(docno)) == true }
            back()
        }
    }

    /** 更新 reloads the in-order's rows from the server ("更新成功"), and the inventory's counts ("刷新成功"). */
    @Test fun refreshFromServer() {
        start()
        go(R.id.action_ShopFragment_to_InStockFragment, "docno" to "IN20240001")
        waitFor { rows("SELECT COUNT(*) FROM in_item") == listOf("3") && page<InStockOrderFragment>() != null }
        // Server done 3 on the first item plus one pending local record on the second.
        server.data.inOrders[0].items[0].done = 3
        sql(checkIn("IN20240001", "TS4042AW6C8719933", "2002", 1, 0))
        page<InStockOrderFragment>()!!.requireView().findViewById<View>(R.id.update_btn).performClick()
        ok(dialogWith("更新成功"))
        // After the refresh each qty_in is the server amount plus pending records: 3, 1 and 0.
        // check_qty then shows 3 + 1 = 4.
        assertEquals(listOf("3", "1", "0"), rows("SELECT qty_in FROM in_item ORDER BY id"))
        waitFor { text(page<InStockOrderFragment>(), R.id.check_qty) == listOf("4") }
        back()

        go(R.id.action_ShopFragment_to_InventoryFragment, "docno" to "PD20240001")
        waitFor { page<InventoryOrderFragment>() != null }
        // Server done 2 on the second item, whose qty_book is 4.
        server.data.inventoryOrders[0].items[1].done = 2
        page<InventoryOrderFragment>()!!.requireView().findViewById<View>(R.id.update_btn).performClick()
        // The refresh writes qty_count 2 and qty_diff 4 - 2 = 2.
        waitFor { toast() == "刷新成功" && rows("SELECT qty_count, qty_diff FROM inventory_item WHERE barcode_long = 'TS4042AW6C8719933'") == listOf("2|2") }
        waitFor { text(page<InventoryOrderFragment>(), R.id.tot_qty_count) == listOf("2") }
        // Refreshing updates the existing rows; the item count stays at four.
        assertEquals(listOf("4"), rows("SELECT COUNT(*) FROM inventory_item"))
    }

    /** In_item rows are stored once per document whatever case the number was typed in; a refresh replaces them (server QTYIN + pending). */
    @Test fun inItemsStoredOncePerDocument() {
        start()
        go(R.id.action_ShopFragment_to_InStockFragment, "docno" to "IN20240001")
        waitFor { rows("SELECT COUNT(*) FROM in_item") == listOf("3") && page<InStockOrderFragment>() != null }
        // A local qty_in change, used to tell whether reopening reloads the rows.
        sql("UPDATE in_item SET qty_in = 2 WHERE barcode_long = 'TS1712EW8P0974779'")
        back()
        // Opening with a lowercase number must reach the same document.
        go(R.id.action_ShopFragment_to_InStockFragment, "docno" to "in20240001")
        waitFor { text(page<InStockOrderFragment>(), R.id.docno, R.id.check_qty) == listOf("IN20240001", "2") }
        // Three rows, not six: the lowercase open added no second copy, and the local qty_in of 2
        // was kept.
        assertEquals(listOf("IN20240001|3"), rows("SELECT docno, COUNT(*) FROM in_item GROUP BY docno"))
        page<InStockOrderFragment>()!!.requireView().findViewById<View>(R.id.update_btn).performClick()
        ok(dialogWith("更新成功"))
        // The refresh replaced the rows with the server's zero done and no pending records, so
        // qty_in sums to 0.
        assertEquals(listOf("IN20240001|3|0"), rows("SELECT docno, COUNT(*), SUM(qty_in) FROM in_item GROUP BY docno"))
    }
}
