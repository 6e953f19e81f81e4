/*
 * Walks the user through choosing a PKCS#12 file and importing it into the Android key chain.
 * onCreate builds a DialogHelper and shows a confirm dialog. Its OK button launches a content
 * picker through CertificateChooseContract. The picker result is checked for a .p12 display name,
 * the file is opened, and a password dialog runs CertificateManager to build a keystore and import
 * it under the alias "cert". Outcomes are reported through the static mCallBack, which
 * createIntent sets, and each outcome branch finishes the activity.
 */
package com.sap.cloud.mobile.foundation.authentication

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContract
import androidx.annotation.StyleRes
import androidx.appcompat.R as AppCompatR
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.sap.cloud.mobile.foundation.R
import java.util.Locale
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * This class will be launched, when there is new certification installation, and prompt for choosing a certificate file.
 * OnCreate is the certificate choosing flow of showing a dialog and run choose file intent and then prompt for password.
 */
internal class ChooseCertificateActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any dialog is shown; the picker result callback uses it as well.
     */
    private lateinit var dialogHelper: DialogHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dialogHelper = DialogHelper(this, R.style.Certificate_Dialog)
        // Runs on every onCreate, including re-creation; restored dialog fragments dismiss
        // themselves, so only this new dialog remains.
        disPlayDialogForCertificateChoose()
    }

    private fun disPlayDialogForCertificateChoose() {
        dialogHelper.showDialogWithCancelAction(
                supportFragmentManager,
                getString(R.string.cert_choose_alert),
                {
                    // If the activity was started without createIntent, mCallBack is null and the
                    // failure goes unreported.
                    mCallBack?.onCertificateSelectedFailed(R.string.cert_init_failed)
                    finish()
                },
                getString(android.R.string.cancel),
                "Choose Certificate",
                getString(android.R.string.ok),
                {
                    // chooseCertification is registered in a property initializer, during
                    // construction, which the Activity Result API requires before the activity is
                    // started.
                    chooseCertification.launch(null)
                }
        )
    }

    /**
     * - check if it is .p12 file
     * - open the file input stream
     * - display the password dialog
     */
    private val chooseCertification = registerForActivityResult(CertificateChooseContract()) { result ->
        if (result != null) {
            // The display name must end in p12 in any letter case: "Client.P12" passes, while
            // "client.pfx" or a null name takes the else branch with cert_file_type_error.
            if (verifyFileType(getFileName(result))) {
                // The stream is opened before the password dialog and captured by both button
                // actions, and each action closes it.
                val inputStream = contentResolver?.openInputStream(result)
                dialogHelper.showDialogWithInputPassword(
                        supportFragmentManager,
                        "Extract Certificate",
                        negativeAction = {
                            inputStream?.close()
                            mCallBack?.onCertificateSelectedFailed(R.string.cert_init_failed)
                            finish()
                        },
                        negativeButtonCaption = getString(android.R.string.cancel),
                        positiveAction = { password ->
                            // Import the selected keystore into the Android keychain with the entered password
                            val alias = "cert"
                            try {
                                logger.info("Import keystore into android keychain")
                                // Any exception from building the keystore or importing it is
                                // caught below and reported as cert_init_failed.
                                val keyStore = CertificateManager.createKeyStoreFromP12Stream(inputStream, password)
                                CertificateManager.importKeyStoreToAndroidKeyChain(this, alias, keyStore, password)
                                // Success always reports the fixed alias "cert", whichever file
                                // was chosen.
                                mCallBack?.onCertificateSelected(alias)
                            } catch (e: Exception) {
                                // Logs the integer resource id, not the resolved message text.
                                logger.error("errorCode: {}", R.string.cert_init_failed, e)
                                mCallBack?.onCertificateSelectedFailed(R.string.cert_init_failed)
                            } finally {
                                // Closes the stream on both success and failure; finish() then
                                // runs after the try in either case.
                                inputStream?.close()
                            }
                            finish()
                        }
                )
            } else {
                // A null display name or a name without a p12 extension lands here.
                logger.error("the selected file is not cert")
                mCallBack?.onCertificateSelectedFailed(R.string.cert_file_type_error)
                finish()
            }
        } else {
            // A null result means the picker was cancelled or returned no data (see parseResult).
            mCallBack?.onCertificateSelectedFailed(R.string.cert_init_failed)
            finish()
        }
    }

    private fun verifyFileType(fileName: String?): Boolean {
        // A null name counts as not a certificate.
        fileName ?: return false
        // With no dot the default "" is returned and rejected; "a.tar.P12" yields "p12".
        // Locale.ROOT keeps lowercasing independent of the device locale.
        val fileType = fileName.substringAfterLast(".", "").lowercase(Locale.ROOT)
        return fileType.contentEquals("p12")
    }

    private fun getFileName(uri: Uri): String? {
        var result: String? = null
        // A null projection returns every column, so DISPLAY_NAME can be looked up by name below.
        val cursor = contentResolver?.query(uri, null, null, null, null)
        // A null or empty cursor yields a null name, which verifyFileType rejects.
        if (cursor == null) {
            return result
        } else if (cursor.count <= 0) {
            cursor.close()
            return result
        }
        // Only the first row is read.
        cursor.moveToFirst()
        // A provider without a DISPLAY_NAME column yields a null name.
        val fileNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        // getString may itself return null when the column holds no value.
        if (fileNameIndex >= 0) result = cursor.getString(fileNameIndex)
        cursor.close()
        return result
    }

    /**
     * Contract that opens a content picker for choosing the certificate file.
     */
    internal class CertificateChooseContract : ActivityResultContract<String?, Uri?>() {
        override fun createIntent(context: Context, input: String?): Intent {
            // GET_CONTENT lets the user pick any openable document; a null input widens the type
            // to all files.
            return Intent("android.intent.action.GET_CONTENT").apply {
                type = input ?: "*/*"
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
            // RESULT_CANCELED or a missing intent maps to null; a returned intent without data
            // also yields null.
            return if (resultCode == Activity.RESULT_CANCELED || intent == null) null else intent.data
        }
    }

    /**
     * Dialog for message and asking password.
     */
    internal class DialogHelper(
            private val context: Context,
            @param:StyleRes private val themeResId: Int = AppCompatR.style.ThemeOverlay_AppCompat_Dialog_Alert) {

        /**
         * Show a dialog with a cancel button and action
         */
        fun showDialogWithCancelAction(fragmentManager: FragmentManager, message: String, negativeAction: () -> Unit, negativeButtonCaption: String? = context.resources.getString(android.R.string.cancel), title: String? = null, positiveButtonCaption: String? = null, positiveAction: (() -> Unit)? = null): ErrorDialogFragment {
            // The fragment keeps the lambdas in constructor fields; isCancelable false stops back
            // presses and outside taps, so the dialog ends only through a button.
            val dialogFragment = ErrorDialogFragment(message, themeResId, title, positiveButtonCaption, negativeButtonCaption, positiveAction, negativeAction)
            dialogFragment.isCancelable = false
            // Tag "ERROR" is only a FragmentManager label; nothing in this code looks it up.
            dialogFragment.show(fragmentManager, "ERROR")
            return dialogFragment

        }

        /**
         * Show a dialog with a input action text
         */
        fun showDialogWithInputPassword (fragmentManager: FragmentManager, title: String? = null, message: String? = null, negativeAction: () -> Unit, negativeButtonCaption: String? = context.resources.getString(android.R.string.cancel), positiveButtonCaption: String? = null, positiveAction: ((String) -> Unit)? = null): InputPasscodeDialogFragment {
            // Same setup as above with the "Input" tag; the positive action receives the typed
            // password.
            val dialogFragment = InputPasscodeDialogFragment(message, themeResId, title, positiveButtonCaption, negativeButtonCaption, positiveAction, negativeAction)
            dialogFragment.isCancelable = false
            dialogFragment.show(fragmentManager, "Input")
            return dialogFragment
        }

        /**
         * Every constructor parameter has a default, giving the no-argument constructor that
         * FragmentManager needs to re-create the fragment, though such a re-created instance has
         * none of the values.
         */
        internal class ErrorDialogFragment(
                private val message: String = "",
                @StyleRes private val themeResId: Int = -1,
                private val title: String? = null,
                private val positiveButtonCaption: String? = null,
                private val negativeButtonCaption: String? = null,
                private val positiveAction: (() -> Unit)? = null,
                private val negativeAction: (() -> Unit)? = null): DialogFragment() {
            override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                // A fragment restored when the activity is re-created has lost its message and
                // actions, so it is dismissed; the re-created activity shows its dialog again.
                if (savedInstanceState != null) dismiss()
            }

            /**
             * Create [Dialog]
             */
            override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
                val dialog = activity?.let {
                    // -1 is the sentinel for "use the builder's default theme".
                    val alertDialogBuilder: AlertDialog.Builder = if (themeResId == -1) {
                        MaterialAlertDialogBuilder(it)
                    } else {
                        MaterialAlertDialogBuilder(it, themeResId)
                    }
                    val name = positiveButtonCaption ?: it.resources.getString(android.R.string.ok)

                    alertDialogBuilder
                            .setMessage(message)
                            .setPositiveButton(name) { dialog, _ ->
                                positiveAction?.invoke()
                                // The positive action runs before the dismiss, so it executes even
                                // if it finishes the activity.
                                dialog.dismiss()
                            }

                    // The negative button appears only when a caption or action is given;
                    // showDialogWithCancelAction always supplies an action, so it always has one.
                    if (negativeButtonCaption != null || negativeAction != null) {
                        val negativeName = negativeButtonCaption ?: it.resources.getString(android.R.string.cancel)
                        alertDialogBuilder.setNegativeButton(negativeName) { dialog, _ ->
                            negativeAction?.invoke()
                            dialog.dismiss()
                        }
                    }

                    title?.let { alertDialogBuilder.setTitle(it) }

                    alertDialogBuilder.create()
                }
                // onCreateDialog is only meaningful while attached; a null activity raises
                // IllegalStateException.
                return dialog ?: throw IllegalStateException("Activity cannot be null")
            }
        }

        /**
         * Mirrors ErrorDialogFragment, but adds an inflated password field and passes its text to
         * the positive action.
         */
        internal class InputPasscodeDialogFragment(
                private val message: String? = null,
                @StyleRes private val themeResId: Int = -1,
                private val title: String? = null,
                private val positiveButtonCaption: String? = null,
                private val negativeButtonCaption: String? = null,
                private val positiveAction: ((String) -> Unit)? = null,
                private val negativeAction: (() -> Unit)? = null): DialogFragment() {
            override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                // Restored without its message and actions, as ErrorDialogFragment is.
                if (savedInstanceState != null) dismiss()
            }

            /**
             * Create [Dialog]
             */
            override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
                val dialog = activity?.let {
                    val alertDialogBuilder: AlertDialog.Builder = if (themeResId == -1) {
                        MaterialAlertDialogBuilder(it)
                    } else {
                        MaterialAlertDialogBuilder(it, themeResId)
                    }

                    val name = positiveButtonCaption ?: it.resources.getString(android.R.string.ok)
                    val inflater = it.layoutInflater
                    // The null root is used because AlertDialog attaches the view itself; the
                    // layout must contain an EditText with id password.
                    val view = inflater.inflate(R.layout.dialog_input_credentials, null);

                    // The password is read from the EditText at click time, so an untouched field
                    // passes an empty string.
                    alertDialogBuilder
                            .setView(view)
                            .setMessage(message)
                            .setPositiveButton(name) { dialog, _ ->
                                positiveAction?.invoke(view.findViewById<EditText>(R.id.password).text.toString())
                                dialog.dismiss()
                            }

                    if (negativeButtonCaption != null || negativeAction != null) {
                        val negativeName = negativeButtonCaption ?: it.resources.getString(android.R.string.cancel)
                        alertDialogBuilder.setNegativeButton(negativeName) { dialog, _ ->
                            negativeAction?.invoke()
                            dialog.dismiss()
                        }
                    }

                    title?.let { alertDialogBuilder.setTitle(it) }

                    alertDialogBuilder.create()
                }
                return dialog ?: throw IllegalStateException("Activity cannot be null")
            }
        }
    }

    /**
     * Response to ChooseCertificateActivity
     */
    internal class CertificateChooseResponse(var callBack: CertificateChooseCallBack) : ICertificatePrepared.Stub() {

        /**
         * Forwards calls arriving through the ICertificatePrepared binder to the wrapped callback.
         */
        override fun onCertificateSelectedFailed(errResId: Int) {
            callBack.onCertificateSelectedFailed(errResId)
        }

        /**
         * The non-null alias is passed on to a parameter that also accepts null.
         */
        override fun onCertificateSelected(alias: String) {
            callBack.onCertificateSelected(alias)
        }
    }

    /**
     * Feedback to the caller of the choose certificate activity
     */
    interface CertificateChooseCallBack {
        /**
         * Receives the alias under which the key chain entry was imported.
         */
        fun onCertificateSelected(alias: String?)
        fun onCertificateSelectedFailed(errResId: Int)
    }

    companion object {

        /**
         * The binder is stored under AIDL_RESPONSE inside a bundle, which sits in the intent
         * extras under AIDL_BUNDLE.
         */
        private const val AIDL_RESPONSE = "response"
        private const val AIDL_BUNDLE = "bundle"
        /**
         * The caller will implement this call back to receive the certificate authentication events.
         */
        internal var mCallBack: CertificateChooseCallBack? = null

        /**
         * Stores the callback in the static mCallBack, which the activity calls directly, and also
         * adds a binder wrapper to the extras. A later call replaces the earlier callback.
         */
        fun createIntent(context: Context, callBack: CertificateChooseCallBack): Intent {
            mCallBack = callBack
            val intent = Intent(context, ChooseCertificateActivity::class.java)
            val bundle = Bundle()
            bundle.putBinder(AIDL_RESPONSE, CertificateChooseResponse(callBack))
            intent.putExtra(AIDL_BUNDLE, bundle)
            return intent
        }

        /**
         * Shared by all instances for the import and file-type messages.
         */
        var logger: Logger = LoggerFactory.getLogger(ChooseCertificateActivity::class.java)
    }
}
