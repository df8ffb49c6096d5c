// Stand-in for the app's backend at Config.HOST (http://api.example/), which can't be had: a small in-memory server for tests and local runs.
package stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class Config(var gokey: String = "YOUR_GOKEY", var version: String = "1.13", var desc: String = "")
class User(var id: String = "", var account: String = "", var password: String = "", var name: String = "", var storeName: String = "")
class Sku(var aliasId: String = "", var name: String = "", var asi: String = "", var color: String = "", var size: String = "",
          var long: String = "", var short: String = "", var serialNo: String = "", var image: String = "")
/** qty: planned (in/out) or book (inventory) quantity; done: QTYIN, QTYOUT or QTYCOUNT. sku: the long barcode. */
class Item(var id: String = "", var sku: String = "", var qty: Int = 0, var done: Int = 0)
/** An uploaded box line (out orders) or shelf line (inventory orders). */
class Line(var place: String = "", var itemId: String = "", var qty: Int = 0)
class Order(var id: String = "", var docno: String = "", var outStore: String = "", var inStore: String = "", var storeName: String = "",
            var billDate: String = "", var typeName: String = "", var status: String = "1", var description: String = "",
            var diffReason: String = "", var submittedBy: String = "", var shelves: MutableList<String> = mutableListOf(),
            var items: MutableList<Item> = mutableListOf(), var lines: MutableList<Line> = mutableListOf())
/** A document created by an upload: TH... (ScanOutStore/BatchAdd) or QR... (NoOrderInStock/BatchAdd). */
class Doc(var docno: String = "", var userName: String = "", var storeName: String = "", var returnDepot: String = "",
          var lines: List<Map<String, String>> = listOf())
class Data(var config: Config = Config(), var users: List<User> = listOf(), var skus: List<Sku> = listOf(),
           var inOrders: MutableList<Order> = mutableListOf(), var outOrders: MutableList<Order> = mutableListOf(),
           var inventoryOrders: MutableList<Order> = mutableListOf(), var noOrderBarcodes: List<String> = listOf(),
           var returnBarcodes: List<String> = listOf(), var returnDepots: List<String> = listOf(),
           var docs: MutableList<Doc> = mutableListOf())

/** A business error: sent as HTTP 200 with this code and message. */
class Biz(val code: Int, msg: String) : Exception(msg)

fun fail(msg: String, code: Int = 1): Nothing = throw Biz(code, msg)

class StubServer private constructor(val data: Data, port: Int) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    val port: Int get() = http.address.port

    init {
        http.createContext("/") { handle(it) }
        http.start()
    }

    fun stop() = http.stop(0)

    /** The in-, out- or inventory order with this docno (trimmed, any case). */
    fun order(docno: String): Order? =
        (data.inOrders + data.outOrders + data.inventoryOrders).find { it.docno == docno.trim().uppercase() }

    private fun handle(ex: HttpExchange): Unit = synchronized(this) {
        val path = ex.requestURI.path.trim('/')
        if (path == "download/ckzs.apk") return send(ex, "application/vnd.android.package-archive", apk())
        val query = parse(ex.requestURI.rawQuery, false)
        val p = query + if (ex.requestMethod == "POST") parse(String(ex.requestBody.readBytes(), Charsets.UTF_8), true) else mapOf()
        val res = try {
            if (query["gokey"] != data.config.gokey) fail("gokey错误", 403)
            val host = ex.requestHeaders.getFirst("Host") ?: "api.example"
            mapOf("code" to 0, "msg" to "ok", "data" to route(ex.requestMethod + " " + path, p, host))
        } catch (e: Biz) {
            mapOf("code" to e.code, "msg" to e.message, "data" to null)
        } catch (e: Exception) {
            mapOf("code" to 1, "msg" to "服务器错误：$e", "data" to null)
        }
        send(ex, "application/json; charset=utf-8", gson.toJson(res).toByteArray(Charsets.UTF_8))
    }

    private fun route(key: String, p: Map<String, String>, host: String): Any? = when (key) {
        "GET user/App/Version" ->
            mapOf("version" to data.config.version, "desc" to data.config.desc, "url" to "http://$host/download/ckzs.apk")
        "POST user/User/Login" -> {
            val password = req(p, "password")
            val u = data.users.find { it.account == req(p, "account").trim() }
            if (u == null || u.password != password) fail("账号或密码错误")
            mapOf("ID" to u.id, "ACCOUNT" to u.account, "NAME" to u.name, "STORE_NAME" to u.storeName)
        }
        "GET depot/Min/One" -> orderMap(find(data.inOrders, req(p, "docno")), IN)
        "GET depot/Mout/One" -> orderMap(find(data.outOrders, req(p, "docno")), OUT)
        "GET depot/MInventory/One" -> orderMap(find(data.inventoryOrders, req(p, "docno")), INV)
        "POST depot/MinItem/EditQty" -> editQty(data.inOrders, p, "qty", IN)
        "POST depot/MoutItem/EditQty" -> editQty(data.outOrders, p, "qty", OUT)
        "POST depot/MIventoryItem/EditQty" -> editQty(data.inventoryOrders, p, "inventory_qty", INV)
        "POST depot/MinItem/BatchAdd" -> {
            val o = open(byId(data.inOrders, p["id"]))
            val adds = lines(p, "addList").map { itemOf(o, it) to num(it["QTYIN"]) }
            adds.forEach { (i, n) -> i.done += n }
            mapOf("DOCNO" to o.docno, "TOT_QTYIN" to "${o.items.sumOf { it.done }}")
        }
        "POST depot/Min/ModifyQtyInByOrder" -> {
            val o = open(byId(data.inOrders, p["M_IN_ID"]), "单据已提交，不能重复提交！")
            val sets = lines(p, "M_INITEMS").map { l ->
                (o.items.find { it.id == idOf(l["ID"]) } ?: fail("单据不存在该商品：${l["ID"]}")) to num(l["QTYIN"])
            }
            sets.forEach { (i, n) -> i.done = n }
            p["DIFF_REASON"]?.let { o.diffReason = it }
            if (p["IS_SUBMIT"] == "1") o.status = "2"
            orderMap(o, IN) - "ITEMS"
        }
        "POST depot/Mout/ModifyQtyoutByOrder" -> {
            val o = open(byId(data.outOrders, p["M_OUT_ID"]), "单据已提交，不能重复提交！")
            val adds = lines(p, "M_OUTITEMS").map { Triple(itemOf(o, it), num(it["QTYOUT"]), it["BOX_NUM"] ?: "") }
            adds.forEach { (i, n, box) -> i.done += n; o.lines += Line(box, i.id, n) }
            o.submittedBy = p["USER_NAME"] ?: ""
            if (p["IS_SUBMIT"] == "1") o.status = "2"
            orderMap(o, OUT) - "ITEMS"
        }
        "POST depot/MIventoryItem/AddNotFoundBarcode" -> {
            val o = open(find(data.inventoryOrders, req(p, "docno")))
            val s = resolve(req(p, "barcode"))
            val i = o.items.find { it.sku == s.long } ?: Item(newId(), s.long).also { o.items += it }
            itemMap(o, i, INV)
        }
        "GET depot/MIventoryItem/GetProductAllItem" -> {
            val o = find(data.inventoryOrders, req(p, "docno"))
            val name = req(p, "product_name")
            o.items.filter { sku(it.sku).name == name }.sortedBy { it.sku }.map { itemMap(o, it, INV) }
        }
        "POST depot/MInventoryShelfItem/BatchAdd" -> {
            val o = open(byId(data.inventoryOrders, p["m_inventory_id"]))
            val adds = lines(p, "addList").map {
                Triple(itemOf(o, it), num(it["QTY"]), it["SHELFNO"]?.trim()?.ifEmpty { null } ?: fail("货架号不能为空", 2))
            }
            adds.forEach { (i, n, shelf) ->
                i.done += n
                o.lines += Line(shelf, i.id, n)
                if (shelf !in o.shelves) o.shelves += shelf
            }
            orderMap(o, INV) - "ITEMS"
        }
        "POST depot/ReturnProductSet/AllowReturnDepot" -> data.returnDepots
        "POST depot/ReturnProductSet/All" -> barcodeList(data.returnBarcodes)
        "POST depot/NoOrderInStock/DownloadBarcode" -> barcodeList(data.noOrderBarcodes)
        "POST depot/ScanOutStore/BatchAdd" -> {
            val ls = upload(p, data.returnBarcodes, "条码不允许退货：")
            val depot = p["return_depot"] ?: ""
            if (data.returnDepots.isNotEmpty() && depot !in data.returnDepots) fail("请选择退回仓库")
            newDoc("TH", Doc(userName = p["user_name"] ?: "", storeName = p["store_name"] ?: "", returnDepot = depot, lines = ls))
        }
        "POST depot/NoOrderInStock/BatchAdd" -> {
            val ls = upload(p, data.noOrderBarcodes, "条码不在无单入库条码范围内：")
            if (ls.any { it["ORDER_NO"].isNullOrBlank() }) fail("订单号不能为空")
            newDoc("QR", Doc(userName = p["user_name"] ?: "", lines = ls))
        }
        else -> fail("接口不存在", 404)
    }

    private fun orderMap(o: Order, kind: String): Map<String, Any> {
        val planned = o.items.sumOf { it.qty }
        val done = o.items.sumOf { it.done }
        val m = linkedMapOf<String, Any>("ID" to o.id, "DOCNO" to o.docno, "BILLDATE" to o.billDate, "STATUS" to o.status,
            "DESCRIPTION" to o.description, "TOT_LINES" to "${o.items.size}")
        if (kind == INV) m += mapOf("STORE_NAME" to o.storeName, "DOCTYPE_NAME" to o.typeName,
            "STATUS_DESC" to if (o.status == "1") "盘点中" else "已完成",
            "TOT_QTYBOOK" to "$planned", "TOT_QTYCOUNT" to "$done", "TOT_QTYDIFF" to "${done - planned}",
            "SHELFS" to o.shelves.sorted().map { mapOf("SHELFNO" to it) })
        else m += mapOf("OUT_STORE" to o.outStore, "IN_STORE" to o.inStore, "BILLTYPE_NAME" to o.typeName,
            "STATUS_DESC" to if (o.status == "1") "未提交" else "已提交", "TOT_QTY" to "$planned",
            "TOT_QTYOUT" to if (kind == IN) "$planned" else "$done", "TOT_$kind" to "$done")
        m["ITEMS"] = o.items.map { itemMap(o, it, kind) }
        return m
    }

    private fun itemMap(o: Order, i: Item, kind: String): Map<String, String> {
        val s = sku(i.sku)
        val m = linkedMapOf("ID" to i.id, "DOCNO" to o.docno, "BARCODE_LONG" to s.long, "BARCODE_SHORT" to s.short,
            "M_PRODUCT_ID__NAME" to s.name, "M_ATTRIBUTESETINSTANCE_ID__ID" to s.asi, "IMAGEURL" to s.image)
        if (kind == INV) m += mapOf("M_PRODUCTALIAS_ID" to s.aliasId, "SERIALNO" to s.serialNo, "NAME" to s.name,
            "COLOR" to s.color, "CHIMA" to s.size, "QTYBOOK" to "${i.qty}", "QTYCOUNT" to "${i.done}", "QTYDIFF" to "${i.done - i.qty}")
        else m += mapOf("QTY" to "${i.qty}", kind to "${i.done}")
        return m
    }

    private fun editQty(orders: List<Order>, p: Map<String, String>, qtyKey: String, kind: String): Any {
        val o = find(orders, req(p, "docno"))
        val i = o.items.find { it.id == idOf(p["item_id"]) } ?: fail("单据不存在该商品")
        open(o)
        i.done = p[qtyKey]?.trim()?.takeIf { it.matches(Regex("\\d+")) }?.toIntOrNull() ?: fail("数量必须是非负整数", 2)
        return itemMap(o, i, kind)
    }

    /** Checks an addList of ScanOutStore / NoOrderInStock: each line's SKU must be in [allowed], QTY >= 1. */
    private fun upload(p: Map<String, String>, allowed: List<String>, msg: String): List<Map<String, String>> {
        val ls = lines(p, "addList").ifEmpty { fail("没有上传数据") }
        for (l in ls) {
            val s = data.skus.find { it.name == l["M_PRODUCT_ID__NAME"] && it.asi == idOf(l["M_ATTRIBUTESETINSTANCE_ID__ID"]) }
            if (s == null || s.long !in allowed) fail(msg + l["BARCODE"])
            if (num(l["QTY"]) < 1) fail("数量必须大于0", 2)
        }
        return ls
    }

    private fun newDoc(prefix: String, d: Doc): Map<String, String> {
        val stem = prefix + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)
        d.docno = stem + "%04d".format(data.docs.count { it.docno.startsWith(stem) } + 1)
        data.docs += d
        return mapOf("DOCNO" to d.docno)
    }

    /** 17 chars: long barcode, 13: short barcode, 7: unique suffix of a long barcode. */
    private fun resolve(raw: String): Sku {
        val b = raw.trim().uppercase()
        val hits = when (b.length) {
            17 -> data.skus.filter { it.long == b }
            13 -> data.skus.filter { it.short == b }
            7 -> data.skus.filter { it.long.endsWith(b) }
            else -> listOf()
        }
        return hits.singleOrNull() ?: fail(if (hits.size > 1) "条码不唯一：$b" else "系统不存在条码$b")
    }

    private fun barcodeList(longs: List<String>) = longs.map(::sku).map {
        mapOf("PRODUCT_ALIAS" to it.long, "FORCODE" to it.short, "PRODUCT_NO" to it.name, "M_ATTRIBUTESETINSTANCE_ID" to it.asi)
    }

    private fun sku(long: String) = data.skus.first { it.long == long }
    private fun find(orders: List<Order>, docno: String) = orders.find { it.docno == docno.trim().uppercase() } ?: fail("单据不存在")
    private fun byId(orders: List<Order>, id: String?) = orders.find { it.id == idOf(id) } ?: fail("单据不存在")
    private fun open(o: Order, msg: String = "单据已提交，不能修改") = o.also { if (it.status != "1") fail(msg) }
    private fun itemOf(o: Order, l: Map<String, String>) = o.items.find {
        sku(it.sku).let { s -> s.name == l["M_PRODUCT_ID__NAME"] && s.asi == idOf(l["M_ATTRIBUTESETINSTANCE_ID__ID"]) }
    } ?: fail("单据不存在的商品：${l["M_PRODUCT_ID__NAME"]} ${l["M_ATTRIBUTESETINSTANCE_ID__ID"]}")
    private fun newId() = ((data.inOrders + data.outOrders + data.inventoryOrders).flatMap { it.items }.maxOf { it.id.toInt() } + 1).toString()
    private fun req(p: Map<String, String>, key: String) = p[key]?.ifBlank { null } ?: fail("缺少参数$key", 2)
    /** IDs the app echoes back may read "12" or "12.0". */
    private fun idOf(s: String?) = s?.trim()?.removeSuffix(".0") ?: ""
    /** A quantity inside a JSON list: a whole number >= 0. */
    private fun num(s: String?) = s?.toDoubleOrNull()?.takeIf { it >= 0 && it % 1 == 0.0 }?.toInt() ?: fail("数量必须是非负整数", 2)

    /** A form field holding a JSON array of objects; scalars come back as strings. */
    private fun lines(p: Map<String, String>, key: String): List<Map<String, String>> {
        val json = p[key] ?: fail("缺少参数$key", 2)
        return try {
            JsonParser.parseString(json).asJsonArray.map { e ->
                e.asJsonObject.entrySet().associate { (k, v) -> k to (if (v.isJsonNull) "" else v.asString) }
            }
        } catch (e: Exception) {
            fail("参数${key}格式错误", 2)
        }
    }

    /** The query keeps '+' as is (the app does not encode it); a form body decodes it as a space. */
    private fun parse(s: String?, plusIsSpace: Boolean): Map<String, String> =
        s.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val kv = it.split("=", limit = 2).map { x -> URLDecoder.decode(if (plusIsSpace) x else x.replace("+", "%2B"), Charsets.UTF_8) }
            kv[0] to kv.getOrElse(1) { "" }
        }

    /** A small zip standing in for the new version's apk. */
    private fun apk(): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use {
            it.putNextEntry(ZipEntry("README.txt"))
            it.write("Stand-in apk for version ${data.config.version}\n".toByteArray())
        }
        return out.toByteArray()
    }

    private fun send(ex: HttpExchange, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        private const val IN = "QTYIN"
        private const val OUT = "QTYOUT"
        private const val INV = "QTYCOUNT"

        /** Starts on 127.0.0.1:[port] (0 = any free port) with a fresh copy of the seed:
         *  system property stubserver.seed, else stubs/server/seed.json under the working dir. */
        fun start(port: Int = 80): StubServer {
            val seed = File(System.getProperty("stubserver.seed") ?: "stubs/server/seed.json")
            // Each start reads the seed file again and keeps every change in memory only.
            // Submitted quantities, uploaded lines and new TH or QR documents are lost when the
            // process stops, and the next start begins from the seed.
            return StubServer(GsonBuilder().create().fromJson(seed.readText(), Data::class.java), port)
        }
    }
}

fun main(args: Array<String>) {
    val server = StubServer.start(args.getOrNull(0)?.toInt() ?: 80)
    println("stub server on http://127.0.0.1:${server.port}/")
    Thread.currentThread().join()
}
