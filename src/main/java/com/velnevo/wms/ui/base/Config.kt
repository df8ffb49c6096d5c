package com.velnevo.wms.ui.base

/**
 * 本APP 配置
 */
object Config {
    /**
     * 版本号 比如 1.13 = 1版13号
     */
    val VERSION = 1.13

    /**
     * Keep this 7 in step with the lengths written into the Msg texts.
     */
    val BARCODE_MIN_LENGTH = 7 // 条码最小位数(后面7位)

    /** 扫码间隔, 两次扫码间隔不能小于这个值*/
    val SCAN_INTERVAL = 1f

    /** 是否朗读数字 */
    val VOICE_REPORT_NUMBER = true

    val IS_VOICE_DOWN_DEL_ITEM = true

    /** 条码后缀颜色 */
    val BARCODE_SUFFIX_COLOR = "#009CE3"

    /**后台服务接口地址,完整以/结尾*/
    val HOST = "http://api.example/"
    /**经销商后台接口*/
    val HOST_DEPOT = "http://depot.example/"


    /**接口传入密钥*/
    val GOKEY = "YOUR_GOKEY"

    val RECORD_MODE_MOBILE = "mobile" // 出入库登记方式，手机
    val RECORD_MODE_PDA = "pda" // 出入库登记方式，PDA
}
