package com.sap.cloud.mobile.onboarding.passcode;

import androidx.fragment.app.Fragment;

/**
 * The app's side of the passcode screens ({@link SetPasscodeActivity}, {@link EnterPasscodeActivity},
 * {@link ChangePasscodeActivity}). The screens call it off the UI thread; {@code fragment} is the
 * screen's task fragment ({@code fragment.getActivity()} is the screen).
 */
public interface PasscodeActionHandler {

    /**
     * Applies a passcode the user entered.
     *
     * @throws PasscodeValidationException to refuse it (e.g. a wrong passcode)
     */
    void shouldTryPasscode(char[] passcode, PasscodeInputMode passcodeInputMode, Fragment fragment)
            throws PasscodeValidationException;

    /**
     * The user asked to reset a forgotten passcode.
     */
    void shouldResetPasscode(Fragment fragment);

    /**
     * The user skipped setting a passcode.
     */
    void didSkipPasscodeSetup(Fragment fragment);

    /**
     * @return the policy a new passcode must follow, or {@code null} for none
     */
    PasscodePolicy getPasscodePolicy(Fragment fragment);
}
