/*
 * Drives onboarding as a flow keyed on activity request codes. start opens the secure store with a
 * default key, creating one on first run, and asks the view for registration. onActivityFinished
 * handles each returned result. A registration result fetches client policies, then either
 * requires the set-passcode screen or keeps the default key and marks the app onboarded. A
 * set-passcode result checks that the store is open before showing the deck. Two flags, also reset
 * by an app-in-background broadcast, stop start from re-entering a running flow and decide whether
 * a cancelled screen quits.
 */
package com.sap.content2go.onboarding;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sap.cloud.mobile.foundation.securestore.OpenFailureException;
import com.sap.cloud.mobile.onboarding.passcode.PasscodePolicy;
import com.sap.content2go.app.Constants;
import com.sap.content2go.encryption.DefaultPasscodeHelper;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.entities.PasscodeSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnboardingPresenter implements OnboardingContract.Presenter {

    private static final Logger sLogger = LoggerFactory.getLogger(OnboardingPresenter.class);

    /**
     * True while a flow is underway. start returns early while it is set.
     */
    private boolean mInProgress = false;

    /**
     * Set by start and cleared by the background broadcast. A cancelled result only quits while
     * this is true.
     */
    private boolean mAppInForeground = false;

    private final OnboardingContract.View mView;

    OnboardingPresenter(OnboardingContract.View view) {
        mView = view;

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(view);

        IntentFilter filter = new IntentFilter("ACTION_APP_IN_BACKGROUND");
        // When the app goes to the background, both flags are cleared so the next start runs the
        // whole flow again.
        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mAppInForeground = false;
                mInProgress = false;
            }
        }, filter);
    }

    @Override
    public void start(Intent intent) {
        Uri data = intent.getData();
        // A URI containing "register" reopens registration with the share error. This check comes
        // before the in-progress guard, so it always runs and skips opening the store.
        if (data != null && data.toString().contains("register")) {
            mView.showRegistrationUi(null, true, false);
            return;
        }

        if (mInProgress) {
            return;
        }
        mInProgress = true;
        mAppInForeground = true;

        char[] defaultKey;
        // The saved key is reused when present. Otherwise a new one is generated and stored for
        // later runs.
        if (DefaultPasscodeHelper.defaultSecureStoreSaved()) {
            defaultKey = DefaultPasscodeHelper.retrieveDefaultSecureStoreKey();
        } else {
            defaultKey = DefaultPasscodeHelper.generateAndStoreDefaultSecureStoreKey();
        }
        try {
            ModelHelper.openSecureStore(defaultKey);
        } catch (OpenFailureException e) {
            // Failure is only logged, and registration is still shown.
            sLogger.error("Failed to unlock secure store with default key!");
        }

        String configUrl = null;
        // Only URIs containing "configure" are passed to registration. Any other URI gives a null
        // URL.
        if (data != null && data.toString().contains("configure")) {
            configUrl = data.toString();
        }

        mView.showRegistrationUi(configUrl, false, false);
    }

    @Override
    public void onActivityFinished(int requestCode, int resultCode) {
        // RESULT_CANCELED is 0 in Android, so an uninitialized model makes every result count as a
        // cancel.
        if (!ModelHelper.isInitialized()) {
            // Change resultCode to any error code to fall into the appropriate conditional below.
            resultCode = 0;
        }

        // A cancel in the foreground quits. A cancel after a background broadcast matches neither
        // branch and does nothing.
        if (resultCode == 0 && mAppInForeground) {
            mInProgress = false;
            mView.quit();
        } else if (resultCode != 0) {
            mInProgress = true;
            switch (requestCode) {
                case OnboardingActivity.REQUEST_REGISTER:
                    // RESULT_OK is -1. Any other non-zero code is logged, but client policies are
                    // still fetched.
                    if (resultCode == Activity.RESULT_OK) {
                        ModelHelper.setDemoMode(false, mView);
                    } else if (resultCode == Constants.RESULT_DEMO) {
                        // demo mode result
                        ModelHelper.setDemoMode(true, mView);
                    } else {
                        sLogger.error("Unexpected result code");
                    }

                    // This callback runs later, and mInProgress stays true until it ends in the
                    // deck, a quit or another registration.
                    ModelHelper.updateClientPolicies(mView, new PasscodeSettings.UpdateCallback() {
                        @Override
                        public void onSuccess(PasscodeSettings passcodeSettings) {
                            PasscodePolicy policy = passcodeSettings.getPasscodePolicy();
                            // A passcode is forced only when the policy is enabled and forbids
                            // skipping. An enabled policy that allows skipping takes the
                            // default-key path.
                            if (passcodeSettings.isPasscodePolicyEnabled() && !policy.isSkipEnabled()) {
                                // the policy requires a passcode that cannot be skipped
                                mView.showSetPasscodeUi();
                            } else {
                                char[] defaultKey = DefaultPasscodeHelper.retrieveDefaultSecureStoreKey();
                                // The store may already be open from start, so it is re-keyed
                                // there. Otherwise it is opened with the default key.
                                if (ModelHelper.isSecureStoreOpen()) {
                                    // no passcode is needed, so switch the open store to the default key
                                    if (!ModelHelper.changeSecureStoreKey(defaultKey)) {
                                        sLogger.error("Secure store refused the default key while onboarding");
                                        mView.quit();
                                        return;
                                    }
                                } else {
                                    try {
                                        ModelHelper.openSecureStore(defaultKey);
                                    } catch (OpenFailureException e) {
                                        sLogger.error("OpenFailureException when opening secure store using default passcode while onboarding");
                                        mView.quit();
                                        return;
                                    }
                                }

                                //passcode policy is disabled or skip on this passcode page is enabled
                                passcodeSettings.setPasscode(false);
                                // The settings are saved with the passcode turned off before the
                                // app is marked onboarded, so isOnboardingComplete sees a finished
                                // setup.
                                ModelHelper.setPasscodeSettings(passcodeSettings);
                                ModelHelper.setShouldChangePasscode(false);
                                ModelHelper.setOnboarded(true);
                                mView.showDeck();
                                mInProgress = false;
                            }
                        }

                        @Override
                        public void onFailure(boolean fromNetwork) {
                            sLogger.error("Failed to get passcode settings from server.");
                            //error getting passcode settings from server. So try to go through registration again.
                            mView.showRegistrationUi(null, false, true);
                        }
                    });
                    break;
                case Constants.REQUEST_SET_PASSCODE:
                    // returned from the set passcode screen
                    if (ModelHelper.isSecureStoreOpen()) {
                        ModelHelper.setOnboarded(true);
                        mView.showDeck();
                        mInProgress = false;
                    } else {
                        sLogger.error("Secure store not open after setting passcode. Exiting.");
                        mView.quit();
                    }
                    break;
                default:
                    // An unknown request code is only logged, and mInProgress is left true.
                    sLogger.error("Reached unexpected state during onboarding");
            }
        }
    }

    @Override
    public boolean isOnboardingComplete() {
        // Both success paths set this flag, which lets OnboardingActivity finish on resume.
        return ModelHelper.isOnboarded();
    }

}
