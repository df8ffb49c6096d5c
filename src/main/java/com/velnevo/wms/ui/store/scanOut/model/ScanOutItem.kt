/*
 * Holds one scanned-out barcode line with its product, quantity and time.
 */
package com.velnevo.wms.ui.store.scanOut.model

class ScanOutItem(
    val id:Int,
    val barcode: String,
    val m_product_id__name: String,
    val m_attributesetinstance_id__id: String,
    val qty: Int,
    val time: String
)
