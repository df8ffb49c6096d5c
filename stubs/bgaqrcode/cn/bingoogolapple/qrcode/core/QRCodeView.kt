// Stand-in for BGAQRCode's QRCodeView: an empty view with no camera; it decodes nothing.
package cn.bingoogolapple.qrcode.core

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

abstract class QRCodeView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /** What the scanning screen implements; results reach it only through its own onScanQRCodeSuccess. */
    interface Delegate {
        fun onScanQRCodeSuccess(result: String?)
        fun onScanQRCodeOpenCameraError()
        fun onCameraAmbientBrightnessChanged(isDark: Boolean)
    }

    fun setDelegate(delegate: Delegate) {}
    fun startCamera() {}
    fun stopCamera() {}
    fun startSpot() {}
    fun startSpotAndShowRect() {}
    fun stopSpot() {}
    fun openFlashlight() {}
    fun closeFlashlight() {}
    fun onDestroy() {}
}
