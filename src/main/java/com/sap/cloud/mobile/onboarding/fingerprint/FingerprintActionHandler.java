package com.sap.cloud.mobile.onboarding.fingerprint;

import androidx.fragment.app.Fragment;

import javax.crypto.Cipher;

/**
 * The app's side of {@link FingerprintActivity}. Called off the UI thread; {@code fragment} is the
 * screen's task fragment ({@code fragment.getActivity()} is the screen).
 */
public interface FingerprintActionHandler {

    /**
     * @return the cipher the fingerprint authentication unlocks, or {@code null} for none
     */
    Cipher getCipher(Fragment fragment) throws InterruptedException, FingerprintException;

    /**
     * The fingerprint was recognised.
     *
     * @param cipher the cipher from {@link #getCipher}, now unlocked
     */
    void startDone(Fragment fragment, Cipher cipher) throws InterruptedException, FingerprintException;

    /**
     * The user asked to reset the passcode.
     */
    void shouldResetPasscode(Fragment fragment) throws InterruptedException;

    /**
     * The user chose the passcode instead of the fingerprint.
     */
    void fallback(Fragment fragment) throws InterruptedException;
}
