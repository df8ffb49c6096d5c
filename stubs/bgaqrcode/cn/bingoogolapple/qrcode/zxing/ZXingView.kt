// Stand-in for BGAQRCode's ZXingView: no camera and no decoding (see QRCodeView).
package cn.bingoogolapple.qrcode.zxing

import android.content.Context
import android.util.AttributeSet
import cn.bingoogolapple.qrcode.core.BarcodeType
import cn.bingoogolapple.qrcode.core.QRCodeView

class ZXingView(context: Context, attrs: AttributeSet?) : QRCodeView(context, attrs) {
    fun setType(barcodeType: BarcodeType, hintMap: Map<String, Any>?) {}
}
