package com.sap.cloud.mobile.onboarding.fingerprint;

/**
 * Thrown by a {@link FingerprintActionHandler} when it cannot do the cipher work of a fingerprint
 * authentication; the screen reports it.
 */
public class FingerprintException extends Exception {
}
