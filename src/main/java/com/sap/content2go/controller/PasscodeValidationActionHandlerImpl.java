package com.sap.content2go.controller;

import androidx.fragment.app.Fragment;

import com.sap.cloud.mobile.onboarding.passcode.PasscodeValidationActionHandler;

/**
 * Implementation of {@link PasscodeValidationActionHandler} use for SP OnboardingLibrary.
 */

public class PasscodeValidationActionHandlerImpl implements PasscodeValidationActionHandler {
    /**
     * Accepts every input, because nothing here throws. Any extra per-keystroke passcode checks
     * would go in this method.
     */
    @Override
    public void validate(Fragment fragment, char[] characters) {
        // This is called to validate passcode on the fly.
        // You can add additional custom passcode validation logic if applicable.
    }
}
