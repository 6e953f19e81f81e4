package com.sap.cloud.mobile.onboarding;

import static com.sap.cloud.mobile.onboarding.TestHandlers.busy;
import static com.sap.cloud.mobile.onboarding.TestHandlers.sCalls;
import static com.sap.cloud.mobile.onboarding.TestHandlers.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sap.cloud.mobile.onboarding.passcode.ChangePasscodeActivity;
import com.sap.cloud.mobile.onboarding.passcode.EnterPasscodeActivity;
import com.sap.cloud.mobile.onboarding.passcode.EnterPasscodeSettings;
import com.sap.cloud.mobile.onboarding.passcode.PasscodePolicy;
import com.sap.cloud.mobile.onboarding.passcode.SetPasscodeActivity;
import com.sap.cloud.mobile.onboarding.passcode.SetPasscodeSettings;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PasscodeScreensTest {

    @Before
    public void setUp() {
        TestHandlers.register();
        PasscodePolicy policy = new PasscodePolicy();
        policy.setMinLength(5);
        policy.setHasDigit(true);
        policy.setSkipEnabled(true);
        TestHandlers.sPolicy = policy;
    }

    @Test
    public void setPasscodeAsksTwiceChecksThePolicyAndCreates() {
        Activity activity = start(SetPasscodeActivity.class, new SetPasscodeSettings());

        enter(activity, "abcdef");
        assertEquals(text(activity, R.string.onboarding_passcode_policy_not_met), error(activity));
        enter(activity, "abcd1");
        enter(activity, "abcd2");
        assertEquals(text(activity, R.string.onboarding_passcode_mismatch), error(activity));
        assertTrue(sCalls.isEmpty());

        enter(activity, "abcd1");
        enter(activity, "abcd1");
        assertEquals(Arrays.asList("CREATE:abcd1"), sCalls);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void setPasscodeForAChangeUsesChangeMode() {
        SetPasscodeSettings settings = new SetPasscodeSettings();
        settings.setChangePasscode(true);
        Activity activity = start(SetPasscodeActivity.class, settings);

        enter(activity, "abcd1");
        enter(activity, "abcd1");
        assertEquals(Arrays.asList("CHANGE:abcd1"), sCalls);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void validationHandlerBlocksTypedPasscode() {
        Activity activity = start(SetPasscodeActivity.class, new SetPasscodeSettings());
        TextView input = activity.findViewById(R.id.onboarding_passcode_input);

        input.setText("ab d1");
        assertEquals("No spaces", error(activity));
        assertFalse(activity.findViewById(R.id.onboarding_passcode_done).isEnabled());
        input.setText("abcd1");
        assertTrue(activity.findViewById(R.id.onboarding_passcode_done).isEnabled());
    }

    @Test
    public void skipCallsTheHandlerWhenThePolicyAllowsIt() {
        SetPasscodeSettings settings = new SetPasscodeSettings();
        settings.setSkipButtonText("Later");
        Activity activity = start(SetPasscodeActivity.class, settings);
        TextView skip = activity.findViewById(R.id.onboarding_passcode_skip);
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertEquals("Later", skip.getText().toString());

        skip.performClick();
        waitUntil(() -> !sCalls.isEmpty() && !busy(activity));
        assertEquals(Arrays.asList("skip"), sCalls);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void skipIsHiddenWhenThePolicyForbidsIt() {
        TestHandlers.sPolicy.setSkipEnabled(false);
        Activity activity = start(SetPasscodeActivity.class, new SetPasscodeSettings());

        assertEquals(View.GONE, activity.findViewById(R.id.onboarding_passcode_skip).getVisibility());
    }

    @Test
    public void enterPasscodeRefusesAWrongPasscodeAndUnlocksWithTheRightOne() {
        Activity activity = start(EnterPasscodeActivity.class, new EnterPasscodeSettings());

        enter(activity, "9999");
        assertEquals(text(activity, R.string.onboarding_passcode_wrong), error(activity));
        assertFalse(activity.isFinishing());

        enter(activity, "1234");
        assertEquals(Arrays.asList("MATCH:9999", "MATCH:1234"), sCalls);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void changePasscodeMatchesTheCurrentOneThenSetsTheNewOne() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangePasscodeActivity.class);
        EnterPasscodeSettings enterSettings = new EnterPasscodeSettings();
        enterSettings.setChangeTitle("Change it");
        enterSettings.saveToIntent(intent);
        new SetPasscodeSettings().saveToIntent(intent);
        Activity activity = start(intent);
        assertEquals("Change it", ((TextView) activity.findViewById(R.id.onboarding_passcode_title)).getText().toString());

        enter(activity, "0000");
        assertEquals(text(activity, R.string.onboarding_passcode_wrong), error(activity));
        enter(activity, "1234");
        assertFalse(activity.isFinishing());
        enter(activity, "abcd1");
        enter(activity, "abcd1");

        assertEquals(Arrays.asList("MATCHFORCHANGE:0000", "MATCHFORCHANGE:1234", "CHANGE:abcd1"), sCalls);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void policyRules() {
        PasscodePolicy policy = new PasscodePolicy();
        policy.setMinLength(4);
        policy.setHasUpper(true);
        policy.setHasLower(true);
        policy.setHasSpecial(true);
        policy.setMinUniqueChars(4);
        assertTrue(policy.isValid("Ab#1".toCharArray()));
        assertFalse(policy.isValid("ab#1".toCharArray()));
        assertFalse(policy.isValid("AB#1".toCharArray()));
        assertFalse(policy.isValid("Abc1".toCharArray()));
        assertFalse(policy.isValid("Ab#".toCharArray()));
        assertFalse(policy.isValid("AAb#b".toCharArray()));

        PasscodePolicy digits = new PasscodePolicy();
        digits.setIsDigitsOnly(true);
        assertTrue(digits.isValid("2580".toCharArray()));
        assertFalse(digits.isValid("258a".toCharArray()));
        assertFalse(digits.isValid(new char[0]));
    }

    private static Activity start(Class<? extends Activity> type, Object settings) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        if (settings instanceof SetPasscodeSettings) {
            ((SetPasscodeSettings) settings).saveToIntent(intent);
        } else {
            ((EnterPasscodeSettings) settings).saveToIntent(intent);
        }
        return start(intent);
    }

    private static Activity start(Intent intent) {
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        waitUntil(() -> !busy(activity));
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void enter(Activity activity, String passcode) {
        ((TextView) activity.findViewById(R.id.onboarding_passcode_input)).setText(passcode);
        activity.findViewById(R.id.onboarding_passcode_done).performClick();
        waitUntil(() -> !busy(activity));
    }

    private static String error(Activity activity) {
        return ((TextView) activity.findViewById(R.id.onboarding_passcode_error)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return activity.getString(id);
    }
}
