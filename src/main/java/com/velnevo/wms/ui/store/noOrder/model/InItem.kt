/*
 * Holds one read-only item record of order, box, barcode, product, batch, quantity and upload
 * details.
 */
package com.velnevo.wms.ui.store.noOrder.model

/**
 * Plain class, so instances compare by identity, not by field values.
 */
class InItem(
        val id: Int,                 //id
        val order_no: String,      //订单号
        val box_no: String,       //盒子号
        val m_other_inout_docno: String,      //单号
        val barcode: String,       //条码
        val m_product_id__name: String,    //名称
        val m_attributesetinstance_id__id: String,       //批号
        val qty: Int,
        val time: String,
        val is_upload: Int,
        val remarks: String
)
