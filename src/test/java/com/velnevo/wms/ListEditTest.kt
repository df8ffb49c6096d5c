package com.velnevo.wms

import android.app.AlertDialog
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.velnevo.wms.activity.DiffGoodsActivity
import com.velnevo.wms.activity.ScanActivity
import com.velnevo.wms.activity.adapter.DiffGoodsAdapter
import com.velnevo.wms.ui.base.BaseFragment
import com.velnevo.wms.ui.store.`in`.InCheckItemFragment
import com.velnevo.wms.ui.store.`in`.InItemFragment
import com.velnevo.wms.ui.store.inventory.InventoryCheckItemFragment
import com.velnevo.wms.ui.store.inventory.InventoryItemFragment
import com.velnevo.wms.ui.store.noOrder.NoOrderInCheckItemFragment
import com.velnevo.wms.ui.store.noOrder.NoOrderInItemFragment
import com.velnevo.wms.ui.store.out.OutCheckItemFragment
import com.velnevo.wms.ui.store.out.OutItemFragment
import com.velnevo.wms.ui.store.scanOut.ScanOutItemFragment
import com.velnevo.wms.ui.store.scanOut.adapter.OutItemAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Item lists, differences by style, quantity edits, scan records, shelves. */
class ListEditTest : AppTest() {
    private val rdM = "TS2401RD0M2401011"; private val rdL = "TS2401RD0L2401012"; private val blM = "JK2402BL0M2402011"
    private val bkM = "TS2401BK0M2401021"
    private lateinit var mc: ActivityController<MainActivity>

    /** Opens a document screen as ShopFragment does after scanning its number. */
    private fun open(type: String, docno: String, action: Int) {
        loggedIn()
        prefs("setting").edit().putFloat("scan_interval", 0f).commit()
        mc = launch(MainActivity::class.java)
        prefs("scan_input_info").edit().putString("type", type).putString("docno", docno).commit()
        mc.get().mNavController.navigate(action, bundleOf("docno" to docno))
        waitFor { doc()?.view?.findViewById<ViewPager>(R.id.pager)?.adapter != null }
    }

    private fun doc() = (mc.get().supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).childFragmentManager.primaryNavigationFragment

    private fun openOut() = open(BaseFragment.OUT_STORE, "OUT20240001", R.id.action_ShopFragment_to_OutCheckFragment)
    private fun openIn() = open(BaseFragment.IN_STORE, "IN20240001", R.id.action_ShopFragment_to_InStockFragment)
    private fun openInventory() = open(BaseFragment.INVENTORY_STORE, "PD20240001", R.id.action_ShopFragment_to_InventoryFragment)

    /** The pager page of type [T], shown as the current page. */
    private inline fun <reified T : Fragment> page(n: Int): T {
        doc()!!.requireView().findViewById<ViewPager>(R.id.pager).setCurrentItem(n, false)
        idle()
        return doc()!!.childFragmentManager.fragments.filterIsInstance<T>().first()
    }

    /** Scans with the toolbar's scanner (continuous mode), main paused meanwhile. */
    private fun scan(vararg codes: String) {
        shadowOf(mc.get()).clickMenuItem(R.id.action_sacn)
        val sc = Robolectric.buildActivity(ScanActivity::class.java, started(mc.get()))
        mc.pause()
        val scanner = sc.setup().get()
        codes.forEach { scanner.onScanQRCodeSuccess(it); idle() }
        sc.pause().stop().destroy()
        mc.resume()
        idle()
    }

    /** The showing dialog with this title, or with an input field of this hint. */
    private fun titled(title: String): AlertDialog {
        waitFor { dialog()?.let { shadowOf(it).title?.toString() == title || find(it.window!!.decorView, EditText::class.java)?.hint?.toString() == title } == true }
        return dialog()!!
    }

    /** Chooses [item] in the selector titled [title]. */
    private fun pick(title: String, item: String) {
        val d = titled(title)
        shadowOf(d).clickOnItem(shadowOf(d).items.indexOfFirst { it.toString() == item })
        idle()
    }

    /** Types [value] into the input dialog titled (or hinted) [title] and confirms. */
    private fun enter(title: String, value: String) {
        val d = titled(title)
        find(d.window!!.decorView, EditText::class.java)!!.setText(value)
        ok(d)
    }

    /** The rows of [rv] as the adapter binds them. */
    private fun rowViews(rv: RecyclerView): List<View> {
        val a = rv.adapter!!
        return (0 until a.itemCount).map { i -> a.createViewHolder(rv, a.getItemViewType(i)).also { a.bindViewHolder(it, i) }.itemView }
    }

    /** One holder of [rv] that shows a picture (where the row has one), then bound to each of [rows] in turn, as a recycled view is. */
    private fun recycled(rv: RecyclerView, vararg rows: Int): View {
        val a = rv.adapter!!
        val h = a.createViewHolder(rv, 0)
        h.itemView.findViewById<ImageView>(R.id.item_img)?.setImageDrawable(ColorDrawable())
        rows.forEach { a.bindViewHolder(h, it) }
        return h.itemView
    }

    private fun col(rv: RecyclerView, id: Int) = rowViews(rv).map { it.findViewById<TextView>(id).text.toString() }
    private fun list(f: Fragment, id: Int) = f.requireView().findViewById<RecyclerView>(id)
    private fun fab(f: Fragment, id: Int = R.id.item_fab) = f.requireView().findViewById<View>(id).performClick()

    private fun query(sql: String, vararg args: String): List<String> = MyApplication.MyDatabaseOpenHelper.getInstance(app).use {
        rawQuery(sql, args).use { c -> generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString("|") { c.getString(it) ?: "" } else null }.toList() }
    }

    /** The in-stock item page's filters (complete, short, over) and the search by the last 7 digits. */
    @Test fun filterAndSearchItems() {
        openIn()
        scan(blM, "6920000000031", rdL, rdL, rdL, rdL)
        val f = page<InItemFragment>(1)
        val rv = list(f, R.id.recyclerOutList)
        val show = { item: String -> fab(f, R.id.in_item_fab); pick("显示出库商品", item); col(rv, R.id.barcode_long) }
        assertEquals(listOf(blM, rdL, rdM), col(rv, R.id.barcode_long))
        assertEquals(listOf(blM), show("2.显示已验货完成"))
        assertEquals(listOf(rdM), show("3.显示未验货完成"))
        assertEquals(listOf(rdL, rdM), show("4.显示差异商品"))
        assertEquals(listOf("4", "0"), col(rv, R.id.qty_in))
        show("5.搜索商品")
        enter("搜索商品", "2401012")
        assertEquals(listOf(rdL), col(rv, R.id.barcode_long))
        mc.pause().resume(); idle()
        assertEquals(3, col(rv, R.id.barcode_long).size)
        assertEquals(3, show("1.显示全部").size)
    }

    /** Scan-out lists: an upload deletes its records, so none shows as uploaded and all as pending; the records carry no order number to find; a search lasts one refresh; a row tap reaches the listener. */
    @Test fun filterScanOutItems() {
        MyApplication.MyDatabaseOpenHelper.getInstance(app).use {
            execSQL("INSERT INTO scan_out_item(barcode, m_product_id__name, m_attributesetinstance_id__id, qty, time) VALUES ('$rdM', 'TS2401', '2001', 1, 'd t'), ('$blM', 'JK2402', '2005', 2, 'd t')")
        }
        open(BaseFragment.SCAN_OUT_STORE, "", R.id.action_ShopFragment_to_ScanOutStockFragment)
        val f = page<ScanOutItemFragment>(1)
        val rv = list(f, R.id.recyclerOutList)
        val show = { item: String -> fab(f, R.id.in_item_fab); pick("显示入库商品", item); col(rv, R.id.barcode) }
        assertEquals(emptyList<String>(), show("2.显示已上传"))
        assertEquals(setOf(rdM, blM), show("3.显示未上传").toSet())
        show("4.搜索商品")
        enter("搜索商品", "2401011")
        assertEquals(listOf(rdM), col(rv, R.id.barcode))
        page<ScanOutItemFragment>(0)
        assertEquals(setOf(rdM, blM), col(rv, R.id.barcode).toSet())
        show("5.搜索记录单号")
        enter("搜索记录单号", "TH1")
        assertEquals(emptyList<String>(), col(rv, R.id.barcode))
        page<ScanOutItemFragment>(1)
        assertEquals(setOf(rdM, blM), col(rv, R.id.barcode).toSet())
        var tapped: Any? = null
        (rv.adapter as OutItemAdapter).setOnItemClickListener(object : OutItemAdapter.OnItemClickListener {
            override fun onClick(data: Map<String, Any?>, index: Int) { tapped = data["barcode"] }
        })
        rowViews(rv)[0].performClick()
        assertEquals(col(rv, R.id.barcode)[0], tapped)
    }

    /** No-order lists: a search serves one refresh, later ones list every row; a reused record row loses the uploaded label. */
    @Test fun filterNoOrderItems() {
        MyApplication.MyDatabaseOpenHelper.getInstance(app).use {
            execSQL("INSERT INTO no_order_in_item(order_no, box_no, barcode, m_product_id__name, m_attributesetinstance_id__id, qty, time, is_upload, m_other_inout_docno, remarks) " +
                "VALUES ('PO1', 'B1', '$rdM', 'TS2401', '2001', 1, 'd t', 1, 'QR1', ''), ('PO1', 'B1', '$blM', 'JK2402', '2005', 2, 'd t', 0, '', '')")
        }
        open(BaseFragment.NO_ORDER_IN_STORE, "", R.id.action_ShopFragment_to_NoOrderInStockFragment)
        val f = page<NoOrderInItemFragment>(1)
        fab(f, R.id.in_item_fab); pick("显示入库商品", "4.搜索商品")
        enter("搜索商品", "2402011")
        assertEquals(listOf(blM), col(list(f, R.id.recyclerOutList), R.id.barcode))
        val rv = list(page<NoOrderInCheckItemFragment>(2), R.id.recycleCheckList)
        assertEquals(2, list(f, R.id.recyclerOutList).adapter!!.itemCount)
        val v = recycled(rv, 1, 0)
        assertEquals(listOf(blM, ""), listOf(R.id.barcode, R.id.isUpload).map { v.findViewById<TextView>(it).text.toString() })
    }

    /** Loads PD20240001 (server: BK0M counted in full) and opens the style TS2401 from 差异款号. */
    private fun diffGoods(): DiffGoodsActivity {
        server.order("PD20240001")!!.items.first { it.sku == bkM }.done = 3
        openInventory()
        val f = page<InventoryItemFragment>(1)
        fab(f); pick("显示盘点商品", "5.显示差异款号")
        val rv = list(f, R.id.recyclerOutList)
        assertEquals(listOf("TS2401", "JK2402"), col(rv, R.id.product_name))
        assertEquals(listOf("2", "1"), col(rv, R.id.sku_diff_count))
        rowViews(rv)[0].performClick()
        val intent = started(mc.get())
        assertEquals("TS2401", intent.getStringExtra("product_name"))
        val diff = Robolectric.buildActivity(DiffGoodsActivity::class.java, intent).setup().get()
        waitFor { diff.findViewById<RecyclerView>(R.id.diffGoodsList).adapter?.itemCount == 3 }
        return diff
    }

    private fun diffPick(diff: DiffGoodsActivity, item: String) {
        diff.findViewById<View>(R.id.item_fab).performClick()
        pick("操作", item)
    }

    /** A style's barcodes from the server, filtered by difference; the style totals and the search's list leave other documents' rows out. */
    @Test fun diffGoodsByStyle() {
        val diff = diffGoods()
        val rv = diff.findViewById<RecyclerView>(R.id.diffGoodsList)
        assertEquals(listOf(bkM, rdL, rdM), col(rv, R.id.barcode_long))
        diffPick(diff, "2.显示差异条码")
        waitFor { rv.adapter!!.itemCount == 2 }
        assertEquals(listOf(rdL, rdM), col(rv, R.id.barcode_long))
        diffPick(diff, "3.显示正常条码")
        waitFor { rv.adapter!!.itemCount == 1 }
        assertEquals(listOf(bkM), col(rv, R.id.barcode_long))
        assertEquals(listOf("3"), col(rv, R.id.qty_count))
        val goods = DiffGoodsAdapter(listOf(mapOf("IMAGEURL" to "")))
        val row = goods.onCreateViewHolder(rv, 0) as DiffGoodsAdapter.ViewHolder
        row.itemImg.setImageResource(R.drawable.ic_highlight_black_36dp)
        goods.onBindViewHolder(row, 0)
        assertEquals(null, row.itemImg.drawable)
        MyApplication.MyDatabaseOpenHelper.getInstance(app).use { execSQL("INSERT INTO inventory_item(docno, barcode_long, m_product_id__name, qty_book, qty_count, qty_diff, image_url) VALUES ('PD20230009', '$rdM', 'TS2401', 9, 9, 0, '')") }
        val f = page<InventoryItemFragment>(1)
        fab(f); pick("显示盘点商品", "5.显示差异款号")
        assertEquals(listOf("13", "3"), listOf(R.id.qty_book, R.id.qty_count).map { col(list(f, R.id.recyclerOutList), it)[0] })
        fab(f); pick("显示盘点商品", "6.搜索商品")
        assertEquals(4, list(f, R.id.recyclerOutList).adapter!!.itemCount)
    }

    /** Marking the style processed flags its local rows and shows on the 差异款号 list. */
    @Test fun markStyleProcessed() {
        val diff = diffGoods()
        diffPick(diff, "4.标记差异已处理")
        assertEquals("标记差异已处理", toast())
        ok(dialogWith("标记处理成功"))
        assertEquals(listOf("JK2402|0", "TS2401|1"), query("SELECT m_product_id__name, is_diff_processed FROM inventory_item " +
            "WHERE docno = ? GROUP BY 1, 2 ORDER BY 1", "PD20240001"))
        val f = page<InventoryItemFragment>(1)
        fab(f); pick("显示盘点商品", "5.显示差异款号")
        assertEquals(listOf(View.VISIBLE, View.GONE), rowViews(list(f, R.id.recyclerOutList)).map { it.findViewById<View>(R.id.diff_processed_flag_img).visibility })
        val v = recycled(list(f, R.id.recyclerOutList), 0, 1)
        assertEquals(listOf(View.GONE, null), listOf(v.findViewById<View>(R.id.diff_processed_flag_img).visibility, v.findViewById<ImageView>(R.id.item_img).drawable))
    }

    /** An in-stock row's quantity goes to the server and the local row; a non-number is refused. */
    @Test fun editInQuantity() {
        openIn()
        val f = page<InItemFragment>(1)
        val rv = list(f, R.id.recyclerOutList)
        rowViews(rv)[1].performClick()
        enter("入库数量", "两")
        ok(dialogWith("修改失败：数量必须是非负整数"))
        rowViews(list(f, R.id.recyclerOutList))[1].performClick()
        enter("入库数量", "2")
        ok(dialogWith("修改成功"))
        assertEquals(2, server.order("IN20240001")!!.items.first { it.sku == rdL }.done)
        waitFor { col(list(f, R.id.recyclerOutList), R.id.qty_in) == listOf("0", "2", "0") }
        assertEquals(listOf("$rdL|2"), query("SELECT barcode_long, qty_in FROM in_item WHERE qty_in <> 0"))
    }

    /** An out-stock row's quantity goes to the server and to the local row; item and record rows without a picture show none. */
    @Test fun editOutQuantity() {
        openOut()
        val f = page<OutItemFragment>(1)
        rowViews(list(f, R.id.recyclerOutList))[0].performClick()
        enter("出库数量", "3")
        ok(dialogWith("修改成功"))
        assertEquals(3, server.order("OUT20240001")!!.items.first { it.sku == "PT2403GY0M2403011" }.done)
        waitFor { col(list(f, R.id.recyclerOutList), R.id.qty_out) == listOf("3", "0", "0") }
        assertEquals(listOf("PT2403GY0M2403011|3"), query("SELECT barcode_long, qty_out FROM out_item WHERE qty_out <> 0"))
        assertNull(recycled(list(f, R.id.recyclerOutList), 0).findViewById<ImageView>(R.id.item_img).drawable)
        scan(bkM)
        assertNull(recycled(list(page<OutCheckItemFragment>(2), R.id.recycleCheckList), 0).findViewById<ImageView>(R.id.item_img).drawable)
    }

    /** An inventory row's counted quantity goes to the server and to the local row. */
    @Test fun editInventoryQuantity() {
        openInventory()
        val f = page<InventoryItemFragment>(1)
        rowViews(list(f, R.id.recyclerOutList))[0].performClick()
        enter("盘点数量", "2")
        ok(dialogWith("修改成功"))
        assertEquals(2, server.order("PD20240001")!!.items.first { it.sku == blM }.done)
        waitFor { col(list(f, R.id.recyclerOutList), R.id.qty_count)[0] == "2" }
        assertEquals(listOf("$blM|2"), query("SELECT barcode_long, qty_count FROM inventory_item WHERE qty_count <> 0"))
        assertNull(recycled(list(f, R.id.recyclerOutList), 0).findViewById<ImageView>(R.id.item_img).drawable)
    }

    /** The scan records of an in-stock order, all and searched; a search with no match empties the list. */
    @Test fun browseAndSearchScanRecords() {
        openIn()
        scan(rdL, rdM, rdL)
        MyApplication.MyDatabaseOpenHelper.getInstance(app).use { execSQL("UPDATE in_check_item SET is_upload = 1 WHERE barcode = '$rdM'") }
        val f = page<InCheckItemFragment>(2)
        val rv = list(f, R.id.recycleCheckList)
        assertEquals(listOf(rdL, rdM, rdL), col(rv, R.id.barcode))
        assertEquals("未上传", recycled(rv, 1, 2).findViewById<TextView>(R.id.isUpload).text.toString())
        fab(f); pick("显示出库商品", "搜索商品")
        enter("查找条码", "2401011")
        assertEquals(listOf(rdM), col(rv, R.id.barcode))
        fab(f); pick("显示出库商品", "搜索商品")
        enter("查找条码", "9999999")
        assertEquals(0, rv.adapter!!.itemCount)
        fab(f); pick("显示出库商品", "显示全部")
        assertEquals(3, rv.adapter!!.itemCount)
    }

    /** A shelf of the order, then a new one, is shown, stored and used by the next scan. */
    @Test fun chooseOrCreateShelf() {
        openInventory()
        val f = page<InventoryCheckItemFragment>(2)
        val shelf = f.requireView().findViewById<TextView>(R.id.shelf_no)
        assertEquals("1", shelf.text.toString())
        fab(f); pick("选择货架", "A-02")
        assertEquals("A-02", shelf.text.toString())
        assertEquals("A-02", prefs("shelf").getString("shelf_no", ""))
        fab(f); pick("选择货架", "新建货架号")
        enter("新增货架号", "C-09")
        assertEquals("C-09", shelf.text.toString())
        scan(rdM)
        assertEquals(listOf("C-09"), col(list(f, R.id.recycleCheckList), R.id.shelf_no))
        assertNull(recycled(list(f, R.id.recycleCheckList), 0).findViewById<ImageView>(R.id.item_img).drawable)
        assertEquals(listOf("C-09|$rdM"), query("SELECT shelf_no, barcode FROM inventory_check_item"))
    }

    /** Deleting one in-stock scan record removes it and lowers the item's qty_in. */
    @Test fun deleteScanRecord() {
        openIn()
        scan(rdM, blM, rdM)
        val f = page<InCheckItemFragment>(2)
        rowViews(list(f, R.id.recycleCheckList))[0].findViewById<View>(R.id.del_item).performClick()
        ok(dialogWith("删除一条${rdM}记录"))
        assertEquals(listOf(blM, rdM), col(list(f, R.id.recycleCheckList), R.id.barcode))
        assertEquals(listOf("$blM|1", "$rdM|1"), query("SELECT barcode_long, qty_in FROM in_item WHERE qty_in > 0 ORDER BY barcode_long"))
        assertEquals(2, query("SELECT id FROM in_check_item").size)
    }

    /** Under DiffGoods' 差异 filter, an edit changes the clicked row, not the row at that position of the full list. */
    @Test fun diffEditUnderFilterChangesClickedRow() {
        val diff = diffGoods()
        val rv = diff.findViewById<RecyclerView>(R.id.diffGoodsList)
        diffPick(diff, "2.显示差异条码")
        waitFor { rv.adapter!!.itemCount == 2 }
        rowViews(rv)[0].performClick()
        enter("盘点数量", "4")
        ok(dialogWith("修改成功"))
        waitFor { rv.adapter!!.itemCount == 1 }
        assertEquals(listOf(rdM), col(rv, R.id.barcode_long))
        assertEquals(listOf(3, 4, 0), server.order("PD20240001")!!.items.filter { it.sku.startsWith("TS2401") }.sortedBy { it.sku }.map { it.done })
    }
}
