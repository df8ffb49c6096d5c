/*
 * Chinese prompts for wrong barcode length or several matching barcodes.
 */
package com.velnevo.wms.ui.base

object Msg {


    val BARCODE_FIXED_LENGTH = "输入条码长度只能是7位、13位、17位"
    val BARCODE_MIN_LENGTH = "输入条码最小为7位，最好是条码的后7位"

    val INPUT_ACCURATE_MSG = "查找出多个条码，请输入条码的后7位，提高准确度"
}
