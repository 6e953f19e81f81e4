package com.sap.cloud.mobile.onboarding.passcode;

import android.os.Bundle;

import com.sap.cloud.mobile.onboarding.R;

/**
 * Unlocks the app: asks for the passcode and hands it to the app's {@link PasscodeActionHandler}
 * ({@link PasscodeInputMode#MATCH}). A refused passcode is reported and asked for again; an
 * accepted one ends the screen with {@code RESULT_OK}.
 */
public class EnterPasscodeActivity extends PasscodeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        askForPasscode(PasscodeInputMode.MATCH, getString(R.string.onboarding_passcode_enter_title));
    }
}
