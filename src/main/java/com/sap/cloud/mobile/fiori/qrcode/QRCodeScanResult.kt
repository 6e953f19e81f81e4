package com.sap.cloud.mobile.fiori.qrcode

import android.graphics.Bitmap
import com.google.mlkit.vision.barcode.common.Barcode

/**
 * What one analysed frame gave: the barcode (single mode), the barcodes (multi and image mode) and,
 * in image mode, the frame they were found in.
 */
class QRCodeScanResult private constructor(
    val barcode: Barcode?,
    val barcodeList: List<Barcode>?,
    val bitmap: Bitmap?
) {
    class Builder {
        private var barcode: Barcode? = null
        private var barcodeList: List<Barcode>? = null
        private var bitmap: Bitmap? = null

        fun setBarcode(barcode: Barcode?) = apply { this.barcode = barcode }
        fun setBarcodeList(barcodeList: List<Barcode>?) = apply { this.barcodeList = barcodeList }
        fun setBitmap(bitmap: Bitmap) = apply { this.bitmap = bitmap }
        fun build() = QRCodeScanResult(barcode, barcodeList, bitmap)
    }
}
