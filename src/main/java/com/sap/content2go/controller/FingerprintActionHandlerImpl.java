package com.sap.content2go.controller;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.sap.cloud.mobile.foundation.securestore.OpenFailureException;
import com.sap.cloud.mobile.onboarding.fingerprint.FingerprintActionHandler;
import com.sap.cloud.mobile.onboarding.fingerprint.FingerprintException;
import com.sap.cloud.mobile.onboarding.passcode.EnterPasscodeActivity;
import com.sap.cloud.mobile.onboarding.passcode.EnterPasscodeSettings;
import com.sap.cloud.mobile.onboarding.utility.ActivityResultActionHandler;
import com.sap.content2go.app.Constants;
import com.sap.content2go.encryption.UserPasscodeHelper;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.entities.PasscodeSettings;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link FingerprintActionHandler}, used to handle events in the FingerprintActivity.
 */
public class FingerprintActionHandlerImpl implements FingerprintActionHandler, ActivityResultActionHandler {

    /**
     * mSync guards mResponseAvailable; fallback waits on it and onActivityResult sets it and
     * notifies.
     */
    private static final Logger sLogger = LoggerFactory.getLogger(FingerprintActionHandlerImpl.class.getName());
    private final Object mSync = new Object();
    private boolean mResponseAvailable;

    @Override
    public Cipher getCipher(Fragment fragment) throws InterruptedException, FingerprintException {
        Cipher cipher = null;
        // When enabling, the cipher stays null, and startDone then ignores it in its enabling
        // branch.
        if (!enablingFingerprintAuth(fragment)) {
            // Fingerprint authentication is being used to access the stored encrypted cipher key
            // used to retrieve the user's passcode.
            cipher = UserPasscodeHelper.initializeAndRetrieveCipher(false);
        }
        return cipher;
    }

    @Override
    public void startDone(Fragment fragment, Cipher cipher) throws InterruptedException, FingerprintException {
        if (enablingFingerprintAuth(fragment)) {
            // We are enabling fingerprint authentication
            ModelHelper.getPasscodeSettings(new PasscodeSettings.GetCallback() {
                @Override
                public void onSuccess(PasscodeSettings passcodeSettings) {
                    passcodeSettings.setFingerprintAuth(true);
                    ModelHelper.setPasscodeSettings(passcodeSettings);
                    sLogger.debug("Fingerprint auth set");
                }

                @Override
                public void onFailure() {
                }
            });
        } else {
            // We are using fingerprint auth to authenticate the user.
            // Authentication was successful, accessing the secure store
            ModelHelper.closeSecureStore();
            char[] passcode = UserPasscodeHelper.retrieveUserPasscode(cipher);
            try {
                // A failed open is reported to the fingerprint screen, which then lets no one in.
                ModelHelper.openSecureStore(passcode);
            } catch (OpenFailureException e) {
                sLogger.error("Couldn't open secure store with user's passcode");
                throw new FingerprintException();
            }

        }
    }

    @Override
    public void shouldResetPasscode(Fragment fragment) throws InterruptedException {
    }

    @Override
    public void fallback(Fragment fragment) throws InterruptedException {
        Activity activity = fragment.getActivity();
        Intent intentEnter = new Intent(activity, EnterPasscodeActivity.class);
        EnterPasscodeSettings enterSettings = new EnterPasscodeSettings();
        enterSettings.saveToIntent(intentEnter);
        // The request code must match the check in onActivityResult, or the waiting thread is
        // never released.
        activity.startActivityForResult(intentEnter, Constants.REQUEST_ENTER_PASSCODE);

        // Block until the passcode screen reports a result
        synchronized (mSync) {
            // The loop re-checks the flag, so a spurious wakeup cannot end the wait; only
            // onActivityResult sets it.
            while (!mResponseAvailable) {
                mSync.wait();
            }
            mResponseAvailable = false;
        }
    }

    /**
     * Helper method to determine whether the fingerprint screen was opened to enable
     * fingerprint authentication.
     *
     * @param fragment This method's calling fragment
     * @return {@code true} if fingerprint authentication is being enabled, {@code false} otherwise.
     */
    private boolean enablingFingerprintAuth(Fragment fragment) {
        boolean usingFingerprint = false;
        Activity fingerprintActivity = fragment.getActivity();
        Intent intent = fingerprintActivity.getIntent();
        // This extra is put by PasscodeActionHandlerImpl.showFingerprintAuthenticationScreen.
        // Without it, the screen is treated as authenticating the user.
        if (intent.hasExtra("EXTRA_ENABLING_FINGERPRINT_AUTHENTICATION")) {
            usingFingerprint = intent.getBooleanExtra("EXTRA_ENABLING_FINGERPRINT_AUTHENTICATION", false);
        }
        return usingFingerprint;
    }

    @Override
    public boolean onActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
        if (requestCode == Constants.REQUEST_ENTER_PASSCODE) {
            if (resultCode == Activity.RESULT_OK) {
                Activity activity = fragment.getActivity();
                // A successful passcode fallback finishes the fingerprint screen as RESULT_OK, the
                // same as a successful fingerprint.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
            synchronized (mSync) {
                mResponseAvailable = true;
                mSync.notifyAll();
            }
        }
        // Returns false for every request, handled or not.
        return false;
    }
}
