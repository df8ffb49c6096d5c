/*
 * Plain data holder for one inbound document line, with long and short barcodes, two quantities,
 * item id and image.
 */
package com.velnevo.wms.ui.store.`in`.model

class InItem (
    val id: Int,
    val docno: String,
    val barcode_long: String,
    val barcode_short: String,
    val m_product_id__name: String,
    val m_attributesetinstance_id__id: String,
    val qty: Int,
    val qty_in: Int,
    val item_id: String,
    val image_url: String,
    val time: String) {
}
