/*
 * Drives the passcode screen as a small state machine held in mStep. ENTER sends the typed
 * passcode to the handler to be matched. CREATE checks a new passcode against the policy, and
 * CONFIRM requires the same characters again before handing them to the handler. Subclasses pick
 * the start: askForPasscode shows ENTER, and askForNewPasscode first loads the policy in a task
 * and then shows CREATE. onPasscodeMatched is the hook after a match. Every handler call except
 * live validation goes through the task fragment, which runs one task at a time; mMode travels
 * with each passcode.
 */
package com.sap.cloud.mobile.onboarding.passcode;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sap.cloud.mobile.onboarding.R;
import com.sap.cloud.mobile.onboarding.utility.ActionHandlerTask;
import com.sap.cloud.mobile.onboarding.utility.ActionHandlerTaskFragment;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the passcode screens. Asks either for the current passcode (matched by the app's
 * {@link PasscodeActionHandler}), or for a new one, twice, checked against the app's
 * {@link PasscodePolicy} and {@link PasscodeValidationActionHandler} before it goes to the handler.
 */
public abstract class PasscodeActivity extends AppCompatActivity {

    private static final Logger sLogger = LoggerFactory.getLogger(PasscodeActivity.class);

    private enum Step { ENTER, CREATE, CONFIRM }

    private ActionHandlerTaskFragment mTaskFragment;
    private PasscodeActionHandler mActionHandler;
    /**
     * Asked on every edit during CREATE, directly on the UI thread.
     */
    private PasscodeValidationActionHandler mValidationActionHandler;
    private TextView mTitle;
    private TextView mDetail;
    private EditText mInput;
    private TextView mError;
    private Button mDoneButton;
    private Button mSkipButton;
    private Button mResetButton;

    /**
     * Stays null until a step is shown, for example while the first policy task is still running;
     * onDone ignores presses while it is null.
     */
    private Step mStep;
    private PasscodeInputMode mMode;
    /**
     * Null when the handler gave no policy; CREATE then refuses only an empty passcode, and skip
     * is offered.
     */
    private PasscodePolicy mPolicy;
    /**
     * Holds the first entry between CREATE and CONFIRM; showCreateStep resets it, so each retry
     * starts from scratch.
     */
    private char[] mNewPasscode;
    private String mSkipButtonText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_activity_passcode);
        mTitle = findViewById(R.id.onboarding_passcode_title);
        mDetail = findViewById(R.id.onboarding_passcode_detail);
        mInput = findViewById(R.id.onboarding_passcode_input);
        mError = findViewById(R.id.onboarding_passcode_error);
        mDoneButton = findViewById(R.id.onboarding_passcode_done);
        mSkipButton = findViewById(R.id.onboarding_passcode_skip);
        mResetButton = findViewById(R.id.onboarding_passcode_reset);

        mTaskFragment = ActionHandlerTaskFragment.attach(this);
        mActionHandler = mTaskFragment.getActionHandler(PasscodeActionHandler.class);
        mValidationActionHandler = mTaskFragment.getActionHandler(PasscodeValidationActionHandler.class);

        mDoneButton.setOnClickListener(view -> onDone());
        mSkipButton.setOnClickListener(view -> runTask(fragment -> mActionHandler.didSkipPasscodeSetup(fragment), error -> {
            // the handler sets the result and finishes the screen
            if (error != null) {
                sLogger.error("Skipping the passcode setup failed", error);
                mError.setText(error.getMessage());
            }
        }));
        mResetButton.setOnClickListener(view -> runTask(fragment -> mActionHandler.shouldResetPasscode(fragment), error -> {
            if (error != null) {
                sLogger.error("Resetting the passcode failed", error);
                mError.setText(error.getMessage());
            }
        }));
        // The keyboard's done action does the same as the done button; returning true consumes it.
        mInput.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onDone();
                return true;
            }
            return false;
        });
        mInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only CREATE is checked while typing. clearInput in showCreateStep also fires
                // this listener, so the validator sees the empty text and sets the done button's
                // state.
                if (mStep == Step.CREATE) {
                    validateTyped(s);
                }
            }
        });
    }

    /**
     * Asks for the current passcode.
     *
     * @param mode  {@link PasscodeInputMode#MATCH} or {@link PasscodeInputMode#MATCHFORCHANGE}
     * @param title the title over it
     */
    protected void askForPasscode(PasscodeInputMode mode, String title) {
        mStep = Step.ENTER;
        mMode = mode;
        mTitle.setText(title);
        mDetail.setText(R.string.onboarding_passcode_enter_detail);
        mSkipButton.setVisibility(View.GONE);
        mResetButton.setVisibility(View.VISIBLE);
        // ENTER always uses masked text input, because the policy, and with it digits-only, is
        // loaded only for new passcodes.
        mInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        clearInput();
        mError.setText(null);
    }

    /**
     * Asks for a new passcode, once the app's policy is known.
     *
     * @param mode           {@link PasscodeInputMode#CREATE} or {@link PasscodeInputMode#CHANGE}
     * @param skipButtonText the skip button's text, or {@code null} for the default
     */
    protected void askForNewPasscode(PasscodeInputMode mode, String skipButtonText) {
        mMode = mode;
        mSkipButtonText = skipButtonText;
        // The policy is stored inside the action, so showCreateStep reads it; if loading fails,
        // the screen finishes without setting a result of its own.
        runTask(fragment -> mPolicy = mActionHandler.getPasscodePolicy(fragment), error -> {
            if (error != null) {
                sLogger.error("Couldn't get the passcode policy", error);
                finish();
                return;
            }
            showCreateStep();
        });
    }

    /**
     * Called when the handler accepted the current passcode; by default the screen ends with
     * {@code RESULT_OK}.
     */
    protected void onPasscodeMatched() {
        // Subclasses can override this to continue instead of ending, as the change flow does by
        // asking for the new passcode.
        setResult(RESULT_OK);
        finish();
    }

    private void showCreateStep() {
        mStep = Step.CREATE;
        mNewPasscode = null;
        mTitle.setText(mMode == PasscodeInputMode.CHANGE
                ? R.string.onboarding_passcode_change_title : R.string.onboarding_passcode_create_title);
        mDetail.setText(R.string.onboarding_passcode_create_detail);
        mResetButton.setVisibility(View.GONE);
        // Skip is offered when there is no policy or when the policy allows it.
        boolean skipEnabled = mPolicy == null || mPolicy.isSkipEnabled();
        mSkipButton.setVisibility(skipEnabled ? View.VISIBLE : View.GONE);
        if (mSkipButtonText != null) {
            mSkipButton.setText(mSkipButtonText);
        }
        // A digits-only policy gets a masked numeric keyboard; anything else gets masked text.
        mInput.setInputType(mPolicy != null && mPolicy.isDigitsOnly()
                ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        clearInput();
        mError.setText(null);
    }

    private void validateTyped(Editable text) {
        try {
            // The validator refuses text by throwing; its message is shown and the done button is
            // disabled until the text passes.
            mValidationActionHandler.validate(mTaskFragment, toChars(text));
            mError.setText(null);
            mDoneButton.setEnabled(true);
        } catch (PasscodeValidationException e) {
            mError.setText(e.getMessage());
            mDoneButton.setEnabled(false);
        }
    }

    private void onDone() {
        // Presses are ignored while no step is set or a task is running, so a double tap cannot
        // send the passcode twice.
        if (mStep == null || mTaskFragment.isBusy()) {
            return;
        }
        char[] passcode = toChars(mInput.getText());
        switch (mStep) {
            case ENTER:
                // A match calls onPasscodeMatched. A refusal clears the field and shows a fixed
                // message; unlike CONFIRM, the handler's message is not shown here.
                runTask(fragment -> mActionHandler.shouldTryPasscode(passcode, mMode, fragment), error -> {
                    if (error == null) {
                        onPasscodeMatched();
                    } else {
                        clearInput();
                        mError.setText(R.string.onboarding_passcode_wrong);
                    }
                });
                break;
            case CREATE:
                // With a policy, isValid decides; without one, only an empty passcode is refused.
                // For example, minLength 4 and "12" stays in CREATE with the text kept and an
                // error shown.
                if (mPolicy != null ? !mPolicy.isValid(passcode) : passcode.length == 0) {
                    mError.setText(R.string.onboarding_passcode_policy_not_met);
                    return;
                }
                // The first entry is kept for comparison, and the field is cleared so the same
                // passcode can be typed again.
                mNewPasscode = passcode;
                mStep = Step.CONFIRM;
                mDetail.setText(R.string.onboarding_passcode_confirm_detail);
                clearInput();
                mError.setText(null);
                break;
            case CONFIRM:
                // Arrays.equals compares length and each character, so "1234" and "1243" differ; a
                // mismatch goes back to CREATE and both entries must be typed again.
                if (!Arrays.equals(passcode, mNewPasscode)) {
                    showCreateStep();
                    mError.setText(R.string.onboarding_passcode_mismatch);
                    return;
                }
                // The handler gets the confirmed passcode with mode CREATE or CHANGE; a refusal
                // shows its message and restarts CREATE.
                runTask(fragment -> mActionHandler.shouldTryPasscode(passcode, mMode, fragment), error -> {
                    if (error == null) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        showCreateStep();
                        mError.setText(error.getMessage());
                    }
                });
                break;
            default:
                break;
        }
    }

    private void runTask(ActionHandlerTask.Action action, ActionHandlerTask.Listener listener) {
        // A request made while a task is running is dropped, not queued.
        if (!mTaskFragment.isBusy()) {
            mTaskFragment.startTask(new ActionHandlerTask(mTaskFragment, action, listener));
        }
    }

    private void clearInput() {
        // Setting null empties the field and also triggers the TextWatcher.
        mInput.setText(null);
    }

    /**
     * Copies the text one charAt per index into an array of the same length, without building a
     * String; empty text gives an empty array.
     */
    private static char[] toChars(CharSequence text) {
        char[] chars = new char[text.length()];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = text.charAt(i);
        }
        return chars;
    }
}
