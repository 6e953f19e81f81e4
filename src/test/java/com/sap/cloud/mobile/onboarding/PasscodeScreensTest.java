/*
 * Checks the set-passcode screen's refusals through the running app, and PasscodePolicy's rules
 * directly. The screen test reaches Set passcode from the demo and submits a passcode that breaks
 * the policy, then two entries that differ. Each time it expects to stay on the screen with the
 * matching error text, and no passcode is stored. The policy test builds two policies and checks
 * passcodes that meet or break a single rule.
 */
package com.sap.cloud.mobile.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.sap.cloud.mobile.onboarding.passcode.PasscodePolicy;
import com.sap.cloud.mobile.onboarding.passcode.SetPasscodeActivity;
import com.sap.content2go.AppDriver;
import com.sap.content2go.model.ModelHelper;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.HostRunner;

/**
 * O1: the set-passcode screen's rules with the app's PasscodeActionHandlerImpl (its policy); creating, entering,
 * changing and skipping a passcode through the app are in the app's PasscodeJobsTest and OnboardingJobsTest.
 */
@RunWith(HostRunner.class)
public class PasscodeScreensTest {

    @Test
    public void setPasscodeRefusesAPasscodeAgainstTheAppsPolicyAndAMismatchedConfirmation() throws Exception {
        // abcdefgh is refused by the app's policy, as the error text asserted next shows.
        AppDriver app = AppDriver.start().steps("tap:Continue;tap:Agree;tap:Try the demo;tap:More options"
                + ";tap:Set passcode;type:onboarding_passcode_input=abcdefgh;tap:onboarding_passcode_done");
        assertEquals(SetPasscodeActivity.class, app.top().getClass());
        assertEquals(app.top().getString(R.string.onboarding_passcode_policy_not_met), error(app));

        // Abcd123$ is accepted and leads to confirmation; Abcd124$ differs in one digit, so the
        // confirmation mismatches.
        app.steps("type:onboarding_passcode_input=Abcd123$;tap:onboarding_passcode_done"
                + ";type:onboarding_passcode_input=Abcd124$;tap:onboarding_passcode_done");
        assertEquals(SetPasscodeActivity.class, app.top().getClass());
        assertEquals(app.top().getString(R.string.onboarding_passcode_mismatch), error(app));
        assertFalse(ModelHelper.getCachedPasscodeSettings().isPasscodeSet());
    }

    @Test
    public void policyRules() {
        PasscodePolicy policy = new PasscodePolicy();
        policy.setMinLength(4);
        policy.setHasUpper(true);
        policy.setHasLower(true);
        policy.setHasSpecial(true);
        policy.setMinUniqueChars(4);
        // Ab#1 has length 4, an upper, a lower, a special and four distinct characters, so every
        // rule is met.
        assertTrue(policy.isValid("Ab#1".toCharArray()));
        // Each false case from here to "Ab#" breaks one rule: no upper, no lower, no special, then
        // too short.
        assertFalse(policy.isValid("ab#1".toCharArray()));
        assertFalse(policy.isValid("AB#1".toCharArray()));
        assertFalse(policy.isValid("Abc1".toCharArray()));
        assertFalse(policy.isValid("Ab#".toCharArray()));
        // AAb#b has length 5 with an upper, a lower and a special, but only three distinct
        // characters, A, b and #, below the minimum of 4.
        assertFalse(policy.isValid("AAb#b".toCharArray()));

        PasscodePolicy digits = new PasscodePolicy();
        digits.setIsDigitsOnly(true);
        // A digits-only policy accepts 2580 but rejects a letter and an empty passcode.
        assertTrue(digits.isValid("2580".toCharArray()));
        assertFalse(digits.isValid("258a".toCharArray()));
        assertFalse(digits.isValid(new char[0]));
    }

    /**
     * Reads the error text view of the current top activity.
     */
    private static String error(AppDriver app) {
        return ((TextView) app.top().findViewById(R.id.onboarding_passcode_error)).getText().toString();
    }
}
