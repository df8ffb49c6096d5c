/*
 * One product line of an inventory document. It holds the booked, counted and difference
 * quantities, together with barcodes, serial number, product and image fields.
 */
package com.velnevo.wms.ui.store.inventory.model

class InventoryItem(
    val id: Int,
    val docno: String,
    val m_product_alias_id: String,
    val barcode_long: String,
    val barcode_short: String,
    val serialno: String,
    val qty_book: Int,
    val qty_count: Int,
    val qty_diff: Int,
    val item_id: String,
    val is_diff_processed: String,      // 是否已经处理过盘盈盘亏单据 y是 n否
    val m_product_id__name: String,
    val m_attributesetinstance_id__id: String,
    val image_url: String,
    val time: String
)
