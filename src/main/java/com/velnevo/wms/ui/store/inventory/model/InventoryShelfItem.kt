/*
 * One shelf entry of an inventory: shelf, inventory id, product alias, barcodes, operation type
 * and quantity.
 */
package com.velnevo.wms.ui.store.inventory.model

class InventoryShelfItem(
    val id: Int,
    val docno: String,
    val shelf_no: String,
    val m_inventory_id: String,
    val m_product_alias_id: String,
    val barcode_long: String,
    val barcode_short: String,
    val item_id: String,
    val opration_type: String,   // 操作类型 i入库 o出库
    val qty: Int
)
