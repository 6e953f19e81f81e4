package com.sap.cloud.mobile.onboarding.passcode;

import android.os.Bundle;

import com.sap.cloud.mobile.onboarding.R;

/**
 * Changes the passcode: the current one is matched first ({@link PasscodeInputMode#MATCHFORCHANGE}),
 * then a new one is set ({@link PasscodeInputMode#CHANGE}). The intent carries an
 * {@link EnterPasscodeSettings} and a {@link SetPasscodeSettings}.
 */
public class ChangePasscodeActivity extends PasscodeActivity {

    private SetPasscodeSettings mSetPasscodeSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EnterPasscodeSettings enterSettings = new EnterPasscodeSettings();
        enterSettings.loadFromIntent(getIntent());
        mSetPasscodeSettings = new SetPasscodeSettings();
        mSetPasscodeSettings.loadFromIntent(getIntent());
        String title = enterSettings.getChangeTitle();
        askForPasscode(PasscodeInputMode.MATCHFORCHANGE,
                title != null ? title : getString(R.string.onboarding_passcode_change_title));
    }

    @Override
    protected void onPasscodeMatched() {
        askForNewPasscode(PasscodeInputMode.CHANGE, mSetPasscodeSettings.getSkipButtonText());
    }
}
