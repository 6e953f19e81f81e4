/*
 * Fetches device-level client policies from a local server that returns a partial policy document.
 * It checks the request path built from the settings and what ClientPolicies gives back. The
 * answer lacks some keys, so the assertions show that toJsonString fills them in: a log entry
 * expiry of 60 and a wipe disconnected period of 0. The callback result is polled while the main
 * looper is idled.
 */
package com.sap.cloud.mobile.foundation.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sap.cloud.mobile.foundation.common.ClientProvider;
import com.sap.cloud.mobile.foundation.common.SettingsParameters;
import com.sap.cloud.mobile.foundation.common.SettingsProvider;
import com.sap.cloud.mobile.foundation.mobileservices.ServiceResult;
import com.sap.cloud.mobile.foundation.settings.policies.ClientPolicies;
import com.sap.cloud.mobile.foundation.settings.policies.SettingsTarget;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ClientPolicyServiceTest {

	private HttpServer mServer;

	@After
	public void stop() {
		mServer.stop(0);
		// Clears the shared client and settings so later tests in the same process don't pick them
		// up.
		ClientProvider.clear();
		SettingsProvider.set(null);
	}

	@Test
	public void policiesAreReadForTheDeviceAndGivenBackWithEveryKey() throws Exception {
		AtomicReference<String> path = new AtomicReference<>();
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", exchange -> {
			// Only the last request path is kept; the assertion below expects the one request
			// made.
			path.set(exchange.getRequestURI().getPath());
			byte[] body = ("{\"logSettings\":{\"logLevel\":\"DEBUG\"},"
					+ "\"passwordPolicy\":{\"passwordPolicyEnabled\":true,\"passwordPolicyMinLength\":6},"
					+ "\"blockWipingPolicy\":{\"blockWipeEnabled\":true,\"blockDisconnectedPeriod\":5}}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		mServer.start();
		ClientProvider.set(new OkHttpClient());
		SettingsProvider.set(new SettingsParameters("http://localhost:" + mServer.getAddress().getPort(), "app.1", "dev-9"));

		AtomicReference<Object> result = new AtomicReference<>();
		// result::set receives the ServiceResult; while it is still null, the loop below keeps
		// polling.
		new ClientPolicyService().retrieveClientPolicies(SettingsTarget.DEVICE, result::set);
		long deadline = System.currentTimeMillis() + 10_000;
		// Stops at the first result or after 10 seconds; on a timeout, the instanceof check below
		// fails.
		while (result.get() == null && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}

		// app.1 and dev-9 from the settings above appear in the path, under the device segment for
		// the DEVICE target.
		assertEquals("/mobileservices/application/app.1/settings/v1/device/dev-9/clientPolicies", path.get());
		assertTrue(result.get() instanceof ServiceResult.SUCCESS);
		JSONObject json = new JSONObject(((ClientPolicies) ((ServiceResult.SUCCESS<?>) result.get()).getData()).toJsonString());
		assertEquals("DEBUG", json.getJSONObject("logSettings").getString("logLevel"));
		// The server answer has no logEntryExpiry, so 60 is a value filled in when the policies
		// are read or written.
		assertEquals(60, json.getJSONObject("logSettings").getInt("logEntryExpiry"));
		assertEquals(6, json.getJSONObject("passwordPolicy").getInt("passwordPolicyMinLength"));
		// The answer sent blockDisconnectedPeriod 5 but no wipeDisconnectedPeriod, and the latter
		// comes back as 0.
		assertEquals(0, json.getJSONObject("blockWipingPolicy").getInt("wipeDisconnectedPeriod"));
	}
}
