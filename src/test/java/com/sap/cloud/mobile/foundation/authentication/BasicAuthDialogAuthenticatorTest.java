/*
 * Checks, against a loopback HTTP server, how the basic-auth dialog authenticator in an OkHttp
 * client reacts to a Basic challenge, and checks that the certificate chooser shows its prompt
 * again after its activity is re-created. The HTTP call runs on a background thread. The test
 * thread waits for the activity start that the challenge causes, builds that activity from the
 * intent, and answers its dialog. It then idles the main looper so the answer reaches the waiting
 * call, whose status code is compared with the expected one.
 */
package com.sap.cloud.mobile.foundation.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
@Config(application = Application.class)
public class BasicAuthDialogAuthenticatorTest {

    @Test
    public void aBasicChallengeAsksTheUserAndCancelLeavesThe401() throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local;
        // the real port is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The server answers 200 only when the Authorization header equals the Basic header
            // for jane/secret. Any other request gets 401 with the Basic challenge, so each round
            // starts with a 401.
            boolean ok = Credentials.basic("jane", "secret").equals(exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"cards\"");
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(ok ? 200 : 401, -1);
            exchange.close();
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        // The lifecycle handler is registered before the activity is built so that it receives
        // that activity's lifecycle callbacks.
        app.registerActivityLifecycleCallbacks(AppLifecycleCallbackHandler.getInstance());
        Robolectric.buildActivity(Activity.class).setup();
        OkHttpClient client = new OkHttpClient.Builder().authenticator(new BasicAuthDialogAuthenticator()).build();
        Request request = new Request.Builder().url("http://localhost:" + server.getAddress().getPort() + "/data").build();
        try {
            // Two rounds share one client: "jane" fills in jane/secret and presses OK, expecting
            // 200; null presses cancel and expects the 401 to be returned unchanged.
            for (String typed : new String[]{"jane", null}) {
                // execute blocks until the dialog is answered, so the call must not run on the
                // test thread, which has to drive the dialog.
                Future<Integer> code = Executors.newSingleThreadExecutor().submit(() -> {
                    try (Response response = client.newCall(request).execute()) {
                        return response.code();
                    }
                });
                // The loop polls every 20 ms; once 10 seconds pass without a started activity, the
                // assertTrue fails the test instead of letting it hang.
                long deadline = System.currentTimeMillis() + 10_000;
                while (shadowOf(app).peekNextStartedActivity() == null) {
                    assertTrue(System.currentTimeMillis() < deadline);
                    Thread.sleep(20);
                }
                // getNextStartedActivity consumes the intent that was peeked, so the next round
                // waits for a fresh start.
                Intent intent = shadowOf(app).getNextStartedActivity();
                Robolectric.buildActivity(BasicAuthActivity.class, intent).setup();
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                if (typed != null) {
                    ((EditText) dialog.findViewById(app.getResources().getIdentifier("username", "id", app.getPackageName()))).setText(typed);
                    ((EditText) dialog.findViewById(app.getResources().getIdentifier("password", "id", app.getPackageName()))).setText("secret");
                }
                dialog.getButton(typed != null ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                // Idling the main looper runs the work posted by the click, which is how the
                // answer reaches the background call.
                shadowOf(Looper.getMainLooper()).idle();
                // get blocks until the background call returns its status code.
                assertEquals(typed != null ? 200 : 401, (int) code.get());
            }
        } finally {
            server.stop(0);
        }
    }

    /** Rotating the device while the certificate chooser asks re-creates its activity, which asks again. */
    @Test
    public void theCertificateChooserAsksAgainAfterARotation() {
        // recreate stands in for a rotation, and idling the looper lets the re-created activity
        // show its dialog.
        Robolectric.buildActivity(ChooseCertificateActivity.class).setup().recreate();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(com.sap.cloud.mobile.foundation.R.string.cert_choose_alert),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
    }
}
