/*
 * Shows an alert about a scan error that offers camera, dismiss and gallery choices. The camera
 * and dismiss buttons only close the dialog. The gallery button runs whatever listener was set
 * before the dialog was created. On each dismissal the host activity is told if it implements the
 * dismiss listener, and the stored gallery listener is cleared.
 */
package com.sap.cloud.mobile.fiori.qrcode

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AppCompatDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.sap.cloud.mobile.fiori.R

internal class QRErrorDialogFragment: AppCompatDialogFragment() {
    companion object {
        val TAG = QRErrorDialogFragment::class.java.canonicalName!!
    }

    /**
     * Read only in onCreateDialog, so setGalleryListener must come before the dialog is built;
     * reset to null on every dismissal.
     */
    var listener: DialogInterface.OnClickListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(requireContext().resources.getString(R.string.qr_error_title))
            .setMessage(requireContext().resources.getString(R.string.qr_error_message))
            .setPositiveButton(requireContext().resources.getString(R.string.qr_error_button_camera)) { _, _ ->
                dismiss()
            }
            .setNeutralButton(requireContext().resources.getString(R.string.qr_error_button_dismiss)) { _, _ ->
                dismiss()
            }
            .setNegativeButton(requireContext().resources.getString(R.string.qr_error_button_gallery), listener)
            .create()

        // This blocks closing by outside touches only.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    fun setGalleryListener(galleryListener: DialogInterface.OnClickListener) {
        listener = galleryListener
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val activity = activity
        // Forwarded so a host activity that implements the listener learns of every close,
        // whatever caused it.
        if (activity is DialogInterface.OnDismissListener) {
            activity.onDismiss(dialog)
        }
        listener = null
    }

}
