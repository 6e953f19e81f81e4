/*
 * Shows the scanning screen in a full-screen dialog and rebuilds its scan settings from the
 * fragment arguments that newInstance wrote, so the dialog can be recreated with the same
 * settings. onCreate must run before onCreateView, which hands the rebuilt config to the screen
 * and wires its gallery and result callbacks. Once the view exists, the camera starts at once if
 * permission is already held, or only after the permission request is granted. A picked picture is
 * decoded into a bitmap and passed to the screen. onDestroyView stops the screen and drops it, so
 * later launcher callbacks do nothing.
 */
package com.sap.cloud.mobile.fiori.qrcode

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.sap.cloud.mobile.fiori.R
import org.slf4j.LoggerFactory
import java.io.IOException

/**
 * A full-screen dialog with the [QRCodeReaderScreen]. The code read is posted as a fragment result
 * under [BARCODE_REQUEST_KEY], the String under [BARCODE_RESULT_KEY], and the dialog closes.
 */
class QRCodeReaderDialogFragment : AppCompatDialogFragment() {
    private var screen: QRCodeReaderScreen? = null
    private lateinit var config: QRCodeConfig

    /**
     * Registered while the fragment is constructed, because AndroidX only allows registration
     * before the fragment is created. If permission is denied the camera never starts, but the
     * gallery button still reads pictures.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            startScan()
        } else {
            logger.warn("No camera permission: only pictures can be read")
        }
    }

    /**
     * The uri is null when the user cancels the picker, and the bitmap is null when it cannot be
     * read; either way nothing is scanned. screen is null once the view is destroyed.
     */
    private val galleryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val bitmap = uri?.let { loadBitmap(it) } ?: return@registerForActivityResult
        screen?.scanImage(bitmap, childFragmentManager)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.Theme_MaterialComponents_NoActionBar)
        val args = requireArguments()
        val builder = QRCodeConfig.Builder()
            .setBarCodeFormat(args.getInt(ARG_FORMAT))
            .setAutoFocus(args.getBoolean(ARG_AUTO_FOCUS))
            .setSupportMultiMode(args.getBoolean(ARG_MULTI_MODE))
            .setSupportImageMode(args.getBoolean(ARG_IMAGE_MODE))
            .setScanInterval(args.getLong(ARG_SCAN_INTERVAL))
        // The resolution key exists only when the config had one, so otherwise the builder keeps
        // its default. parseSize reads the "WxH" form that Size.toString wrote, e.g. "1280x720".
        if (args.containsKey(ARG_RESOLUTION)) {
            builder.setPreviewResolution(Size.parseSize(args.getString(ARG_RESOLUTION)))
        }
        config = builder.build()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        QRCodeReaderScreen(requireContext()).also {
            it.codeConfig = config
            it.galleryRequestListener = { galleryLauncher.launch(IMAGE_TYPE) }
            // The result goes to parentFragmentManager, so only a listener set there under
            // BARCODE_REQUEST_KEY receives it. dismissAllowingStateLoss still closes the dialog if
            // state was already saved.
            it.resultListener = { value ->
                parentFragmentManager.setFragmentResult(BARCODE_REQUEST_KEY, bundleOf(BARCODE_RESULT_KEY to value))
                dismissAllowingStateLoss()
            }
            screen = it
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The check waits for onViewCreated because startScan needs viewLifecycleOwner, which only
        // exists once the view does.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startScan()
        } else {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    override fun onDestroyView() {
        // Stopping clears the screen's result listener, so no code is delivered after the view is
        // gone.
        screen?.stop()
        screen = null
        super.onDestroyView()
    }

    private fun startScan() {
        screen?.start(viewLifecycleOwner)
    }

    /**
     * Returns null when the resolver gives no stream or when decodeStream cannot decode the data;
     * an IOException is logged and also gives null.
     */
    private fun loadBitmap(uri: Uri): Bitmap? = try {
        requireContext().contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    } catch (e: IOException) {
        logger.error("Cannot read the picture: " + e.message)
        null
    }

    companion object {
        @JvmField
        val TAG: String = QRCodeReaderDialogFragment::class.java.simpleName
        const val BARCODE_REQUEST_KEY = "barcodeRequestKey"
        const val BARCODE_RESULT_KEY = "barcodeResultKey"
        private const val ARG_FORMAT = "barcodeFormat"
        private const val ARG_AUTO_FOCUS = "autoFocus"
        private const val ARG_MULTI_MODE = "multiMode"
        private const val ARG_IMAGE_MODE = "imageMode"
        private const val ARG_SCAN_INTERVAL = "scanInterval"
        private const val ARG_RESOLUTION = "previewResolution"
        private const val IMAGE_TYPE = "image/*"
        private val logger = LoggerFactory.getLogger(QRCodeReaderDialogFragment::class.java)

        @JvmStatic
        fun newInstance(config: QRCodeConfig) = QRCodeReaderDialogFragment().apply {
            // Each setting gets its own key so onCreate can rebuild the config. The resolution is
            // stored as its String form and only when it is set.
            arguments = bundleOf(
                ARG_FORMAT to config.barcodeFormat,
                ARG_AUTO_FOCUS to config.isAutoFocus,
                ARG_MULTI_MODE to config.supportMultiMode,
                ARG_IMAGE_MODE to config.supportImageMode,
                ARG_SCAN_INTERVAL to config.scanInterval
            ).apply { config.previewResolution?.let { putString(ARG_RESOLUTION, it.toString()) } }
        }
    }
}
