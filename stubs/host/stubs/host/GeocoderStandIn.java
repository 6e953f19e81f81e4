// Stand-in for the device's geocoding service: Robolectric hands look-ups by place name to a location service
// that never answers (each call blocks its thread for a minute); this one answers at once, as a device whose
// geocoder finds no address.
package stubs.host;

import android.location.Geocoder;
import java.util.Collections;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class GeocoderStandIn {

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation(minSdk = 33)
    protected void getFromLocation(double latitude, double longitude, int maxResults,
            Geocoder.GeocodeListener listener) {
        listener.onGeocode(Collections.emptyList());
    }

    @Implementation(minSdk = 33)
    protected void getFromLocationName(String locationName, int maxResults, double lowerLeftLatitude,
            double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude,
            Geocoder.GeocodeListener listener) {
        listener.onGeocode(Collections.emptyList());
    }
}
