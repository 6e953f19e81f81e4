// Host part: a plain stand-in for the device's location fix (Google Play services' fused location provider, which
// the host lacks): the last known location is the fix that the setting location.fix names, or none.
package stubs.host;

import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Shadow of {@link FusedLocationProviderClient}: {@code getLastLocation()} answers with the fix that the system
 * property {@code location.fix} ({@code <latitude>,<longitude>}, set by the test or the start) names; without it,
 * with no location, as a device that has no recent fix.
 */
@Implements(FusedLocationProviderClient.class)
public class LocationStandIn {
    /** The setting that holds the device's fix. */
    public static final String FIX = "location.fix";

    @Implementation
    protected Task<Location> getLastLocation() {
        String fix = System.getProperty(FIX);
        if (fix == null || fix.isEmpty()) {
            return Tasks.forResult(null);
        }
        String[] parts = fix.split(",");
        Location location = new Location("fused");
        location.setLatitude(Double.parseDouble(parts[0].trim()));
        location.setLongitude(Double.parseDouble(parts[1].trim()));
        location.setTime(System.currentTimeMillis());
        return Tasks.forResult(location);
    }
}
