/*
 * Base for local scan storage, with open status fields and add/delete hooks that subclasses
 * override; each default hook does nothing and returns true.
 */
package com.velnevo.wms.ui.base

open class DbModel {

    open var code = 0
    open var msg = ""

    /**
     * Reading this before a subclass assigns it throws UninitializedPropertyAccessException.
     */
    open lateinit var mInsertItemMap: Map<String, Any>

    // 添加到本地入库
    open fun addScanInItem(docno: String, barcode: String, addQty: Int): Boolean {
        return true
    }
    open fun addScanInItem(docno: String, barcode: String, shelfNo: String, addQty: Int): Boolean {
        return true
    }

    // 删除本地入库
    open fun delScanInItem(docno: String, barcode: String, delId: Int): Boolean {
        return true
    }
    open fun delScanInItem(docno: String, barcode: String, delId: Int, shelfNo: String): Boolean {
        return true
    }
}
