/*
 * Shows a back-camera preview with CameraX and passes each analysis frame through barcode
 * detection. Results go to a callback, and highlights are drawn on an overlay. A caller attaches a
 * lifecycle owner and a callback. Setup then fetches the camera provider, builds preview and RGBA
 * analysis use cases and binds them. Each frame becomes a Bitmap that is rotated and, in single
 * mode, cropped to the centre frame, then detected and routed to single, multi or image mode
 * handling. The current ImageProxy stays open until detection finishes plus scanInterval, or while
 * paused, which throttles or stalls new frames.
 */
package com.sap.cloud.mobile.fiori.qrcode

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.RectF
import android.hardware.display.DisplayManager
import android.media.Image
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.util.Size
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.ScaleGestureDetector
import android.view.Surface
import android.widget.FrameLayout

import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.core.TorchState
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.sap.cloud.mobile.fiori.R

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import org.slf4j.LoggerFactory

class QRCodePreview @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {
    private lateinit var qrPreview: PreviewView
    /**
     * Overlay added on top of the preview in init; the setters for codeConfig and overlayModel
     * write to it, so it must exist before either setter runs.
     */
    private lateinit var graphicOverlay: GraphicOverlay
    private lateinit var imageUtils: ImageUtils
    private var cameraProvider: ProcessCameraProvider? = null
    private var mLifecycleOwner: LifecycleOwner? = null
    private var imageAnalyzer: ImageAnalysis? = null
    private var preview: Preview? = null
    /**
     * Replaced on every bind; the previous executor is shut down only after the old use cases are
     * unbound.
     */
    private var cameraExecutor: ExecutorService? = null
    /**
     * While true, the analyzer keeps the newest frame open instead of detecting it, so the
     * keep-only-latest pipeline delivers nothing new until reStartScan closes it.
     */
    private var pauseAnalysis = false
    /**
     * Source and view sizes of the most recent bitmap, set in processBitmap before detection
     * starts and read by processMultiMode to map barcode boxes onto the view.
     */
    private var sizeData: GraphicOverlay.SizeData? = null
    /**
     * Flipped by each double tap to alternate between the two zoom levels.
     */
    internal var isDoubleClick = false

    /**
     * Scan configuration; supportMultiMode and supportImageMode select the scan mode
     */
    var codeConfig: QRCodeConfig = QRCodeConfig.Builder().setAutoFocus(true).setBarCodeFormat(0).build()
        set(value) {
            // The detector's barcode format is replaced on every assignment, before the new config
            // is stored.
            QRCodeDetector.barcodeFormat = value.barcodeFormat
            // Single mode draws no highlights, so leftover multi-mode graphics are removed.
            if (! value.supportMultiMode && !value.supportImageMode)
                graphicOverlay.clear()
            // The resolution is read only when use cases are built, so a new preview resolution
            // takes effect on the next bind.
            value.previewResolution?.let {
                this.resolution = it
            }
            field = value
            invalidate()
        }

    /**
     * colors and stroke width of the barcode highlight
     */
    var overlayModel: OverlayModel? = null
        set(value) {
            // Assigning null keeps the overlay's current colors and stroke width.
            value?.let {
                graphicOverlay.setOverlayColor(it.overlayColor)
                graphicOverlay.setOverlayValidColor(it.validColor)
                graphicOverlay.setOverlayInvalidColor(it.invalidColor)
                graphicOverlay.setOverlayStrokeWidth(it.overlayStrokeWidth)
            }
            field = value
        }

    /**
     * only for MultiMode
     * the scan result should be checked whether is valid
     */
    var barCodeValidator: QRCodeReaderScreen.BarCodeValidator? = null

    /**
     * SingleMode scan image crop area
     */
    var centerBarcodeFrame: BarcodeFrameContainer? = null

    private var camera: Camera? = null
    private var resolution: Size? = null
    /**
     * Callback of the deprecated attach overload; it receives either one barcode or a list, never
     * both.
     */
    private var qrCodeBlock: ((result: Barcode?, list: List<Barcode>?) -> Unit?)? = null
    /**
     * Callback of the current attach overload; the two callbacks are filled by different attach
     * methods.
     */
    private var barcodeBlock: ((result: QRCodeScanResult) -> Unit?)? = null

    private var lensFacing: Int = CameraSelector.LENS_FACING_BACK

    private val yuvFormats = mutableListOf<Int>(ImageFormat.YUV_420_888)

    /**
     * Display id stored with the saved state; -1 means none has been recorded yet.
     */
    private var mDisplayId: Int = -1

    private val displayManager by lazy {
        context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    }

    /**
     * Frame currently held open; closing it lets the analysis pipeline deliver the next frame.
     */
    private var mImageProxy: ImageProxy? = null

    private val displayListener: DisplayManager.DisplayListener

    /**
     * Assigned in init. It stays disabled until enableOrientationListener.
     */
    private lateinit var orientationEventListener: OrientationEventListener

    init {
        LayoutInflater.from(context).inflate(R.layout.camerax_preview, this)
        qrPreview = findViewById(R.id.preView)
        graphicOverlay = GraphicOverlay(context, attrs)
        addView(graphicOverlay)
        yuvFormats.addAll(arrayListOf(ImageFormat.YUV_422_888, ImageFormat.YUV_444_888))
        imageUtils = ImageUtils(context)
        // Registered once here and unregistered in stop, so a view that has been stopped no longer
        // follows display rotation.
        displayListener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) = Unit
            override fun onDisplayRemoved(displayId: Int) = Unit
            override fun onDisplayChanged(displayId: Int) {
                val view = qrPreview
                // The display id captured in onSaveInstanceState or restored from the bundle, or the
                // preview's current display, updates the analysis rotation.
                if (displayId == mDisplayId || displayId == view.display?.displayId) {
                    imageAnalyzer?.targetRotation = view.display.rotation
                }
            }
        }
        displayManager.registerDisplayListener(displayListener, null)
        orientationEventListener = object : OrientationEventListener(context) {
            override fun onOrientationChanged(orientation: Int) {
                // Readings the sensor cannot resolve leave the current target rotation unchanged.
                if (orientation == ORIENTATION_UNKNOWN) {
                    return
                }
                // Map device orientation to the analysis target rotation
                val rotation = when (orientation) {
                    in 45 until 135 -> Surface.ROTATION_270
                    in 135 until 225 -> Surface.ROTATION_180
                    in 225 until 315 -> Surface.ROTATION_90
                    else -> Surface.ROTATION_0
                }
                // For example, a reading of 100 degrees falls in 45 until 135 and sets
                // ROTATION_270.
                imageAnalyzer?.targetRotation = rotation
            }
        }
        // The initializer bypasses the setter: hand the default config to the detector too
        codeConfig = codeConfig
    }

    private fun getMaxZoomRatio(): Float {
        // Yields 0 before a camera is bound, which makes setZoomRatio reject every positive ratio
        // until then.
        return camera?.cameraInfo?.zoomState?.value?.maxZoomRatio ?: 0.0f
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The pinch detector sees every event, and taps are handled only when no pinch is in
        // progress, so a pinch does not also trigger focus. Returning true keeps the whole gesture
        // stream coming to this view.
        scaleGestureDetector.onTouchEvent(event)
        if (!scaleGestureDetector.isInProgress) {
            gestureDetector.onTouchEvent(event)
        }
        return true
    }

    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        bundle.putParcelable(
            TAG,
            super.onSaveInstanceState()
        )
        // The id is recorded only once, from the preview's display, and saved only on that first
        // call.
        if (mDisplayId == -1 && qrPreview.display != null) {
            mDisplayId = qrPreview.display.displayId
            bundle.putInt(DISPLAY_ID, mDisplayId)
        }
        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            super.onRestoreInstanceState(
                state.getParcelable(
                    TAG
                )
            )
            // Bundle.getInt gives 0 when the key was never written.
            mDisplayId = state.getInt(DISPLAY_ID)
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Leaving the window releases the camera and detector, so a reattached view needs
        // attachWithLifeCycleOwner again.
        stop()
    }

    fun attachWithLifeCycleOwner(lifecycleOwner: LifecycleOwner, block: (result: QRCodeScanResult) -> Unit?) {
        // Posting moves camera setup into a later message on the preview's UI thread, after the
        // current call returns.
        qrPreview.post {
            attachWithCamera(lifecycleOwner, block)
        }
    }

    fun enableOrientationListener() {
        // The orientation listener is created in init but only follows the device after this call.
        orientationEventListener.enable()
    }

    @Deprecated("Deprecated due to new API requirement.")
    fun attachWithLifeCycleOwner(lifecycleOwner: LifecycleOwner, block: (result: Barcode?, barcodes: List<Barcode>?) -> Unit?) {
        qrPreview.post {
            attachWithCamera(lifecycleOwner, block)
        }
    }

    @Deprecated("Deprecated due to new API requirement.")
    private fun attachWithCamera(lifecycleOwner: LifecycleOwner, block: (result: Barcode?, barcodes: List<Barcode>?) -> Unit?) {
        mLifecycleOwner = lifecycleOwner
        qrCodeBlock = block
        configCamera()
    }

    private fun attachWithCamera(lifecycleOwner: LifecycleOwner, block: (result: QRCodeScanResult) -> Unit?) {
        mLifecycleOwner = lifecycleOwner
        barcodeBlock = block
        configCamera()
    }

    private fun configCamera() {
        // The provider arrives asynchronously; the listener runs on the main executor, so binding
        // and view access stay on the UI thread.
        val cameraProviderFuture: ListenableFuture<ProcessCameraProvider> = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener(Runnable {
            cameraProvider = cameraProviderFuture.get()
            attachCameraWithUseCase()
        }, ContextCompat.getMainExecutor(context))
    }
    /**
     * converts [Image] to [Bitmap]
     */
    private fun Image.toBitmap(): Bitmap {
        val yPlaneBuffer = planes[0].buffer
        val pixelStride = planes[0].pixelStride
        val rowStride = planes[0].rowStride
        // Bytes per row beyond the visible pixels. For example, width 640, pixelStride 4 and
        // rowStride 2624 give 64 bytes, so the bitmap is 656 pixels wide and matches the buffer
        // layout for copyPixelsFromBuffer.
        val rowPadding = rowStride - pixelStride * width
        val bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(yPlaneBuffer)
        return bitmap
    }

    /**
     * rotates and crops the given [Bitmap]
     * @param bitmap given bitmap
     * @param rotation degree to rotate the bitmap clockwise
     * @param rectF left,top,width and height
     * @return rotated and cropped [Bitmap]
     */
    private fun rotateAndCropBitmap(
        bitmap: Bitmap,
        rotation: Int,
        rectF: RectF?
    ): Bitmap {
        // Stays the identity for 0 and 180 degrees when a crop is given, so that crop is copied
        // without rotation.
        val matrix = Matrix()
        var width = bitmap.width
        var height = bitmap.height
        var left = 0
        var top = 0
        if (rectF != null) {
            width = rectF.width().toInt()
            height = rectF.height().toInt()
            left = rectF.left.toInt()
            top = rectF.top.toInt()
            // Normalises negative angles, for example -90 becomes 270.
            val actualRotation = (rotation + 360) % 360
            // Width and height is swapped for 90 and 270 rotation
            if (actualRotation == 90 || actualRotation == 270) {
                val swap = height
                height = width
                width = swap
                val t = top
                top = left
                left = t
                // Rotation is about the centre of the swapped crop size; createBitmap with a
                // matrix sizes the output to the transformed bounds.
                matrix.setRotate(rotation.toFloat(), width * 0.5f, height * 0.5f)
            }
        } else {
            // Without a crop, the whole bitmap is rotated about the origin, and createBitmap
            // offsets the result back into view.
            matrix.postRotate(rotation.toFloat())
        }
        return Bitmap.createBitmap(bitmap, left, top, width, height, matrix, true)
    }

    private fun attachCameraWithUseCase() {
        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(lensFacing)
            .build()
        // For example, a 1080x2280 preview gives 2.11, closer to 16/9 than 4/3, so the 16:9 size
        // 1080x1920 is used.
        val ratio = aspectRatio(qrPreview.width, qrPreview.height)

        val rotation = qrPreview.display?.rotation
        if (resolution == null) {
            // aspectRatio returns only the two keys present in RESOLUTION, so a preset resolution
            // or this lookup fills the value used by both builders.
            resolution = RESOLUTION[ratio]
        }
        val previewBuilder = Preview
            .Builder()
            .setTargetResolution(resolution!!)
        rotation?.let {
            previewBuilder.setTargetRotation(it)
        }
        preview = previewBuilder.build()
        preview?.setSurfaceProvider(qrPreview.surfaceProvider)
        val previousExecutor = cameraExecutor
        cameraExecutor = Executors.newSingleThreadExecutor()
        val imageAnalysisBuilder = ImageAnalysis.Builder()
            .setTargetResolution(resolution!!)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
        rotation?.let {
            imageAnalysisBuilder.setTargetRotation(it)
        }
        imageAnalyzer = imageAnalysisBuilder
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        imageAnalyzer?.setAnalyzer(cameraExecutor!!) { image ->
            // imageProxy is closed after detection completes or on failure
            if (pauseAnalysis) {
                mImageProxy = image
                return@setAnalyzer
            }

            mImageProxy = image
            image.image?.let { img ->
                try {
                    val rotationDegree = image.imageInfo.rotationDegrees
                    var inputImageWidth = img.width
                    var inputImageHeight = img.height
                    // Readjust analysis size based on it's rotation
                    if (rotationDegree == 0 || rotationDegree == 180) {
                        inputImageWidth = img.height
                        inputImageHeight = img.width
                    }

                    // Transform center barcode cropping region (in view space) to analysis space
                    var cropRegion: RectF? = null
                    // Only single mode crops to the centre frame; multi and image mode detect on
                    // the full frame.
                    if (!codeConfig.supportMultiMode && !codeConfig.supportImageMode) {
                        centerBarcodeFrame?.let {
                            cropRegion = imageUtils.transformPreviewToImage(
                                it.frameRectF,
                                GraphicOverlay.SizeData(Size(inputImageHeight, inputImageWidth), Size(qrPreview.width, qrPreview.height))
                            )
                        }
                    }

                    // Convert RGBA image to Bitmap and rotate and crop if necessary
                    val bitmap = rotateAndCropBitmap(img.toBitmap(), rotationDegree, cropRegion)
                    processBitmap(bitmap)
                } catch (e: Exception) {
                    logger.error("QRCodePreview The qrcode detect failed:" + e.message)
                    // On failure, the frame is closed at once so analysis continues without
                    // waiting for scanInterval.
                    image.close()
                }
            }
        }

        // Old use cases are unbound before binding new ones, and the old executor is shut down
        // only after its analyzer is detached.
        cameraProvider?.unbindAll()
        previousExecutor?.shutdown()
        try {
            mLifecycleOwner?.run {
                camera = cameraProvider?.bindToLifecycle(
                    this,
                    cameraSelector,
                    preview as UseCase,
                    imageAnalyzer as UseCase
                )
                // Focus starts at the centre of this view as soon as the camera is bound.
                setFocus(width.toFloat() / 2, height.toFloat() / 2)
            }
        } catch (e: Exception) {
            logger.error("attach with camera failed: " + e.message.toString())
        }

    }

    private val scaleGestureDetector by lazy {
        ScaleGestureDetector(context,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    val factor = detector.scaleFactor
                    val zoomState = camera?.cameraInfo?.zoomState
                    val zoomRatio = zoomState?.value?.zoomRatio ?: 0F
                    // Multiplies the current ratio by the pinch factor, for example 2.0 times 1.1
                    // gives 2.2; with no zoom state the base is 0.
                    camera?.cameraControl?.setZoomRatio(zoomRatio * factor)
                    return true
                }
            }
        )
    }
    private val gestureDetector by lazy {
        GestureDetector(
            context, object : GestureDetector.SimpleOnGestureListener() {
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    qrPreview.apply {
                        setFocus(e.x, e.y)
                    }
                    return true
                }

                override fun onDoubleTap(e: MotionEvent): Boolean {
                    isDoubleClick = !isDoubleClick
                    if (isDoubleClick) {
                        camera?.cameraControl?.setZoomRatio(DEFAULT_ZOOM_RATIO)
                    } else {
                        // Alternates with 1.5x. For example, a maximum of 8 gives about 5.33;
                        // before binding, the maximum is 0 and so is the target.
                        camera?.cameraControl?.setZoomRatio((getMaxZoomRatio() / DEFAULT_ZOOM_RATIO))
                    }
                    return true
                }
            }
        )
    }

    internal fun setFocus(x: Float, y: Float) {
        // Touch coordinates are normalised against this view's size.
        val meteringPoint = SurfaceOrientedMeteringPointFactory(width.toFloat(), height.toFloat()).createPoint(x, y)
        // Uses autofocus when the config enables it, otherwise exposure metering only; the action
        // cancels itself after one second.
        val flag = if (codeConfig.isAutoFocus) FocusMeteringAction.FLAG_AF else FocusMeteringAction.FLAG_AE
        camera?.run {
            cameraControl?.run {
                val action = FocusMeteringAction.Builder(
                    meteringPoint,
                    flag
                ).apply { setAutoCancelDuration(1, TimeUnit.SECONDS) }.build()
                startFocusAndMetering(action)
            }
        }
    }

    fun setZoomRatio(zoomRatio: Float) {
        // Ratios above the camera's maximum are ignored rather than clamped.
        if (zoomRatio > getMaxZoomRatio()) {
            return
        }
        camera?.run { cameraControl?.run { setZoomRatio(zoomRatio) } }
    }

    fun toggleFlashOff() {
        camera?.run { cameraControl?.run { this.enableTorch(false) } }
    }

    fun toggleFlashOn() {
        camera?.run {
            cameraControl?.run { this.enableTorch(true) }
        }
    }

    fun getFlashStatus(): Boolean {
        val torchState = camera?.cameraInfo?.torchState
        // Reports false when no camera is bound or the torch state is not yet known.
        torchState?.value?.let {
            return it == TorchState.ON
        }
        return false
    }

    internal fun getZoomRatio(): Float {
        return camera?.cameraInfo?.zoomState?.value?.zoomRatio ?: 0.0f
    }

    private fun processBitmap(bitmap: Bitmap) {
        // Captured before detection so the overlay graphics map boxes from this bitmap's size to
        // the preview's size.
        sizeData = GraphicOverlay.SizeData(Size(bitmap.width, bitmap.height), Size(qrPreview.width, qrPreview.height))
        // Rotation 0 is passed because the bitmap has already been rotated.
        QRCodeDetector.detectImages(InputImage.fromBitmap(bitmap, 0.toInt())) { list ->
            when {
                // Image mode is checked first, so it wins when both mode flags are set.
                codeConfig.supportImageMode -> processMultiMode(list, bitmap)
                codeConfig.supportMultiMode -> processMultiMode(list)
                else -> processSingleMode(list)
            }

        }.addOnCompleteListener {
            // The frame is released only after scanInterval, which limits how often frames are
            // analysed; while paused it stays open so analysis stalls.
            this.postDelayed({
                if (! pauseAnalysis) {
                    mImageProxy?.close()
                }
            }, codeConfig.scanInterval)
        }
    }

    private fun scaleImg(bitmapOrg: Bitmap): Bitmap {
        val displayMetrics = Resources.getSystem().displayMetrics
        val width = bitmapOrg.width
        val height = bitmapOrg.height
        val newWidth = displayMetrics.widthPixels

        val newHeight = displayMetrics.heightPixels

        val scaleWidth = newWidth.toFloat() / width
        val scaleHeight = newHeight.toFloat() / height
        val matrix = Matrix()
        // Scales each axis separately to the screen's pixel size. For example, 1200x1600 onto
        // 1080x2340 scales by 0.9 and 1.4625.
        matrix.postScale(scaleWidth, scaleHeight)
        return Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true)
    }

    private fun processSingleMode(barcodeList: List<Barcode>?) {
        barcodeBlock?.let {
            // An empty or null list still produces a callback with an empty result, so the
            // callback runs for each analysed frame.
            if (!barcodeList.isNullOrEmpty()) {
                // Takes the first barcode with a raw value; if none has one, the result carries a
                // null barcode.
                val barcode = barcodeList.firstOrNull { !it.rawValue.isNullOrEmpty() }
                val result = QRCodeScanResult.Builder().setBarcode(barcode).build()
                it(result)
            }else {
                val result = QRCodeScanResult.Builder().build()
                it(result)
            }
        }
        qrCodeBlock?.let {
            if (!barcodeList.isNullOrEmpty()) {
                val barcode = barcodeList.firstOrNull { !it.rawValue.isNullOrEmpty() }
                it(barcode, null)
            } else {
                it(null, null)
            }
        }
    }

    private fun processMultiMode(barcodeList: List<Barcode>?, bitmap: Bitmap? = null) {
        // Highlights from the previous frame are removed before this frame's are added.
        graphicOverlay.clear()
        barcodeList?.let {
            for (barcode in barcodeList) {
                // isValidAction is null when no validator is set or the barcode has no raw value;
                // the overlay receives that null.
                val isValidAction = barcode.rawValue?.let { raw -> barCodeValidator?.isValid(raw) }
                // sizeData was set in processBitmap before detection started, so it is filled
                // here.
                val barcodeGraphic = QRCodeOverlay(graphicOverlay, sizeData!!, barcode, isValidAction)
                graphicOverlay.add(barcodeGraphic)
            }
        }
        graphicOverlay.postInvalidate()
        barcodeBlock?.let {
            // Only image mode passes a bitmap; multi mode reports the first detection's list
            // directly.
            if (bitmap == null) {
                val result = QRCodeScanResult.Builder().setBarcodeList(barcodeList).build()
                it(result)
            }else {
                val newBitmap: Bitmap = if(codeConfig.supportImageMode){
                    val scaled: Bitmap? = scaleImg(bitmap)
                    if (scaled == null) {
                        bitmap
                    } else {
                        // createBitmap may hand back the source itself when no scaling is needed
                        if (scaled !== bitmap) {
                            // The original is recycled only when a new bitmap was created, so the
                            // returned one stays usable.
                            bitmap.recycle()
                        }
                        scaled
                    }
                }else {
                    bitmap
                }

                // Image mode runs a second detection on the scaled bitmap, and the result carries
                // that list together with the bitmap.
                QRCodeDetector.detectImages(InputImage.fromBitmap(newBitmap, 0.toInt())) { list ->
                    it(QRCodeScanResult.Builder().setBarcodeList(list).setBitmap(newBitmap).build())
                }
            }

        }
        qrCodeBlock?.let {
            it(null, barcodeList)
        }
    }

    private fun aspectRatio(width: Int, height: Int): Int {
        // Long side over short side, so portrait and landscape sizes give the same ratio.
        val previewRatio = Math.max(width, height).toDouble() / Math.min(width, height)
        if (Math.abs(previewRatio - RATIO_4_3_VALUE) <= Math.abs(previewRatio - RATIO_16_9_VALUE)) {
            return AspectRatio.RATIO_4_3
        }
        return AspectRatio.RATIO_16_9
    }


    fun resetImageProxy() {
        mImageProxy?.close()
    }

    /**
     * Does nothing unless stopScan paused analysis. Closing the held frame makes the camera
     * deliver a new one.
     */
    fun reStartScan() {
        if (!pauseAnalysis) {
            return
        }
        pauseAnalysis = false
        resetImageProxy()
        graphicOverlay.setPause(false)
    }

    fun stopScan() {
        // The next frame the analyzer receives is then held open, so no detection runs until
        // reStartScan.
        pauseAnalysis = true
        graphicOverlay.clear()
        graphicOverlay.setPause(true)
    }

    /**
     * Closing the frame before unbinding releases the image the analyzer still holds.
     */
    fun stop() {
        resetImageProxy()
        cameraProvider?.unbindAll()
        cameraExecutor?.shutdown()
        qrCodeBlock = null
        QRCodeDetector.stop()
        mLifecycleOwner = null
        centerBarcodeFrame = null
        displayManager.unregisterDisplayListener(displayListener)
        orientationEventListener.disable()
        removeCallbacks(null)
    }

    /**
     * Colors and stroke width passed to the overlay by the overlayModel setter; a null valid or
     * invalid color is forwarded as null.
     */
    data class OverlayModel(
        val overlayColor: Int,
        val overlayStrokeWidth: Float,
        val validColor: Int?,
        val invalidColor: Int?
    )

    companion object {
        private const val RATIO_16_9_VALUE = 16.0 / 9
        private const val RATIO_4_3_VALUE = 4.0 / 3
        private const val TAG = "QRCodePreview"
        private val logger = LoggerFactory.getLogger(QRCodePreview::class.java)
        /**
         * Target resolutions per aspect ratio, given with the short side first.
         */
        private val RESOLUTION = mapOf(
            AspectRatio.RATIO_16_9 to Size(1080, 1920),
            AspectRatio.RATIO_4_3 to Size(1200, 1600)
        )
        private const val DISPLAY_ID = "displayID"
        /**
         * Used both as the first double-tap zoom level and as the divisor of the maximum for the
         * other level.
         */
        private const val DEFAULT_ZOOM_RATIO = 1.5f
    }
}
