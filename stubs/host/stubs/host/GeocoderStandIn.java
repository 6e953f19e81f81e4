// Stand-in for the device's geocoding service: the host has no map data, so a lookup by name answers at once that
// the service is not available (as a device without a geocoder backend does), instead of waiting for an answer
// that never comes, and a lookup of a point names the place by its coordinates.
package stubs.host;

import android.location.Address;
import android.location.Geocoder;
import java.util.Collections;
import java.util.Locale;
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
        Address place = new Address(Locale.getDefault());
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        place.setAddressLine(0, String.format(Locale.ROOT, "%.5f, %.5f", latitude, longitude));
        listener.onGeocode(Collections.singletonList(place));
    }

    @Implementation
    protected void getFromLocationName(String locationName, int maxResults, double lowerLeftLatitude,
            double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude,
            Geocoder.GeocodeListener listener) {
        listener.onError(NO_SERVICE);
    }
}
