package com.sap.cloud.mobile.fiori.qrcode

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.google.mlkit.vision.barcode.common.Barcode
import kotlin.math.max

/**
 * Outlines one barcode on the [GraphicOverlay]: its bounding box, mapped from the analysed image to
 * the preview, in the valid or invalid colour when a validator judged it, else in the overlay colour.
 */
class QRCodeOverlay(
    overlay: GraphicOverlay,
    private val sizeData: GraphicOverlay.SizeData,
    private val barcode: Barcode,
    private val isValid: Boolean?
) : GraphicOverlay.Graphic(overlay) {

    override fun draw(canvas: Canvas) {
        val box = barcode.boundingBox ?: return
        val image = sizeData.imageSize
        val preview = sizeData.previewSize
        if (image.width <= 0 || image.height <= 0) {
            return
        }
        // The preview fills its view and is centred (PreviewView's FILL_CENTER)
        val scale = max(preview.width.toFloat() / image.width, preview.height.toFloat() / image.height)
        val dx = (preview.width - image.width * scale) / 2
        val dy = (preview.height - image.height * scale) / 2
        val rect = RectF(box.left * scale + dx, box.top * scale + dy, box.right * scale + dx, box.bottom * scale + dy)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = overlay.overlayStrokeWidth
            color = when (isValid) {
                true -> overlay.overlayValidColor ?: overlay.overlayColor
                false -> overlay.overlayInvalidColor ?: overlay.overlayColor
                null -> overlay.overlayColor
            }
        }
        canvas.drawRect(rect, paint)
    }
}
