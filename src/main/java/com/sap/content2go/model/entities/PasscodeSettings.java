/*
 * Holds passcode and fingerprint settings: whether a passcode and fingerprint are set, the policy
 * and whether it is enforced, a lock timeout and an expiry time. Two callback interfaces report
 * the result of loading or updating these settings, and the update failure tells whether the retry
 * policy caused it. All fields are public, so the setters are not the only way they change.
 */
package com.sap.content2go.model.entities;

import com.sap.cloud.mobile.onboarding.passcode.PasscodePolicy;

import java.util.Date;

public class PasscodeSettings {
    public interface GetCallback {
        /**
         * Success hands back the loaded settings; failure carries no detail.
         */
        void onSuccess(PasscodeSettings passcodeSettings);

        void onFailure();
    }

    public interface UpdateCallback {
        void onSuccess(PasscodeSettings passcodeSettings);

        /**
         * The flag tells the caller whether the failure came from the passcode retry policy.
         */
        void onFailure(boolean passcodeRetryPolicyFailure);
    }

    /**
     * Starts at 0 like the other flags and counters, which all begin false or zero until set.
     */
    public int id = 0;
    public boolean passcodeSet = false;
    public boolean passcodePolicyEnabled = false;
    public PasscodePolicy passcodePolicy;
    public boolean fingerprintAuthSet = false;
    public int passcodeLockTimeout;
    /**
     * Milliseconds since the epoch, as read by the Date constructor in isPasscodeExpired; 0 or
     * below means no expiry.
     */
    public long passcodeExpiresAt;

    public PasscodeSettings() {
    }

    public PasscodePolicy getPasscodePolicy() {
        return passcodePolicy;
    }

    public void setPasscodePolicy(PasscodePolicy passcodePolicy) {
        this.passcodePolicy = passcodePolicy;
    }

    public boolean isPasscodePolicyEnabled() {
        return passcodePolicyEnabled;
    }

    public void setPasscodePolicyEnabled(boolean passcodePolicyEnabled) {
        this.passcodePolicyEnabled = passcodePolicyEnabled;
    }

    public int getPasscodeLockTimeout() {
        return passcodeLockTimeout;
    }

    public void setPasscodeLockTimeout(int passcodeLockTimeout) {
        this.passcodeLockTimeout = passcodeLockTimeout;
    }

    public boolean isPasscodeExpired() {
        // A value of 0 or less never expires. Otherwise the passcode is expired once the current
        // time is strictly after that instant.
        return passcodeExpiresAt > 0 && new Date().after(new Date(passcodeExpiresAt));
    }

    public void setPasscodeExpiresAt(long passcodeExpiresAt) {
        this.passcodeExpiresAt = passcodeExpiresAt;
    }

    public boolean isPasscodeSet() {
        return passcodeSet;
    }

    /**
     * Sets only the flag; no passcode value is stored here.
     */
    public void setPasscode(boolean passcodeSet) {
        this.passcodeSet = passcodeSet;
    }

    public boolean isFingerprintAuthSet() {
        return fingerprintAuthSet;
    }

    public void setFingerprintAuth(boolean fingerprintAuthSet) {
        this.fingerprintAuthSet = fingerprintAuthSet;
    }
}
