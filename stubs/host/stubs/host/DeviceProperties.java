// Host part: what a device's runtime sets that Robolectric leaves empty: the ANDROID_ID and the http.agent property.
package stubs.host;

import android.os.Build;
import android.provider.Settings;
import java.security.SecureRandom;
import org.robolectric.RuntimeEnvironment;

public final class DeviceProperties {
    private DeviceProperties() {
    }

    /** Gives the device a 64-bit ANDROID_ID in hex and the runtime's user agent, as the system does. */
    public static void install() {
        String id = String.format("%016x", new SecureRandom().nextLong());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; "
                + Build.MODEL + " Build/" + Build.ID + ")");
    }
}
