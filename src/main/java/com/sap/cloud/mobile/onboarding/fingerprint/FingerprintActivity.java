/*
 * Runs a fingerprint check on the device sensor and ends the screen once the app's handler has
 * taken the unlocked cipher. onCreate applies the intent's FingerprintSettings and attaches the
 * task fragment. A first task fetches the cipher, and only when it succeeds does authenticate
 * start the sensor. A successful read runs startDone in a second task, and only then is RESULT_OK
 * set. mCancellationSignal is shared by authenticate, its success callback and
 * cancelAuthentication, which is how the fallback button and onDestroy stop the sensor.
 */
package com.sap.cloud.mobile.onboarding.fingerprint;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.sap.cloud.mobile.onboarding.R;
import com.sap.cloud.mobile.onboarding.utility.ActionHandlerTask;
import com.sap.cloud.mobile.onboarding.utility.ActionHandlerTaskFragment;
import com.sap.cloud.mobile.onboarding.utility.ActivityResultActionHandler;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authenticates the user by fingerprint, through the device's fingerprint sensor, with the cipher
 * the app's {@link FingerprintActionHandler} supplies; on success the handler's
 * {@link FingerprintActionHandler#startDone} gets the unlocked cipher and the screen ends with
 * {@code RESULT_OK}. The fallback button hands over to the handler's
 * {@link FingerprintActionHandler#fallback} (the passcode); activity results go to the handler
 * when it is an {@link ActivityResultActionHandler}.
 */
public class FingerprintActivity extends AppCompatActivity {

    private static final Logger sLogger = LoggerFactory.getLogger(FingerprintActivity.class);

    /**
     * Runs every handler call through runTask; it is attached in onCreate before the first task
     * starts.
     */
    private ActionHandlerTaskFragment mTaskFragment;
    private FingerprintActionHandler mActionHandler;
    private TextView mStatus;
    /**
     * Non-null only while the sensor is listening; success and cancelAuthentication both reset it,
     * so a later cancel does nothing.
     */
    private CancellationSignal mCancellationSignal;
    /**
     * Written by the getCipher task and read by authenticate; null means the sensor is started
     * without a crypto object.
     */
    private Cipher mCipher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_activity_fingerprint);
        FingerprintSettings settings = new FingerprintSettings();
        settings.loadFromIntent(getIntent());

        TextView headline = findViewById(R.id.onboarding_fingerprint_headline);
        TextView detail = findViewById(R.id.onboarding_fingerprint_detail);
        mStatus = findViewById(R.id.onboarding_fingerprint_status);
        Button fallbackButton = findViewById(R.id.onboarding_fingerprint_fallback);
        // A null label leaves the layout's own text in place.
        if (settings.getHeadlineLabel() != null) {
            headline.setText(settings.getHeadlineLabel());
        }
        if (settings.getDetailLabel() != null) {
            detail.setText(settings.getDetailLabel());
        }
        fallbackButton.setVisibility(settings.isFallbackButtonEnabled() ? View.VISIBLE : View.GONE);

        mTaskFragment = ActionHandlerTaskFragment.attach(this);
        mActionHandler = mTaskFragment.getActionHandler(FingerprintActionHandler.class);

        // The sensor is stopped before the handler takes over, so a finger read cannot reach
        // onAuthenticationSucceeded while the passcode is being used.
        fallbackButton.setOnClickListener(view -> {
            cancelAuthentication();
            runTask(fragment -> mActionHandler.fallback(fragment), error -> {
                // the handler ends the screen once the passcode was entered
            });
        });

        // The cipher is stored inside the action, so authenticate in the listener sees it; if
        // getCipher fails, the error is shown and the sensor is never started.
        runTask(fragment -> mCipher = mActionHandler.getCipher(fragment), error -> {
            if (error != null) {
                showError(error);
            } else {
                authenticate();
            }
        });
    }

    @Override
    protected void onDestroy() {
        cancelAuthentication();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The handler gets the first claim on a result; super sees it only when the handler is not
        // an ActivityResultActionHandler or returns false.
        if (!(mActionHandler instanceof ActivityResultActionHandler)
                || !((ActivityResultActionHandler) mActionHandler).onActivityResult(mTaskFragment, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void authenticate() {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(this);
        // Without hardware or an enrolled finger only a message is shown; the screen stays open,
        // and the fallback button, if enabled, remains the way out.
        if (!fingerprintManager.isHardwareDetected() || !fingerprintManager.hasEnrolledFingerprints()) {
            mStatus.setText(R.string.onboarding_fingerprint_unavailable);
            return;
        }
        mCancellationSignal = new CancellationSignal();
        // With no cipher the success result carries no crypto object, so startDone receives null
        // (see the success callback).
        FingerprintManagerCompat.CryptoObject cryptoObject = mCipher != null ? new FingerprintManagerCompat.CryptoObject(mCipher) : null;
        fingerprintManager.authenticate(cryptoObject, 0, mCancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                // The sensor's error and help texts are shown as they come; no new authentication
                // is started here.
                mStatus.setText(errString);
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                mStatus.setText(helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                // Listening has ended, so the signal is dropped and a later cancelAuthentication
                // from onDestroy has nothing to cancel.
                mCancellationSignal = null;
                Cipher cipher = result.getCryptoObject() != null ? result.getCryptoObject().getCipher() : null;
                // RESULT_OK and finish come only after startDone returns without error; on error
                // the screen stays open with the failure text.
                runTask(fragment -> mActionHandler.startDone(fragment, cipher), error -> {
                    if (error != null) {
                        showError(error);
                    } else {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }

            @Override
            public void onAuthenticationFailed() {
                // A finger that is not recognised only updates the status; nothing is cancelled
                // here.
                mStatus.setText(R.string.onboarding_fingerprint_not_recognized);
            }
        }, null);
    }

    private void cancelAuthentication() {
        // The null check makes repeated calls harmless, for example fallback followed by
        // onDestroy.
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    private void showError(Exception error) {
        // The full exception goes to the log, while the user sees only a generic text.
        sLogger.error("Fingerprint authentication failed", error);
        mStatus.setText(R.string.onboarding_fingerprint_failed);
    }

    private void runTask(ActionHandlerTask.Action action, ActionHandlerTask.Listener listener) {
        // One task runs at a time; a request made while the fragment is busy is dropped, not
        // queued.
        if (!mTaskFragment.isBusy()) {
            mTaskFragment.startTask(new ActionHandlerTask(mTaskFragment, action, listener));
        }
    }
}
