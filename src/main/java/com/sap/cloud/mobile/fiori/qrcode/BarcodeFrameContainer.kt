/*
 * Draws a scanner overlay over a camera preview: a dimming mask with a cleared window, four corner
 * brackets around that window, a centred hint text below it with an optional tappable keyword
 * link, and a sweeping scan line. Styling comes from the QRCodeReaderScreen attributes read in
 * init, but nothing is drawn until setPreviewSize supplies a positive size and recomputes
 * frameRectF. onDraw starts the scan-line animator on the first draw where scanLineStart is still
 * 0, and the animator then moves scanLineStart and invalidates the line's band. drawHintText
 * rebuilds staticLayout on every draw, and onTouchEvent hit-tests that layout's URLSpan bounds,
 * offset to where the text was drawn, to fire the link on ACTION_UP.
 */
package com.sap.cloud.mobile.fiori.qrcode

import android.animation.TypeEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.text.Layout
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

import com.sap.cloud.mobile.fiori.R
import com.sap.cloud.mobile.fiori.font.FioriFont

import kotlin.math.min

/**
 * BarcodeFrameContainer for scanner UI frame
 */
class BarcodeFrameContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        View(context, attrs, defStyleAttr) {
    /**
     * Replaced in init by the hintText attribute when present, and copied into contentDescription
     * on every draw.
     */
    private var hintText = DEFAULT_HINT_TEXT
    private var previewWidth: Int = 0
    private var previewHeight: Int = 0
    private val hintTextPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            DEFAULT_HINT_TEXT_PADDING_DP,
            resources.displayMetrics)
    /**
     * Property initializers run before the init block, so frameContainerRatio is still null here
     * and this yields an empty rect; the real frame is computed in setPreviewSize.
     */
    var frameRectF: RectF = createFrameRect()
    private val headerHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            DEFAULT_HEADER_HEIGHT_DP,
            resources?.displayMetrics)
    /**
     * Horizontal inset for the scan line, used only when the frame container is hidden.
     */
    private val scanLineMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            DEFAULT_SCAN_LINE_MARGIN_DP,
            resources?.displayMetrics)
    var isDrawMask = false
    private var maskColor: Int = 0
    var isShowFrameContainer = false
    /**
     * Null only before init runs. A value of 0 or one larger than the preview makes
     * createFrameRect derive it from the ratio, and the derived value is stored back.
     */
    private var frameContainerWidth: Float? = null
    private var frameContainerHeight: Float? = null
    private var frameContainerLineColor: Int = 0
    private var frameContainerRatio: Float? = null
    private var frameCornerLineWidth = 0f
    private var frameCornerRadius = 0f
    private var frameCornerColor = 0
    private var frameCornerLength = 0f
    private var scanLineColor: Int = 0
    var isShowScanAnimation = false
    /**
     * Top y of the scan-line band in view pixels; 0 means the animator has not been created yet.
     */
    private var scanLineStart: Int = 0
    private var scanLineHeight = 0f
    private var hintTextColor: Int = 0
    private var hintTextSize = 0f
    private var isShowHintText = false
    private var urlKeyword: String? = null
    private var urlLink: String? = null
    private var keywordUnderLineColor = 0
    private var keywordColor = 0
    private var isDrawKeywordUnderLine = false
    /**
     * Reassigned by each draw helper, so its settings never carry over from one helper to the
     * next.
     */
    private var paint: Paint? = null
    private val hintTextPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Null until the first hint draw, so onTouchEvent finds no links before that.
     */
    private var staticLayout: StaticLayout? = null
    private val scanLinePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var translateY: ValueAnimator? = null
    private val translationAlpha = TranslationAndAlphaEvaluator()
    private var linearGradient: LinearGradient? = null
    /**
     * Holds at most one span, the link under the latest touch, because the hit loop stops at the
     * first match.
     */
    private val linkArray = ArrayList<URLSpan>()
    override fun onDraw(canvas: Canvas) {
        // Without a preview size there is no frame geometry, so nothing is drawn.
        if (previewHeight > 0 && previewWidth > 0) {
            // The mask must come first: drawFrameRect clears the frame area of the mask just
            // painted, leaving the preview visible through the window.
            if (isDrawMask && isShowFrameContainer) {
                drawMask(canvas)
                drawFrameRect(canvas)
            }
            if (isShowFrameContainer) {
                drawFrameContainer(canvas)
                if (isShowHintText && hintText.isNotEmpty()) {
                    drawHintText(canvas)
                }
            }
            if (isShowScanAnimation) {
                val scanLineRect =  if (isShowFrameContainer) {
                    frameRectF
                } else {
                    val left = this.scanLineMargin
                    val top = headerHeight
                    // Simplifies to previewWidth - scanLineMargin; e.g. width 1080 with a 15 px
                    // margin gives right = 1080 - 30 + 15 = 1065, matching the 15 px left inset.
                    val right = previewWidth.toFloat() - scanLineMargin * 2 + scanLineMargin
                    val bottom = previewHeight.toFloat() - headerHeight
                    RectF(left, top, right, bottom)
                }
                // The rect passed here is captured by the animator for its whole life, so a later
                // preview size change does not move the sweep range.
                if (scanLineStart == 0) {
                    startScanLineAnimation(scanLineRect)
                }
                drawScanLine(canvas, scanLineRect)
            }
            contentDescription = hintText
        }

    }

    /**
     * Sizes the frame as a square of side min(width, height) * ratio unless explicit dimensions
     * fit, centres it horizontally, and puts its vertical centre at
     * DEFAULT_FRAME_CONTAINER_TOP_RATIO of the height. For 1080x1920 with ratio 0.5 the side is
     * 540: left 270, top 960 - 270 = 690, right 810, bottom 1230.
     */
    private fun createFrameRect(): RectF {
        val ratio = frameContainerRatio
        if (ratio == null) {
            //prevent the invocation from AttributeSet
            return RectF(0f, 0f, 0f, 0f)
        } else {
            val size = min(previewWidth, previewHeight).toFloat() * ratio
            // The !! relies on init having already read the dimension attributes; a derived size
            // stays in use on later calls as long as it still fits the preview.
            if (frameContainerWidth!! <= 0 || frameContainerWidth!! > previewWidth) {
                frameContainerWidth = size
            }
            if (frameContainerHeight!! <= 0 || frameContainerHeight!! > previewHeight) {
                frameContainerHeight = size
            }
            val left = (previewWidth - frameContainerWidth!!) / 2
            val top = (previewHeight * DEFAULT_FRAME_CONTAINER_TOP_RATIO) - frameContainerHeight!! / 2
            val right = left + frameContainerWidth!!
            val bottom = top + frameContainerHeight!!
            return RectF(left, top, right, bottom)
        }
    }

    /**
     * Rebuilds the link hit from the current layout on every event, so ACTION_UP only clicks when
     * the finger is released over a link.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.let {
            staticLayout?.let { layout ->
                linkArray.clear()
                if (layout.text is Spanned) {
                    val spanned = layout.text as Spanned
                    val spans = spanned.getSpans(0, spanned.length, URLSpan::class.java)
                    for (index in spans.indices) {
                        val start = spanned.getSpanStart(spans[index])
                        val end = spanned.getSpanEnd(spans[index])
                        val path = Path()
                        // getSelectionPath gives the link's bounds in layout coordinates, starting
                        // at the layout's own origin.
                        layout.getSelectionPath(start, end, path)
                        val rectF = RectF()
                        path.computeBounds(rectF, true)
                        //shift the start point
                        val left = rectF.left + frameRectF.left
                        // Applies the same offset that drawHintText uses for canvas.translate, so
                        // the hit box lines up with the drawn text.
                        val top = rectF.top + (frameRectF.bottom + hintTextPadding)
                        // Keeps the box's width and height while moving it to the shifted origin.
                        val right = rectF.right - rectF.left + left
                        val bottom = rectF.bottom - rectF.top + top
                        rectF.set(RectF(left, top, right, bottom))
                        if (rectF.contains(it.x, it.y)) {
                            linkArray.add(spans[index])
                            break
                        }
                    }
                }
            }
        }
        when (event?.action) {
            // Returning true on DOWN over a link claims the gesture so that UP is delivered here;
            // otherwise returning false lets the touch pass through the overlay.
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_MOVE -> {
                if (linkArray.isNotEmpty()) {
                    return true
                }
            }
            MotionEvent.ACTION_UP -> {
                if (linkArray.isNotEmpty()) {
                    linkArray[0].onClick(this)
                    linkArray.clear()
                }
            }
        }
        return false
    }

    /**
     * Must be called with positive sizes before anything appears; each call recomputes the frame
     * and redraws.
     */
    fun setPreviewSize(width: Int, height: Int) {
        this.previewWidth = width
        this.previewHeight = height
        frameRectF = createFrameRect()
        invalidate()
    }

    /**
     * A link span is built only when urlKeyword is set, and urlLink must then be non-null because
     * of the !!.
     */
    private fun drawHintText(canvas: Canvas?) {
        hintTextPaint.color = hintTextColor
        hintTextPaint.textSize = hintTextSize
        hintTextPaint.typeface = FioriFont.getFioriTypeface(context, FioriFont.TypefaceName.F72_REGULAR)
        val keyword = urlKeyword
        val linkSpan = if (keyword == null) {
            null
        } else {
            URLSpan.Builder().url(urlLink!!)
                    .isUnderlineText(isDrawKeywordUnderLine)
                    .context(context)
                    .underlineColor(keywordUnderLineColor).build().getSpanWithKeywordClickable(keyword, hintText)
        }
        // The range end is taken from the text that is actually drawn: the spanned text when a
        // link exists, otherwise the plain hint.
        val end = linkSpan?.length ?: hintText.length
        val displayText = linkSpan ?: hintText
        // The layout is as wide as the frame, so the text wraps within the frame's width and is
        // centred under it.
        staticLayout = StaticLayout.Builder.obtain(displayText, 0, end, hintTextPaint, frameRectF.width().toInt())
                .setAlignment(Layout.Alignment.ALIGN_CENTER).build()
        canvas?.save()
        // Places the text hintTextPadding below the frame's bottom edge, aligned with its left
        // edge.
        canvas?.translate(frameRectF.left, frameRectF.bottom + hintTextPadding)
        staticLayout?.draw(canvas!!)
        canvas?.restore()

    }

    /**
     * The parameter shadows the frameRectF field, so the line follows whichever rect onDraw chose.
     * The band is inset by the corner stroke width, and a -180° sweep from 0° paints the upper
     * half of its oval as a filled wedge.
     */
    private fun drawScanLine(canvas: Canvas, frameRectF: RectF) {
        scanLinePaint.style = Paint.Style.FILL
        // Recreated on every draw because the gradient must move with scanLineStart; it runs from
        // transparent at the band's top to scanLineColor at its bottom.
        linearGradient = LinearGradient(frameRectF.left + frameRectF.width() / 2, scanLineStart.toFloat(),
                frameRectF.left + frameRectF.width() / 2, scanLineStart + scanLineHeight, Color.TRANSPARENT, scanLineColor,
                Shader.TileMode.CLAMP)
        scanLinePaint.shader = linearGradient
        val frameRect = RectF(frameRectF.left + frameCornerLineWidth,
                scanLineStart.toFloat(),
                frameRectF.right - frameCornerLineWidth,
                scanLineStart + scanLineHeight)
        canvas.drawArc(frameRect, 0f, -180f, true, scanLinePaint)

    }

    /**
     * Sweeps the band from rectF.top to rectF.bottom - scanLineHeight every
     * DEFAULT_SCAN_LINE_INTERVAL ms, restarting from the top each time. Each update stores the new
     * position and alpha and invalidates only the band's rows.
     */
    private fun startScanLineAnimation(rectF: RectF) {
        @Suppress("NewApi")
        translateY = ValueAnimator.ofObject(translationAlpha,
                TranslationAlpha(rectF.top, 0f, scanLineHeight.toInt()),
                TranslationAlpha(rectF.bottom - scanLineHeight, 255f, scanLineHeight.toInt())).apply {
            repeatMode = ValueAnimator.RESTART
            repeatCount = ValueAnimator.INFINITE
            duration = DEFAULT_SCAN_LINE_INTERVAL
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { animation ->
                val radient = animation.animatedValue as TranslationAlpha
                scanLineStart = radient.translation.toInt()
                scanLinePaint.color = scanLineColor
                scanLinePaint.alpha = radient.alpha.toInt()
                postInvalidate(
                        rectF.left.toInt(), scanLineStart, rectF.right.toInt(),
                        scanLineStart + scanLineHeight.toInt())
            }
        }
        startAnimation()
    }

    /**
     * Has no effect before the first draw, because translateY stays null until onDraw creates it.
     */
    fun startAnimation() {
        translateY?.start()
    }

    /**
     * scanLineStart keeps its last nonzero value, so onDraw does not rebuild the animator; call
     * startAnimation to resume.
     */
    fun cancelAnimation() {
        translateY?.cancel()
    }

    private fun drawFrameContainer(canvas: Canvas?) {
        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = frameCornerColor
        }
        paint?.style = Paint.Style.STROKE
        paint?.strokeWidth = frameCornerLineWidth
        paint?.isAntiAlias = true
        paint?.pathEffect = CornerPathEffect(frameCornerRadius)
        // Pushes the path out by half the stroke width, so the inner edge of each stroke lines up
        // with the frame edge.
        val radius: Float = frameCornerLineWidth / 2
        val left: Float = frameRectF.left - radius
        val right: Float = frameRectF.right + radius
        val top: Float = frameRectF.top - radius
        val bottom: Float = frameRectF.bottom + radius
        val path = Path().apply {
            // Each corner is an L shape frameCornerLength long on both arms, e.g. the top-left one
            // runs from (left, top + length) up to the corner and then right; CornerPathEffect
            // rounds the joint.
            moveTo(left, top + frameCornerLength)
            lineTo(left, top)
            lineTo(left + frameCornerLength, top)
        }

        canvas?.drawPath(path, paint!!)
        path.moveTo(right, top + frameCornerLength)
        path.lineTo(right, top)
        path.lineTo(right - frameCornerLength, top)
        canvas?.drawPath(path, paint!!)
        path.moveTo(left, bottom - frameCornerLength)
        path.lineTo(left, bottom)
        path.lineTo(left + frameCornerLength, bottom)
        canvas?.drawPath(path, paint!!)
        path.moveTo(right, bottom - frameCornerLength)
        path.lineTo(right, bottom)
        path.lineTo(right - frameCornerLength, bottom)
        canvas?.drawPath(path, paint!!)
    }

    /**
     * Fills the whole canvas with maskColor.
     */
    private fun drawMask(canvas: Canvas?) {
        paint = Paint().apply { color = maskColor }
        canvas?.drawPaint(paint!!)
    }

    private fun drawFrameRect(canvas: Canvas?) {
        //need painter with transparent color
        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // CLEAR erases the pixels under the rect whatever the paint colour is, which is why no
            // colour is set.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
        paint?.style = Paint.Style.FILL
        canvas?.drawRect(frameRectF, paint!!)
    }

    /**
     * Runs after all property initializers. Dimension defaults are converted from dp to pixels,
     * and a width or height left at 0f makes createFrameRect derive it from the ratio.
     */
    init {
        val frameContainerStyle = context.obtainStyledAttributes(attrs, R.styleable.QRCodeReaderScreen)
        isDrawMask = frameContainerStyle.getBoolean(R.styleable.QRCodeReaderScreen_isDrawMask, true)
        maskColor = frameContainerStyle.getColor(R.styleable.QRCodeReaderScreen_maskColor, context.getColor(
                R.color.barcode_frame_mask))
        isShowFrameContainer = frameContainerStyle.getBoolean(R.styleable.QRCodeReaderScreen_isShowFrameContainer,
                true)
        frameContainerWidth = frameContainerStyle.getDimension(R.styleable.QRCodeReaderScreen_frameContainerWidth,
                0f)
        frameContainerHeight = frameContainerStyle.getDimension(R.styleable.QRCodeReaderScreen_frameContainerHeight,
                0f)
        frameContainerLineColor = frameContainerStyle.getColor(
                R.styleable.QRCodeReaderScreen_frameContainerLineColor, context.getColor(R.color.white))

        // Only after this is set does createFrameRect compute a real frame, on the next
        // setPreviewSize.
        frameContainerRatio =
                frameContainerStyle.getFloat(R.styleable.QRCodeReaderScreen_frameContainerRatio,
                        DEFAULT_FRAME_CONTAINER_RATIO)
        frameCornerLineWidth = frameContainerStyle.getDimension(R.styleable.QRCodeReaderScreen_frameCornerLineWidth,
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, DEFAULT_FRAME_CORNER_LINE_WIDTH, resources.displayMetrics))
        frameCornerRadius = frameContainerStyle.getDimension(R.styleable.QRCodeReaderScreen_frameContainerCornerRadius,
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, DEFAULT_FRAME_CORNER_RADIUS, resources.displayMetrics))
        frameCornerColor =
                frameContainerStyle.getColor(R.styleable.QRCodeReaderScreen_frameCornerLineColor, context.getColor(
                        R.color.white))
        frameCornerLength =
                frameContainerStyle.getDimension(R.styleable.QRCodeReaderScreen_frameCornerLength,
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                DEFAULT_FRAME_CORNER_LENGTH,
                                resources.displayMetrics))
        scanLineColor = frameContainerStyle.getColor(R.styleable.QRCodeReaderScreen_scanLineColor,
                context.getColor(R.color.onboarding_blue_250))
        isShowScanAnimation = frameContainerStyle.getBoolean(R.styleable.QRCodeReaderScreen_isShowScanAnimation, true)
        scanLineHeight = frameContainerStyle.getDimension(R.styleable.QRCodeReaderScreen_scanLineHeight
                , TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SCAN_LINE_HEIGHT, resources.displayMetrics))
        hintText = frameContainerStyle.getString(R.styleable.QRCodeReaderScreen_hintText) ?: DEFAULT_HINT_TEXT
        hintTextColor = frameContainerStyle.getColor(R.styleable.QRCodeReaderScreen_hintTextColor, context.getColor(
                R.color.white))
        hintTextSize = frameContainerStyle.getDimension(R.styleable.QRCodeReaderScreen_hintTextSize,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        DEFAULT_HINT_TEXT_SIZE,
                        resources.displayMetrics))
        isShowHintText = frameContainerStyle.getBoolean(R.styleable.QRCodeReaderScreen_isShowHintText, true)
        urlKeyword = frameContainerStyle.getString(R.styleable.QRCodeReaderScreen_urlKeyword)
        urlLink = frameContainerStyle.getString(R.styleable.QRCodeReaderScreen_urlLink)
        keywordUnderLineColor = frameContainerStyle.getColor(R.styleable.QRCodeReaderScreen_keywordUnderLineColor,
                context.getColor(R.color.onboarding_blue_300))
        // Falls back to hintTextColor, so it has to be read after that value.
        keywordColor = frameContainerStyle.getColor(R.styleable.QRCodeReaderScreen_keywordColor, hintTextColor)
        isDrawKeywordUnderLine = frameContainerStyle.getBoolean(R.styleable.QRCodeReaderScreen_isDrawKeywordUnderLine,
                true)
        // The TypedArray must not be used after recycle, so all attributes are read before this
        // call.
        frameContainerStyle.recycle()
    }

    /**
     * The animated value: the band's y position, its alpha, and the band height that the evaluator
     * needs for its fade zones.
     */
    data class TranslationAlpha(var translation: Float, var alpha: Float, var scanLineHeight: Int)
    class TranslationAndAlphaEvaluator : TypeEvaluator<TranslationAlpha> {
        /**
         * Moves linearly between the two positions by the interpolated fraction. Alpha ramps up
         * while the band has moved no more than scanLineHeight from the start, ramps down within
         * scanLineHeight of the end, and uses endValue.alpha in between. With start 690, end 1190
         * and height 40: fraction 0.05 gives alpha 12.75, fraction 0.5 gives 255, and fraction
         * 0.96 gives position 1170 and alpha 10.2.
         */
        override fun evaluate(fraction: Float, startValue: TranslationAlpha?, endValue: TranslationAlpha?): TranslationAlpha {
            // Both values must be non-null; ValueAnimator.ofObject passes the two TranslationAlpha
            // instances given in startScanLineAnimation.
            val gap = endValue?.translation?.minus(startValue!!.translation)?.times(fraction)!!
            val shiftValue = startValue?.translation?.plus(gap)!!
            val alphaValue = when {
                gap <= startValue.scanLineHeight -> fraction * endValue!!.alpha
                endValue!!.translation - shiftValue <= startValue.scanLineHeight -> (1 - fraction) * 255
                else -> endValue.alpha
            }
            return TranslationAlpha(shiftValue, alphaValue, startValue.scanLineHeight)
        }
    }

    companion object {
        /**
         * The frame, scan-line, header and hint size defaults below are in dp and are converted
         * with the display metrics.
         */
        private const val DEFAULT_FRAME_CORNER_LINE_WIDTH = 4f
        private const val DEFAULT_FRAME_CORNER_RADIUS = 5f
        private const val DEFAULT_FRAME_CORNER_LENGTH = 50f
        /**
         * Milliseconds for one top-to-bottom sweep.
         */
        private const val DEFAULT_SCAN_LINE_INTERVAL = 3000L
        private const val DEFAULT_SCAN_LINE_MARGIN_DP = 5f
        private const val DEFAULT_SCAN_LINE_HEIGHT = 40f
        private const val DEFAULT_HEADER_HEIGHT_DP = 72f
        private const val DEFAULT_FRAME_CONTAINER_RATIO = 0.5f
        /**
         * Fraction of the preview height where the frame's vertical centre sits.
         */
        private const val DEFAULT_FRAME_CONTAINER_TOP_RATIO = 0.5f
        private const val DEFAULT_HINT_TEXT = "Position QR code or barcode in this frame"
        private const val DEFAULT_HINT_TEXT_SIZE = 16f
        private const val DEFAULT_HINT_TEXT_PADDING_DP = 20f
        private const val DEFAULT_SCAN_LINE_ALPHA_MIN = 0f
        private const val DEFAULT_SCAN_LINE_ALPHA_MAX = 255f
    }
}
