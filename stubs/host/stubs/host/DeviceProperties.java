// Host part: what a device's runtime sets that Robolectric leaves empty: the ANDROID_ID and the http.agent property;
// and, when the setting device.fingerprint asks for it, a fingerprint sensor with an enrolled finger.
package stubs.host;

import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import java.security.SecureRandom;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPackageManager;

public final class DeviceProperties {
    /** The setting (a system property, true or false) that gives the device a fingerprint sensor with one finger. */
    public static final String FINGERPRINT = "device.fingerprint";

    private DeviceProperties() {
    }

    /**
     * Before the app starts: a device with a fingerprint sensor and one enrolled finger when the setting asks for
     * it (Robolectric's shadows of the package manager's features and of the FingerprintManager keep them).
     */
    public static void installFingerprintSensor() {
        if (Boolean.getBoolean(FINGERPRINT)) {
            new ShadowPackageManager().setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
            ShadowFingerprintManager sensor = new ShadowFingerprintManager();
            sensor.setIsHardwareDetected(true);
            sensor.setDefaultFingerprints(1);
        }
    }

    /** Gives the device a 64-bit ANDROID_ID in hex and the runtime's user agent, as the system does. */
    public static void install() {
        String id = String.format("%016x", new SecureRandom().nextLong());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; "
                + Build.MODEL + " Build/" + Build.ID + ")");
    }
}
