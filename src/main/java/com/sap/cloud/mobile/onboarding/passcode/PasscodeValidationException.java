package com.sap.cloud.mobile.onboarding.passcode;

/**
 * Thrown by an action handler to refuse a passcode; the screen tells the user and asks again.
 */
public class PasscodeValidationException extends Exception {

    public PasscodeValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
