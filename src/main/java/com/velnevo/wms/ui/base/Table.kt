package com.velnevo.wms.ui.base

object Table {

    // 表名
    val OUT_ITEM = "out_item"// 出货单商品表名
    val OUT_CHECK_ITEM = "out_check_item" // 出货单核单商品表名
    val IN_ITEM = "in_item"// 入库单商品表名
    val IN_CHECK_ITEM = "in_check_item" // 入库单核单商品表名
    val INVENTORY_ORDER = "inventory_order"// 盘点订单
    val INVENTORY_ITEM = "inventory_item"// 盘点商品
    val INVENTORY_CHECK_ITEM = "inventory_check_item" // 盘点核单商品表名
    val NO_ORDER_IN_ITEM = "no_order_in_item" // 无退货订单入库商品表
    /**
     * 全部条码表
     */
    var BARCODE = "barcode"
    /** 允许退货的条码表*/
    var RETURN_ALLOW_BARCODE = "return_allow_barcode"
    /** 核单扫码表*/
    var SCAN_OUT_ITEM = "scan_out_item"
}
