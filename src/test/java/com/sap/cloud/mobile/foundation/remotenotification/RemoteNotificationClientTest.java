/*
 * Runs the push-registration client against a local HTTP server on a free loopback port and checks
 * both the requests sent and the callback outcomes. The first test records each request's method
 * and path, plus the latest body. It answers 204 until a second DELETE arrives and 404 after that,
 * and expects a successful register, a successful unregister, then an HttpException carrying 404.
 * The second test starts FirebasePushService through SDKInitializer and collects its listener
 * callbacks in order. It expects an error before any client exists, a false result from
 * registerToServer once the token is registered, and an error after the Firebase app is deleted.
 * Asynchronous results are awaited through a latch or by idling the Robolectric main looper.
 */
package com.sap.cloud.mobile.foundation.remotenotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.sap.cloud.mobile.foundation.common.ClientProvider;
import com.sap.cloud.mobile.foundation.common.SettingsParameters;
import com.sap.cloud.mobile.foundation.common.SettingsProvider;
import com.sap.cloud.mobile.foundation.mobileservices.MobileService;
import com.sap.cloud.mobile.foundation.mobileservices.SDKInitializer;
import com.sap.cloud.mobile.foundation.networking.HttpException;
import com.sap.cloud.mobile.foundation.settings.policies.ClientPolicies;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
@Config(application = android.app.Application.class)
public class RemoteNotificationClientTest {

    private HttpServer mServer;

    @After
    public void stop() {
        mServer.stop(0);
    }

    @Test
    public void registersTheTokenThenUnregistersAndReportsHttpErrors() throws Exception {
        // Thread-safe list because the server's handler thread appends while the test thread
        // reads.
        List<String> calls = new CopyOnWriteArrayList<>();
        // Holds only the latest request body, because each request overwrites it; it is therefore
        // read right after the PUT, before any DELETE replaces it.
        AtomicReference<String> body = new AtomicReference<>();
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            calls.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                body.set(out.toString(StandardCharsets.UTF_8.name()));
            }
            // the second unregister finds nothing registered
            boolean gone = calls.stream().filter(c -> c.startsWith("DELETE")).count() > 1;
            // The current call is already in calls, so the first DELETE counts 1 and gets 204, and
            // the second counts 2 and gets 404; a length of -1 sends no body.
            exchange.sendResponseHeaders(gone ? 404 : 204, -1);
            exchange.close();
        });
        mServer.start();
        // The two ids given here reappear as app.1 and dev-9 in the device path checked below.
        SettingsParameters settings = new SettingsParameters(
                "http://localhost:" + mServer.getAddress().getPort(), "app.1", "dev-9");
        RemoteNotificationClient client = new RemoteNotificationClient(new OkHttpClient(), settings);

        RemoteNotificationParameters parameters = new RemoteNotificationParameters.Builder().formFactor("phone")
                .capabilities(new RemoteNotificationParameters.Capability[]{
                        new RemoteNotificationParameters.Capability("push", "c2g.subscriptions", "true")})
                .build();
        // await returns null only when onSuccess ran, so null here means the registration
        // succeeded.
        assertEquals(null, await(cb -> client.registerDeviceToken("fcm-token", parameters, cb)));
        String device = "/mobileservices/push/v1/runtime/applications/app.1/os/android/devices/dev-9";
        assertEquals("PUT " + device, calls.get(0));
        // At this point body still holds the PUT body, since no other request has been made yet.
        JSONObject sent = new JSONObject(body.get());
        assertEquals("fcm-token", sent.getString("pushToken"));
        assertEquals("phone", sent.getString("formFactor"));
        assertEquals("c2g.subscriptions", sent.getJSONArray("capabilities").getJSONObject(0).getString("name"));

        // The method reference fits Call because unregisterDeviceToken takes only the listener.
        assertEquals(null, await(client::unregisterDeviceToken));
        assertEquals("DELETE " + device, calls.get(1));
        // The handler answers this second DELETE with 404, which the client is expected to report
        // through onError.
        Throwable error = await(client::unregisterDeviceToken);
        assertTrue(error instanceof HttpException);
        assertEquals(404, ((HttpException) error).response().code());
    }

    @Test
    public void thePushServiceAnswersEachCallerWithoutAClientOrFirebaseAndOnARegisteredToken() throws Exception {
        // Every request gets 204 with no body; this test checks the callbacks, not the requests.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        mServer.start();
        FirebasePushService push = new FirebasePushService();
        // Starts the SDK with the push service as its only service, before any settings or HTTP
        // client have been provided.
        SDKInitializer.start(RuntimeEnvironment.getApplication(), new MobileService[]{push}, null, null);
        // Keeps callbacks in arrival order; the list is thread-safe because callbacks can come
        // from another thread.
        List<String> heard = new CopyOnWriteArrayList<>();
        RemoteNotificationClient.CallbackListener listener = new RemoteNotificationClient.CallbackListener() {
            @Override
            public void onSuccess() {
                heard.add("success");
            }

            @Override
            public void onError(Throwable t) {
                heard.add("error");
            }
        };
        // before the client policies are read there is no client
        push.updateRegistration(null, listener);
        // Waits for the first callback, which the final assertion expects to be an error.
        idleUntil(() -> heard.size() == 1);
        // The settings and client are set before the policy notification, so both are in place
        // when the service reacts to it.
        SettingsProvider.set(new SettingsParameters("http://localhost:" + mServer.getAddress().getPort(), "app.1", "dev-9"));
        ClientProvider.set(new OkHttpClient());
        SDKInitializer.INSTANCE.notifyClientPoliciesRetrieved(new ClientPolicies());
        // Waits until the service reports its token as registered, so the registerToServer call
        // below runs against a registered token.
        idleUntil(push::getTokenRegistered);
        // Kotlin lambda that returns Unit; the test expects its argument to be false, which makes
        // it the second entry in heard.
        push.registerToServer("fcm-token", ok -> {
            heard.add("registered " + ok);
            return Unit.INSTANCE;
        });
        // With the default Firebase app deleted, the test expects the next updateRegistration to
        // end in onError, giving the third entry.
        FirebaseApp.getInstance().delete();
        push.updateRegistration(null, listener);
        idleUntil(() -> heard.size() == 3);
        assertEquals(List.of("error", "registered false", "error"), heard);
    }

    /**
     * Polls the condition, idling the main looper so posted work runs and sleeping 20 ms between
     * tries; it fails the test once 10 seconds pass without the condition becoming true.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Lets await take any client method that reports through a listener, written as a lambda or a
     * method reference.
     */
    private interface Call {
        void run(RemoteNotificationClient.CallbackListener callback);
    }

    /** Returns the error the call reported, or null on success. */
    private static Throwable await(Call call) throws InterruptedException {
        // Whichever callback fires first counts the latch down; onError also stores the throwable
        // before doing so.
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Throwable> error = new AtomicReference<>();
        call.run(new RemoteNotificationClient.CallbackListener() {
            @Override
            public void onSuccess() {
                done.countDown();
            }

            @Override
            public void onError(Throwable t) {
                error.set(t);
                done.countDown();
            }
        });
        // Fails the test if neither callback arrives within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return error.get();
    }
}
