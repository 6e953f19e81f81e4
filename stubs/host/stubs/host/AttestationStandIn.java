// Host part: a plain stand-in for the device's SafetyNet attestation (Google Play services and Google's servers can't
// be had here): Play services count as available, and attest answers with an unsigned JWS of the device's verdict.
package stubs.host;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Shadow of {@link SafetyNetClient}: {@code attest(nonce, apiKey)} answers with a JWS whose payload holds the nonce
 * (base64), the time, the application's package and a passing verdict, signed by no one ({@code "alg":"none"}).
 */
@Implements(SafetyNetClient.class)
public class AttestationStandIn {
    private static String sLastApiKey;

    /** The API key of the last attestation, as the application handed it to the client. */
    public static String lastApiKey() {
        return sLastApiKey;
    }

    @Implementation
    protected Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        sLastApiKey = apiKey;
        String jws;
        try {
            JSONObject payload = new JSONObject()
                    .put("nonce", Base64.getEncoder().encodeToString(nonce))
                    .put("timestampMs", System.currentTimeMillis())
                    .put("apkPackageName", RuntimeEnvironment.getApplication().getPackageName())
                    .put("ctsProfileMatch", true)
                    .put("basicIntegrity", true);
            Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
            jws = encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + encoder.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + ".";
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(new Response(jws));
    }

    /** The attestation client's answer. */
    private static final class Response extends SafetyNetApi.AttestationResponse {
        private final String mJws;

        Response(String jws) {
            mJws = jws;
        }

        @Override
        public String getJwsResult() {
            return mJws;
        }
    }

    /** Shadow of {@link GoogleApiAvailability}: Google Play services are there. */
    @Implements(GoogleApiAvailability.class)
    public static class Availability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return 0;
        }
    }
}
