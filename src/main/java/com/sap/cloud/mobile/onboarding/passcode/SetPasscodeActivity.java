package com.sap.cloud.mobile.onboarding.passcode;

import android.os.Bundle;

/**
 * Sets a new passcode: asks for it twice, checks it against the app's policy and hands it to the
 * app's {@link PasscodeActionHandler} ({@link PasscodeInputMode#CREATE}, or
 * {@link PasscodeInputMode#CHANGE} when {@link SetPasscodeSettings#setChangePasscode} is set). Ends
 * with {@code RESULT_OK} once the handler took it; skipping goes to
 * {@link PasscodeActionHandler#didSkipPasscodeSetup}.
 */
public class SetPasscodeActivity extends PasscodeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SetPasscodeSettings settings = new SetPasscodeSettings();
        settings.loadFromIntent(getIntent());
        askForNewPasscode(settings.isChangePasscode() ? PasscodeInputMode.CHANGE : PasscodeInputMode.CREATE,
                settings.getSkipButtonText());
    }
}
