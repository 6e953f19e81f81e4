/*
 * Handles passcode screen callbacks by opening, reopening or re-keying the secure store through
 * ModelHelper, based on the input mode. CREATE re-keys a store first opened with the default key,
 * MATCH and MATCHFORCHANGE close the store and reopen it with the entered passcode, and CHANGE
 * re-keys whatever store is already open. Accepted passcodes are also saved in encrypted form
 * through UserPasscodeHelper, and FingerprintActionHandlerImpl later reads them back. Skipping
 * setup keys the store with the default key and clears the passcode and fingerprint flags. Failed
 * MATCH attempts are counted in static state, and going over the policy's retry limit resets the
 * app.
 */
package com.sap.content2go.controller;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.sap.cloud.mobile.foundation.securestore.OpenFailureException;
import com.sap.cloud.mobile.onboarding.fingerprint.FingerprintActivity;
import com.sap.cloud.mobile.onboarding.fingerprint.FingerprintSettings;
import com.sap.cloud.mobile.onboarding.passcode.PasscodeActionHandler;
import com.sap.cloud.mobile.onboarding.passcode.PasscodeInputMode;
import com.sap.cloud.mobile.onboarding.passcode.PasscodePolicy;
import com.sap.cloud.mobile.onboarding.passcode.PasscodeValidationException;
import com.sap.content2go.R;
import com.sap.content2go.app.CardsApplication;
import com.sap.content2go.app.Constants;
import com.sap.content2go.encryption.DefaultPasscodeHelper;
import com.sap.content2go.encryption.UserPasscodeHelper;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.SharedPrefsUtils;
import com.sap.content2go.model.entities.PasscodeSettings;

import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link PasscodeActionHandler}, used to handle events in the {@link com.sap.cloud.mobile.onboarding.passcode.PasscodeActivity}.
 */
public class PasscodeActionHandlerImpl implements PasscodeActionHandler {

    private static final Logger sLogger = LoggerFactory.getLogger(PasscodeActionHandlerImpl.class);

    /**
     * Number of times a user has failed passcode attempts.
     */
    private static int sFailedPasscodeAttempts = 0;

    /**
     * A rejected passcode or a failed store operation is signalled by throwing
     * PasscodeValidationException. A normal return means the attempt went through.
     */
    @Override
    public void shouldTryPasscode(char[] passcode, PasscodeInputMode passcodeInputMode, Fragment fragment) throws PasscodeValidationException {
        sLogger.info("Trying passcode. State: " + passcodeInputMode.toString());

        // A null result is only logged. The store operations below still run, but settings updates
        // are skipped, and in MATCH the retry limit is never enforced.
        PasscodeSettings passcodeSettings = ModelHelper.getCachedPasscodeSettings();
        if (passcodeSettings == null) {
            sLogger.error("No passcode settings saved!");
        }

        switch (passcodeInputMode) {
            // The re-key branch runs only when settings exist and record no passcode. If settings
            // are null or already record a passcode, the entered passcode is simply used to open
            // the store.
            case CREATE:
                // Storing the passcode

                if (passcodeSettings != null && !passcodeSettings.isPasscodeSet()) {
                    // Secure store was opened with default encryption key.
                    // Re-key secure store.
                    char[] encryptionKey = DefaultPasscodeHelper.retrieveDefaultSecureStoreKey();
                    try {
                        ModelHelper.openSecureStore(encryptionKey);
                        // On refusal the exception leaves the passcode flag in the settings
                        // untouched, because the settings update comes after the switch branch.
                        if (!ModelHelper.changeSecureStoreKey(passcode)) {
                            throw new PasscodeValidationException("Secure store refused the passcode", null);
                        }

                        PasscodePolicy passcodePolicy = getPasscodePolicy(fragment);

                        // An existing saved copy is kept as it is. The true argument prepares a
                        // cipher for storing, while the fingerprint handler's getCipher passes
                        // false to read the copy back.
                        if (!UserPasscodeHelper.userPasscodeSaved()) {
                            Cipher cipher = UserPasscodeHelper.initializeAndRetrieveCipher(true);
                            UserPasscodeHelper.storeUserPasscode(passcode, cipher);
                        }

                        // The policy here cannot be null, because this branch requires non-null
                        // settings.
                        if (SharedPrefsUtils.hasFingerprintSensor() && passcodePolicy.allowsFingerprint()) {
                            // Asking user if they want to use a fingerprint for future use cases
                            Activity setupActivity = fragment.getActivity();
                            // The raw passcode travels to the fingerprint screen as an intent
                            // extra.
                            showFingerprintAuthenticationScreen(setupActivity, passcode);
                        }
                    } catch (OpenFailureException e) {
                        sLogger.error("Passcode was disabled but default encryption key couldn't unlock secure store!");
                        throw new PasscodeValidationException("Default encryption key couldn't unlock secure store", e);
                    }
                } else {
                    // Passcode was set, just open secure store
                    try {
                        ModelHelper.openSecureStore(passcode);
                    } catch (OpenFailureException e) {
                        throw new PasscodeValidationException("Wrong passcode", e);
                    }
                }
                // Both CREATE branches set the flag, including the one that only opened an
                // existing store.
                if (passcodeSettings != null) {
                    passcodeSettings.setPasscode(true);
                    ModelHelper.setPasscodeSettings(passcodeSettings);
                }
                break;
            // The store is closed first so that opening it really tests the entered passcode
            // instead of reusing an already open store.
            case MATCH:
                // Matching the passcode
                ModelHelper.closeSecureStore();
                try {
                    ModelHelper.openSecureStore(passcode);

                    if (!UserPasscodeHelper.userPasscodeSaved()) {
                        Cipher cipher = UserPasscodeHelper.initializeAndRetrieveCipher(true);
                        UserPasscodeHelper.storeUserPasscode(passcode, cipher);
                    }

                    sFailedPasscodeAttempts = 0;

                } catch (OpenFailureException e) {
                    // The counter is static, so it is shared by all instances for the life of the
                    // process, and only a successful MATCH resets it. For example, with a retry
                    // limit of 3, failures 1 to 3 throw "Wrong passcode" and the fourth (4 > 3)
                    // triggers the alert and reset.
                    sFailedPasscodeAttempts++;
                    if (passcodeSettings != null && sFailedPasscodeAttempts > passcodeSettings.getPasscodePolicy().getRetryLimit()) {
                        // Retry limit exceeded: alert the user and reset the app once the alert is dismissed
                        CountDownLatch latch = new CountDownLatch(1);
                        showAlert(fragment, () -> {
                            Activity activity = fragment.getActivity();
                            if (activity != null) {
                                // Clean up
                                ((CardsApplication) activity.getApplication()).resetApp();
                                latch.countDown();
                            } else {
                                // The latch is counted down on this path too, so the waiting
                                // thread is released even when no reset happens.
                                sLogger.error("Failed to get activity! Can't reset app");
                                latch.countDown();
                            }
                        });

                        try {
                            latch.await();
                        } catch (InterruptedException ie) {
                            sLogger.warn("InterruptedException while resetting app after too many failed passcode attempts");
                        }
                        // After the reset the method returns without throwing instead of reporting
                        // a wrong passcode, and the counter is not cleared.
                        return;
                    }
                    throw new PasscodeValidationException("Wrong passcode", e);
                }
                break;
            // This only checks the current passcode. It leaves the store open, which the following
            // CHANGE relies on.
            case MATCHFORCHANGE:
                // Matching the passcode - prior to changing
                ModelHelper.closeSecureStore();
                try {
                    ModelHelper.openSecureStore(passcode);
                } catch (OpenFailureException e) {
                    throw new PasscodeValidationException("Wrong passcode", e);
                }
                break;
            case CHANGE:
                // Changing the passcode
                if (!ModelHelper.changeSecureStoreKey(passcode)) {
                    throw new PasscodeValidationException("Secure store refused the passcode", null);
                }
                if (passcodeSettings != null) {
                    passcodeSettings.setPasscode(true);
                    ModelHelper.setPasscodeSettings(passcodeSettings);
                    // Unlike CREATE and MATCH, the saved copy is always overwritten here, because
                    // the old copy holds the previous passcode. This is skipped when the settings
                    // are null.
                    Cipher cipher = UserPasscodeHelper.initializeAndRetrieveCipher(true);
                    UserPasscodeHelper.storeUserPasscode(passcode, cipher);
                    PasscodePolicy passcodePolicy = passcodeSettings.getPasscodePolicy();
                    // The fingerprint offer is made only if fingerprint authentication is not
                    // already enabled.
                    if (SharedPrefsUtils.hasFingerprintSensor() && passcodePolicy.allowsFingerprint() && !passcodeSettings.isFingerprintAuthSet()) {
                        // Asking user if they want to use a fingerprint for future use cases
                        Activity setupActivity = fragment.getActivity();
                        showFingerprintAuthenticationScreen(setupActivity, passcode);
                    }
                }
                // This flag is cleared even when the settings are null.
                ModelHelper.setShouldChangePasscode(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void shouldResetPasscode(Fragment fragment) {
        sLogger.debug("shouldResetPasscode (not handled)");
    }

    @Override
    public void didSkipPasscodeSetup(Fragment fragment) {
        sLogger.info("Skipped passcode setup");

        // If the store is already open (for example, after MATCHFORCHANGE) it is re-keyed to the
        // default key. Otherwise it is opened with that key. Failures surface as
        // IllegalStateException.
        char[] defaultEncryptionKey = DefaultPasscodeHelper.retrieveDefaultSecureStoreKey();
        if (ModelHelper.isSecureStoreOpen()) {
            if (!ModelHelper.changeSecureStoreKey(defaultEncryptionKey)) {
                throw new IllegalStateException("Secure store refused the default encryption key");
            }
        } else {
            try {
                ModelHelper.openSecureStore(defaultEncryptionKey);
            } catch (OpenFailureException e) {
                sLogger.error("OpenFailureException when skipping passcode!");
                throw new IllegalStateException("Default encryption key couldn't unlock secure store", e);
            }
        }
        PasscodeSettings settings = ModelHelper.getCachedPasscodeSettings();
        if (settings != null) {
            // Clearing the passcode flag makes a later CREATE take the re-key branch from the
            // default key.
            settings.setPasscode(false);
            settings.setFingerprintAuth(false);
            ModelHelper.setPasscodeSettings(settings);
        }
        ModelHelper.setShouldChangePasscode(false);
        // The screen reports success and closes, even though no passcode was set.
        Intent passcodeResultIntent = new Intent();
        fragment.getActivity().setResult(Activity.RESULT_OK, passcodeResultIntent);
        fragment.getActivity().finish();
    }

    @Override
    public PasscodePolicy getPasscodePolicy(Fragment fragment) {
        sLogger.info("Getting passcode policy");
        PasscodeSettings settings = ModelHelper.getCachedPasscodeSettings();
        // This returns null when no settings are cached.
        return settings != null ? settings.getPasscodePolicy() : null;
    }

    private void showFingerprintAuthenticationScreen(Activity activity, char[] passcode) {
        Intent intentFingerprint = new Intent(activity, FingerprintActivity.class);
        // FingerprintActionHandlerImpl checks this flag to choose between enabling fingerprint
        // authentication and authenticating with it.
        intentFingerprint.putExtra("EXTRA_ENABLING_FINGERPRINT_AUTHENTICATION", true);
        intentFingerprint.putExtra("EXTRA_FINGERPRINT_AUTHENTICATION_PASSCODE", passcode);

        FingerprintSettings settings = new FingerprintSettings();
        settings.setHeadlineLabel(activity.getString(R.string.enable_fingerprint_authentication));
        settings.setDetailLabel(activity.getString(R.string.enable_fingerprint_auth_instructions));
        settings.saveToIntent(intentFingerprint);

        activity.startActivityForResult(intentFingerprint, Constants.REQUEST_SET_FINGERPRINT);

    }

    private void showAlert(Fragment fragment, Runnable onDismiss) {
        // The dialog must be built on the UI thread, because this method is reached from the
        // thread that waits on the latch.
        fragment.getActivity().runOnUiThread(() -> {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragment.getActivity(), R.style.FioriAlertDialogStyle);
            builder.setTitle(R.string.retry_limit_exceeded_title);
            builder.setMessage(R.string.retry_limit_exceeded_details);
            // OK has no listener of its own. Dismissal by any means, including the button or back,
            // runs onDismiss through the listener below.
            builder.setPositiveButton(R.string.ok, null);
            builder.setOnDismissListener(alertDialog -> onDismiss.run());

            builder.create().show();
        });
    }
}
