package com.sap.cloud.mobile.onboarding.passcode;

/**
 * What a passcode entered on a passcode screen is for.
 */
public enum PasscodeInputMode {
    /** A new passcode, where none is set yet. */
    CREATE,
    /** The passcode, to unlock the app. */
    MATCH,
    /** The current passcode, before it is changed. */
    MATCHFORCHANGE,
    /** The new passcode that replaces the current one. */
    CHANGE
}
