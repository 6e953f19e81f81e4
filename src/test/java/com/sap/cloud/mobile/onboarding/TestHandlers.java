package com.sap.cloud.mobile.onboarding;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.vision.barcode.Barcode;
import com.sap.cloud.mobile.onboarding.fingerprint.FingerprintActionHandler;
import com.sap.cloud.mobile.onboarding.passcode.EnterPasscodeActivity;
import com.sap.cloud.mobile.onboarding.passcode.PasscodeActionHandler;
import com.sap.cloud.mobile.onboarding.passcode.PasscodeInputMode;
import com.sap.cloud.mobile.onboarding.passcode.PasscodePolicy;
import com.sap.cloud.mobile.onboarding.passcode.PasscodeValidationActionHandler;
import com.sap.cloud.mobile.onboarding.passcode.PasscodeValidationException;
import com.sap.cloud.mobile.onboarding.qrcodereader.google.BarcodeValidationException;
import com.sap.cloud.mobile.onboarding.qrcodereader.google.QRCodeReaderActionHandler;
import com.sap.cloud.mobile.onboarding.utility.ActionHandlerTaskFragment;
import com.sap.cloud.mobile.onboarding.utility.ActivityResultActionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;

import org.robolectric.RuntimeEnvironment;

/**
 * Handlers the screens find through the application's meta-data while the app's own
 * controller/*ActionHandlerImpl classes are not in the build; they record what the screens hand them.
 */
final class TestHandlers {

    static final List<String> sCalls = new ArrayList<>();
    static PasscodePolicy sPolicy;
    static String sCurrentPasscode;

    private TestHandlers() {
    }

    /** Names the test handlers in the application's meta-data, as the app's manifest names its own. */
    static void register() {
        sCalls.clear();
        sPolicy = null;
        sCurrentPasscode = "1234";
        Context context = RuntimeEnvironment.getApplication();
        Bundle metaData = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
        metaData.putString(PasscodeActionHandler.class.getName(), Passcode.class.getName());
        metaData.putString(PasscodeValidationActionHandler.class.getName(), Validation.class.getName());
        metaData.putString(FingerprintActionHandler.class.getName(), Fingerprint.class.getName());
        metaData.putString(QRCodeReaderActionHandler.class.getName(), QRCode.class.getName());
    }

    /** Runs the main looper until the condition holds (handlers run on the screens' own thread). */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the screen's handler call is still running or its outcome not yet delivered. */
    static boolean busy(Activity activity) {
        return ActionHandlerTaskFragment.attach((FragmentActivity) activity).isBusy();
    }

    public static class Passcode implements PasscodeActionHandler {
        @Override
        public void shouldTryPasscode(char[] passcode, PasscodeInputMode mode, Fragment fragment) throws PasscodeValidationException {
            String value = new String(passcode);
            sCalls.add(mode + ":" + value);
            if ((mode == PasscodeInputMode.MATCH || mode == PasscodeInputMode.MATCHFORCHANGE) && !value.equals(sCurrentPasscode)) {
                throw new PasscodeValidationException("Wrong passcode", null);
            }
            if (mode == PasscodeInputMode.CREATE || mode == PasscodeInputMode.CHANGE) {
                sCurrentPasscode = value;
            }
        }

        @Override
        public void shouldResetPasscode(Fragment fragment) {
            sCalls.add("reset");
        }

        @Override
        public void didSkipPasscodeSetup(Fragment fragment) {
            sCalls.add("skip");
            fragment.getActivity().setResult(Activity.RESULT_OK);
            fragment.getActivity().finish();
        }

        @Override
        public PasscodePolicy getPasscodePolicy(Fragment fragment) {
            return sPolicy;
        }
    }

    public static class Validation implements PasscodeValidationActionHandler {
        @Override
        public void validate(Fragment fragment, char[] characters) throws PasscodeValidationException {
            if (new String(characters).contains(" ")) {
                throw new PasscodeValidationException("No spaces", null);
            }
        }
    }

    /** Like the app's: the fallback waits for the passcode screen it starts. */
    public static class Fingerprint implements FingerprintActionHandler, ActivityResultActionHandler {
        private final Object mSync = new Object();
        private boolean mDone;

        @Override
        public Cipher getCipher(Fragment fragment) {
            return null;
        }

        @Override
        public void startDone(Fragment fragment, Cipher cipher) {
            sCalls.add("startDone");
        }

        @Override
        public void shouldResetPasscode(Fragment fragment) {
        }

        @Override
        public void fallback(Fragment fragment) throws InterruptedException {
            Activity activity = fragment.getActivity();
            activity.startActivityForResult(new Intent(activity, EnterPasscodeActivity.class), 105);
            synchronized (mSync) {
                while (!mDone) {
                    mSync.wait();
                }
            }
            sCalls.add("fallback returned");
        }

        @Override
        public boolean onActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
            if (requestCode == 105 && resultCode == Activity.RESULT_OK) {
                fragment.getActivity().setResult(Activity.RESULT_OK);
                fragment.getActivity().finish();
                synchronized (mSync) {
                    mDone = true;
                    mSync.notifyAll();
                }
            }
            return false;
        }
    }

    public static class QRCode implements QRCodeReaderActionHandler {
        @Override
        public void validateBarcode(Fragment fragment, Barcode barcode) throws BarcodeValidationException {
            sCalls.add(barcode.format + ":" + barcode.displayValue);
            if (!barcode.displayValue.contains("configure")) {
                throw new BarcodeValidationException("Not a configuration");
            }
            fragment.getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("EXTRA_REGISTRATION_URL", barcode.displayValue));
            fragment.getActivity().finish();
        }
    }
}
