package com.sap.cloud.mobile.fiori.qrcode

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.button.MaterialButton
import com.sap.cloud.mobile.fiori.R

/**
 * The barcode scanning screen: the camera preview under the scanner frame, a button to read a code
 * from a picture instead and, on Zebra devices while the screen is attached, the hardware scanner. The first code read goes to
 * [resultListener], and scanning stops.
 */
class QRCodeReaderScreen @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Decides whether a code read in multi or image mode is accepted.
     */
    interface BarCodeValidator {
        fun isValid(barcode: String): Boolean
    }

    val preview = QRCodePreview(context)
    val frameContainer = BarcodeFrameContainer(context, attrs)
    private val scannerUtil = ScannerUtil()
    private var delivered = false

    /**
     * Receives the first code read.
     */
    var resultListener: ((String) -> Unit)? = null

    /**
     * The scan settings, for the camera and for pictures.
     */
    var codeConfig: QRCodeConfig
        get() = preview.codeConfig
        set(value) {
            preview.codeConfig = value
        }

    var barCodeValidator: BarCodeValidator? = null
        set(value) {
            field = value
            preview.barCodeValidator = value
        }

    /**
     * Called when the user asks to pick a picture to read a code from.
     */
    var galleryRequestListener: (() -> Unit)? = null

    private val scannerListener = object : ScannerReceiver.OnResultReceivedListener {
        override fun onScannerDetected(enabled: Boolean) {
            if (enabled) {
                scannerUtil.startSoftScan(context)
            }
        }

        override fun onBarcodeDetected(barcode: String) {
            if (barcode.isNotEmpty()) {
                deliver(barcode)
            }
        }
    }

    init {
        addView(preview, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(frameContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val galleryButton = MaterialButton(context).apply {
            setText(R.string.qr_error_button_gallery)
            setOnClickListener { galleryRequestListener?.invoke() }
        }
        addView(galleryButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            bottomMargin = (GALLERY_BUTTON_MARGIN_DP * resources.displayMetrics.density).toInt()
        })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        scannerUtil.registerReceivers(context, scannerListener, context.packageName + SCANNER_ACTION_SUFFIX)
        scannerUtil.requestLaserScannerStatus(context)
    }

    override fun onDetachedFromWindow() {
        scannerUtil.getReceiver()?.let { context.unregisterReceiver(it) }
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        frameContainer.setPreviewSize(w, h)
    }

    /**
     * Starts the camera.
     *
     * @param owner the camera runs while it is started
     */
    fun start(owner: LifecycleOwner) {
        preview.centerBarcodeFrame = frameContainer
        preview.attachWithLifeCycleOwner(owner) { result -> onScanResult(result) }
    }

    /**
     * Reads a code from a picture; when there is none, a dialog offers to pick another picture.
     *
     * @param bitmap the picture
     * @param fragmentManager shows the dialog
     */
    fun scanImage(bitmap: Bitmap, fragmentManager: FragmentManager) {
        var handled = false
        QRCodeDetector.detectImage(bitmap) { value ->
            if (!handled) {
                handled = true
                if (value != null) {
                    deliver(value)
                } else {
                    QRErrorDialogFragment().apply {
                        setGalleryListener { _, _ -> galleryRequestListener?.invoke() }
                    }.show(fragmentManager, QRErrorDialogFragment.TAG)
                }
            }
        }
    }

    /**
     * Stops the camera and the delivery of codes.
     */
    fun stop() {
        frameContainer.cancelAnimation()
        preview.stop()
        resultListener = null
    }

    private fun onScanResult(result: QRCodeScanResult) {
        val value = result.barcode?.rawValue
            ?: result.barcodeList?.mapNotNull { it.rawValue }?.firstOrNull { barCodeValidator?.isValid(it) ?: true }
        value?.let { deliver(it) }
    }

    private fun deliver(value: String) {
        if (delivered) {
            return
        }
        delivered = true
        preview.stopScan()
        resultListener?.invoke(value)
    }

    companion object {
        /**
         * The DataWedge intent output action is the app's package name with this suffix.
         */
        const val SCANNER_ACTION_SUFFIX = ".fiori.qrcode.SCAN"
        private const val GALLERY_BUTTON_MARGIN_DP = 24
    }
}
