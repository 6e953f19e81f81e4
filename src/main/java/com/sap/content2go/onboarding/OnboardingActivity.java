/*
 * Runs the onboarding screen as the view half of an MVP pair with OnboardingPresenter. Lifecycle
 * calls and new intents start the presenter, and results from launched screens are passed to its
 * onActivityFinished. The presenter then calls back to open registration, the set-passcode screen
 * or the deck. A quit request only sets a flag, and the activity finishes on its next onResume,
 * which also finishes it once onboarding is recorded as complete.
 */
package com.sap.content2go.onboarding;

import android.content.Intent;
import android.os.Bundle;

import com.sap.cloud.mobile.onboarding.passcode.SetPasscodeActivity;
import com.sap.cloud.mobile.onboarding.passcode.SetPasscodeSettings;
import com.sap.content2go.R;
import com.sap.content2go.app.Constants;
import com.sap.content2go.controller.ConfigurationActivity;
import com.sap.content2go.deck.DeckActivity;

/**
 * Activity for onboarding
 */
public class OnboardingActivity extends OnboardingContract.View {
    /**
     * The presenter matches this request code in its switch to handle the registration screen's
     * result.
     */
    static final int REQUEST_REGISTER = 101;

    private OnboardingContract.Presenter mPresenter;

    /**
     * Set by quit() and cleared in onResume. Android delivers onActivityResult before onResume, so
     * a quit raised while a result is handled takes effect as the activity resumes.
     */
    private boolean mShouldQuit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        mPresenter = new OnboardingPresenter(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // For example, after the deck is shown and onboarding is marked complete, coming back to
        // this activity finishes it instead of restarting the flow.
        if (mShouldQuit || mPresenter.isOnboardingComplete()) {
            mShouldQuit = false;
            finish();
        } else {
            mPresenter.start(getIntent());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mPresenter.onActivityFinished(requestCode, resultCode);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent means later onResume calls pass this intent to the
        // presenter, not the one that first launched the activity.
        setIntent(intent);
        mPresenter.start(intent);
    }

    @Override
    void showRegistrationUi(String url, boolean showShareError, boolean showRegistrationError) {
        // The URL may be null. If both flags are set, the share error wins over the registration
        // error.
        Intent intent = new Intent(this, ConfigurationActivity.class);
        intent.putExtra("EXTRA_REGISTRATION_URL", url);

        if (showShareError) {
            intent.putExtra("EXTRA_REGISTRATION_ERROR", getResources().getString(R.string.shared_card_no_permission));
        } else if (showRegistrationError) {
            intent.putExtra("EXTRA_REGISTRATION_ERROR", getResources().getString(R.string.registration_failed));
        }

        startActivityForResult(intent, REQUEST_REGISTER);
    }

    @Override
    public void showSetPasscodeUi() {
        Intent intent = new Intent(this, SetPasscodeActivity.class);
        SetPasscodeSettings passcodeSettings = new SetPasscodeSettings();
        passcodeSettings.setSkipButtonText(getString(R.string.skip_passcode));
        passcodeSettings.saveToIntent(intent);
        // The request code must match the set-passcode case in OnboardingPresenter.onActivityFinished.
        startActivityForResult(intent, Constants.REQUEST_SET_PASSCODE);
    }

    @Override
    public void showDeck() {
        startActivity(new Intent(this, DeckActivity.class));
    }

    @Override
    public void quit() {
        mShouldQuit = true;
    }

}
