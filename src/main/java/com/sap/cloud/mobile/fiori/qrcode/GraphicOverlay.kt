package com.sap.cloud.mobile.fiori.qrcode

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.util.Size
import android.view.View

/**
 * A transparent view over the camera preview that draws the graphics added to it, e.g. one
 * [QRCodeOverlay] per barcode found in the last frame. While paused it draws nothing.
 */
class GraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val lock = Any()
    private val graphics = mutableListOf<Graphic>()
    private var paused = false

    internal var overlayColor = Color.WHITE
        private set
    internal var overlayValidColor: Int? = null
        private set
    internal var overlayInvalidColor: Int? = null
        private set
    internal var overlayStrokeWidth = DEFAULT_STROKE_WIDTH_DP * resources.displayMetrics.density
        private set

    /**
     * A shape drawn on the overlay.
     */
    abstract class Graphic(protected val overlay: GraphicOverlay) {
        abstract fun draw(canvas: Canvas)
    }

    /**
     * The size of the analysed image and of the preview view that shows it.
     */
    data class SizeData(val imageSize: Size, val previewSize: Size)

    fun clear() {
        synchronized(lock) { graphics.clear() }
        postInvalidate()
    }

    fun add(graphic: Graphic) {
        synchronized(lock) { graphics.add(graphic) }
    }

    fun setPause(pause: Boolean) {
        paused = pause
        postInvalidate()
    }

    fun setOverlayColor(color: Int) {
        overlayColor = color
    }

    fun setOverlayValidColor(color: Int?) {
        overlayValidColor = color
    }

    fun setOverlayInvalidColor(color: Int?) {
        overlayInvalidColor = color
    }

    fun setOverlayStrokeWidth(width: Float) {
        overlayStrokeWidth = width
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (paused) {
            return
        }
        synchronized(lock) {
            graphics.forEach { it.draw(canvas) }
        }
    }

    companion object {
        private const val DEFAULT_STROKE_WIDTH_DP = 4f
    }
}
