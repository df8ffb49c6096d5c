/*
 * Holds one checked-out record: document, box, barcode, product, quantity, upload flag and time.
 */
package com.velnevo.wms.ui.store.out.model

class CheckItem (
    val id: Int,
    val docno: String,
    val box_num: String,
    val barcode: String,
    val m_product_id__name: String,
    val m_attributesetinstance_id__id:String,
    val image_url: String,
    val qty_out:Int,
    val is_upload:Int,
    val time: String
)
