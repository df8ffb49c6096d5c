/*
 * Holds one outbound line: document number, long and short barcodes, product, qty and qty_out,
 * image and time.
 */
package com.velnevo.wms.ui.store.out.model

class OutItem (
    val id: Int,
    val docno: String,
    val barcode_long: String,
    val barcode_short: String,
    val m_product_id__name: String,
    val m_attributesetinstance_id__id:String,
    val qty: Int,
    val qty_out:Int,
    val item_id:String,
    val image_url: String,
    val time: String
)
