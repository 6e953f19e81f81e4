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
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(packageName, PackageManager.GET_PROVIDERS);
        if (info.providers == null) {
            return;
        }
        for (ProviderInfo provider : info.providers) {
            Robolectric.setupContentProvider(
                    (Class<? extends ContentProvider>) Class.forName(provider.name), provider.authority);
        }
    }
}
