/*
 * Plain data holder for one checked inbound line, with document, barcode, product, quantity,
 * image, upload and time fields.
 */
package com.velnevo.wms.ui.store.`in`.model

class InCheckItem  (
        val id: Int,
        val docno: String,
        val barcode: String,
        val m_product_id__name: String,
        val m_attributesetinstance_id__id: String,
        val qty_in: Int,
        val image_url: String,
        val is_upload: Int,
        val time: String) {
}
