package com.sap.cloud.mobile.onboarding.passcode;

import androidx.fragment.app.Fragment;

/**
 * The app's own check of a new passcode while it is typed, on top of the {@link PasscodePolicy}.
 * Called on the UI thread.
 */
public interface PasscodeValidationActionHandler {

    /**
     * @throws PasscodeValidationException when the characters typed so far are not acceptable
     */
    void validate(Fragment fragment, char[] characters) throws PasscodeValidationException;
}
