/*
 * Checks that the discovery-service configuration provider, once given an email address, queries a
 * discovery server and persists the JSON it answers with. The discovery address is pointed at a
 * loopback server. The loader asks for input through onInputRequired, and the callback answers
 * with the email through processRequestedInputs. onCompletion records the result, while the test
 * thread idles the main looper until that result arrives or 10 seconds pass. It then checks the
 * query the server received and the configuration read back from persistence.
 */
package com.sap.cloud.mobile.foundation.configurationprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sap.cloud.mobile.foundation.common.DiscoveryServiceProvider;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConfigurationLoaderTest {

	private HttpServer mServer;

	@After
	public void stop() {
		if (mServer != null) {
			mServer.stop(0);
		}
		// Clears the global discovery address so it does not reach later tests.
		DiscoveryServiceProvider.set(null);
	}

	@Test
	public void emailDiscoveryAsksTheServiceAndPersistsItsAnswer() throws Exception {
		AtomicReference<String> asked = new AtomicReference<>();
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The path carries the application id "my.app" that is given to the provider's constructor
		// below.
		mServer.createContext("/config/v1/applications/my.app/configuration", exchange -> {
			// Stores the raw query string so the test thread can check which email was sent.
			asked.set(exchange.getRequestURI().getQuery());
			byte[] body = "{\"serverURL\":\"https://server.test\",\"oauthClientId\":\"client-7\"}"
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		mServer.start();
		DiscoveryServiceProvider.set("http://localhost:" + mServer.getAddress().getPort());

		Context context = RuntimeEnvironment.getApplication();
		// Stays null until onCompletion runs, so "not finished yet" can be told apart from a false
		// result.
		AtomicReference<Boolean> completed = new AtomicReference<>();
		ConfigurationLoaderCallback callback = new ConfigurationLoaderCallback() {
			@Override
			public void onInputRequired(ConfigurationLoader loader, UserInputs inputs) {
				ProviderInputs email = new ProviderInputs();
				email.addInput("email_address", "jane@tenant.test");
				UserInputs answer = new UserInputs();
				// The email input is filed under the discovery provider's identifier, which ties
				// it to that provider.
				answer.addProvider(ProviderIdentifier.DISCOVERY_SERVICE_CONFIGURATION_PROVIDER, email);
				loader.processRequestedInputs(answer);
			}

			// Left empty, so an error leaves completed at null and the test fails on the assertion
			// after the deadline.
			@Override
			public void onError(ConfigurationLoader loader, ProviderIdentifier providerID, UserInputs inputs,
								ConfigurationProviderError error) {
			}

			@Override
			public void onCompletion(ProviderIdentifier providerID, boolean completionResult) {
				completed.set(completionResult);
			}
		};
		new ConfigurationLoader(context, callback,
				new ConfigurationProvider[]{new DiscoveryServiceConfigurationProvider("my.app")}).loadConfiguration();

		long deadline = System.currentTimeMillis() + 10_000;
		// Idling the main looper on each pass runs the callbacks the loader posts there.
		while (completed.get() == null && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(Boolean.TRUE, completed.get());
		// The input key email_address appears in the request query as emailAddress.
		assertTrue(asked.get().contains("emailAddress=jane@tenant.test"));
		JSONObject persisted = DefaultPersistenceMethod.getPersistedConfiguration(context);
		assertEquals("https://server.test", persisted.getString("serverURL"));
		assertEquals("client-7", persisted.getString("oauthClientId"));
	}
}
