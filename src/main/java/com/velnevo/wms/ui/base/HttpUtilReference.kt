/*
 * Gives one BaseFragment's httpUtil field as a mutable property reference. set stores a value into
 * it and throws on null through the !! cast, while get reads it back. HttpThread and
 * DownloadFileThread use this to install the application's HttpUtil before each request.
 */
package com.velnevo.wms.ui.base

import com.example.store_helper.utils.HttpUtil
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Property reference to BaseFragment.httpUtil
class HttpUtilReference(fragment : BaseFragment) : MutablePropertyReference0(fragment) {
    override fun get(): Any? {
        return (receiver as BaseFragment).httpUtil
    }
    override fun set(value: Any?) {
        (receiver as BaseFragment).httpUtil = (value as HttpUtil?)!!
    }
    override val name: String get() {
        return "httpUtil"
    }
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(BaseFragment::class.java)
    }
    override fun getSignature(): String {
        return "getHttpUtil()Lcom/example/store_helper/utils/HttpUtil;"
    }
}
