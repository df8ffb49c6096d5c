// Stand-in for BGAQRCode's BarcodeType (only the value this app uses).
package cn.bingoogolapple.qrcode.core

enum class BarcodeType {
    HIGH_FREQUENCY
}
