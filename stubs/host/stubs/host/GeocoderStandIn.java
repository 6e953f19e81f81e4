// Stand-in for the device's geocoding service: the host has none, so each lookup answers at once that the
// service is not available (as a device without a geocoder backend does), instead of waiting for an answer
// that never comes.
package stubs.host;

import android.location.Geocoder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class GeocoderStandIn {
    static final String NO_SERVICE = "Service not Available";

    @Implementation
    protected static boolean isPresent() {
        return false;
    }

    @Implementation
    protected void getFromLocation(double latitude, double longitude, int maxResults, Geocoder.GeocodeListener listener) {
        listener.onError(NO_SERVICE);
    }

    @Implementation
    protected void getFromLocationName(String locationName, int maxResults, double lowerLeftLatitude,
            double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude,
            Geocoder.GeocodeListener listener) {
        listener.onError(NO_SERVICE);
    }
}
