// Host part: the system creates the content providers that the manifest declares when the app's process
// starts (androidx.startup's InitializationProvider among them); Robolectric creates none by itself.
package stubs.host;

import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class ManifestProviders {
    private ManifestProviders() {
    }

    @SuppressWarnings("unchecked")
    public static void install() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // the app's default process is named after its package when the manifest names none (WorkManager
        // schedules work only in the default process)
        RuntimeEnvironment.getApplication().getApplicationInfo().processName = packageName;
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(packageName, PackageManager.GET_PROVIDERS);
        if (info.providers == null) {
            return;
        }
        for (ProviderInfo provider : info.providers) {
            try {
                Robolectric.setupContentProvider(
                        (Class<? extends ContentProvider>) Class.forName(provider.name), provider.authority);
            } catch (IllegalStateException e) {
                // a library's static state outlives the process here (one JVM runs many tests):
                // what it set up in an earlier run stays set up
                System.out.println("provider " + provider.name + ": " + e.getMessage());
            }
        }
    }
}
