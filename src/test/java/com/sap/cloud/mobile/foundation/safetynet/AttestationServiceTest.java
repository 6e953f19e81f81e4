/*
 * Checks that once AttestationService is started, the shared HTTP client recovers from a 403
 * missing-token answer by attesting and resending the request with a token. A local server plays
 * every endpoint: /apiKey returns an encrypted key with a salt header, /getNonce and /verify
 * return a nonce and the token att-1, and any other path answers 403 until the
 * X-MS-ATTESTATION-TOKEN header is present. The request runs on a worker thread while the test
 * thread keeps idling the main looper. Finally the test checks that the shadow saw the decrypted
 * API key.
 */
package com.sap.cloud.mobile.foundation.safetynet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sap.cloud.mobile.foundation.common.ClientProvider;
import com.sap.cloud.mobile.foundation.common.SettingsParameters;
import com.sap.cloud.mobile.foundation.common.SettingsProvider;
import com.sap.cloud.mobile.foundation.mobileservices.MobileService;
import com.sap.cloud.mobile.foundation.mobileservices.SDKInitializer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.host.AttestationStandIn;
import stubs.host.HostRunner;

@RunWith(HostRunner.class)
@Config(application = Application.class, shadows = {AttestationStandIn.class, AttestationStandIn.Availability.class})
public class AttestationServiceTest {

	private HttpServer mServer;

	@After
	public void stop() {
		mServer.stop(0);
	}

	@Test
	public void theSharedClientAttestsOnAMissingTokenAndResendsWithIt() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String token = exchange.getRequestHeaders().getFirst("X-MS-ATTESTATION-TOKEN");
			String body;
			int code = 200;
			// Paths are matched by suffix, so any prefix placed before these endpoint names is
			// accepted.
			if (path.endsWith("/apiKey")) {
				exchange.getResponseHeaders().add("X-SMP-SALT-FACTOR", "salt");
				// The same salt goes into the header and into encrypt, so the receiver can derive
				// the matching key and IV from it and the device id dev-1.
				body = Base64.getEncoder().encodeToString(encrypt("gcp-key", "dev-1", "salt"));
			} else if (path.endsWith("/getNonce")) {
				body = "{\"nonce\":\"n-1\",\"expiredTime\":60000}";
			} else if (path.endsWith("/verify")) {
				body = "{\"result\":\"SUCCESS\",\"token\":\"att-1\",\"expireTime\":60000,\"validateTime\":1}";
			} else if (token == null) {
				code = 403;
				body = "{\"code\":\"ATTESTATION_TOKEN_MISSING\"}";
			} else {
				body = "data for " + token;
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The content length must be the UTF-8 byte count, not the string length.
			exchange.sendResponseHeaders(code, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		mServer.start();
		Application app = RuntimeEnvironment.getApplication();
		SDKInitializer.start(app, new MobileService[]{new AttestationService()}, null, null);
		// The device id dev-1 must match the device argument passed to encrypt above, or the key
		// would decrypt to different bytes.
		SettingsProvider.set(new SettingsParameters("http://localhost:" + mServer.getAddress().getPort(), "app.1", "dev-1"));
		ClientProvider.set(new OkHttpClient());
		// Runs whatever the start-up posted to the main looper before the request is sent.
		shadowOf(Looper.getMainLooper()).idle();

		Request request = new Request.Builder().url("http://localhost:" + mServer.getAddress().getPort() + "/data").build();
		// The request is sent off the test thread because execute() blocks, and the test thread
		// must keep idling the main looper meanwhile.
		Future<String> answer = Executors.newSingleThreadExecutor().submit(() -> {
			try (Response response = ClientProvider.get().newCall(request).execute()) {
				return response.code() + " " + response.body().string();
			}
		});
		long deadline = System.currentTimeMillis() + 10_000;
		while (!answer.isDone() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// "data for att-1" shows the resent request carried the token returned by /verify.
		assertEquals("200 data for att-1", answer.get());
		assertEquals("gcp-key", AttestationStandIn.lastApiKey());
	}

	// The AES-256 key is SHA-256 of salt then device, and the CTR counter block is the first 16
	// bytes of SHA-256 of device then salt. Swapping the order gives different bytes, and CTR
	// needs no padding, so the output is as long as the key's bytes.
	private static byte[] encrypt(String key, String device, String salt) {
		try {
			byte[] secret = MessageDigest.getInstance("SHA-256").digest((salt + device).getBytes());
			byte[] iv = MessageDigest.getInstance("SHA-256").digest((device + salt).getBytes());
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, 0, 32, "AES"), new IvParameterSpec(iv, 0, 16));
			return cipher.doFinal(key.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			// Wraps the checked crypto exceptions so the helper can be called from the server
			// lambda.
			throw new IllegalStateException(e);
		}
	}
}
