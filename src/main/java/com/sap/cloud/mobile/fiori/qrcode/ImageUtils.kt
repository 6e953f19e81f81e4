package com.sap.cloud.mobile.fiori.qrcode

import android.content.Context
import android.graphics.RectF
import kotlin.math.max

/**
 * Maps areas of the preview view onto the analysed image.
 */
class ImageUtils(context: Context) {

    /**
     * Maps a rectangle in preview coordinates to the upright analysed image, where the preview shows
     * the image scaled to fill it and centred. The result is clipped to the image; null when the sizes
     * are unknown or the rectangle lies outside the image.
     */
    fun transformPreviewToImage(rectF: RectF, sizeData: GraphicOverlay.SizeData): RectF? {
        val image = sizeData.imageSize
        val preview = sizeData.previewSize
        if (image.width <= 0 || image.height <= 0 || preview.width <= 0 || preview.height <= 0) {
            return null
        }
        val scale = max(preview.width.toFloat() / image.width, preview.height.toFloat() / image.height)
        val dx = (image.width * scale - preview.width) / 2
        val dy = (image.height * scale - preview.height) / 2
        val result = RectF((rectF.left + dx) / scale, (rectF.top + dy) / scale,
            (rectF.right + dx) / scale, (rectF.bottom + dy) / scale)
        if (result.isEmpty || !result.intersect(0f, 0f, image.width.toFloat(), image.height.toFloat())) {
            return null
        }
        return result
    }
}
