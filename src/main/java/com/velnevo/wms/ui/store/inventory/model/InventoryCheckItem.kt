/*
 * One scanned line of an inventory check: shelf, barcodes, serial number, product, counted
 * quantity, upload flag and time.
 */
package com.velnevo.wms.ui.store.inventory.model

class InventoryCheckItem(
    val id: Int,
    val docno: String,
    val shelf_no: String,
    val barcode: String,
    val barcode_long: String,
    val serialno: String,
    val m_product_id__name: String,
    val m_attributesetinstance_id__id: String,
    val qty: Int,
    val is_upload: Int,
    val image_url: String,
    val time: String
)
