/*
 * Tests AppExtensionService's read-only client and its cookie jar. In the first test, the service
 * is started with an OAuth config. It builds no read-only client until a read-only token event and
 * then a user-switch event are fired, and the test polls for the client. In the second test, a
 * cookie saved without a domain is returned only for the host that set it.
 */
package com.sap.cloud.mobile.foundation.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sap.cloud.mobile.foundation.authentication.OAuth2Token;
import com.sap.cloud.mobile.foundation.mobileservices.ApplicationStates;
import com.sap.cloud.mobile.foundation.mobileservices.MobileService;
import com.sap.cloud.mobile.foundation.mobileservices.SDKEvent;
import com.sap.cloud.mobile.foundation.mobileservices.SDKInitializer;
import com.sap.cloud.mobile.foundation.model.AppConfig;
import com.sap.cloud.mobile.foundation.model.OAuth;
import com.sap.cloud.mobile.foundation.model.OAuthClient;
import com.sap.cloud.mobile.foundation.model.OAuthConfig;
import com.sap.cloud.mobile.foundation.user.DeviceUser;
import com.sap.cloud.mobile.foundation.user.User;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
@Config(application = Application.class)
public class AppExtensionServiceTest {

	/** The service opens its encrypted store in init, also when it is the only service started. */
	@Test
	public void keepsTheReadonlyTokenOfTheSwitchedUser() throws Exception {
		// The config has one OAuth client using the authorization_code grant.
		AppConfig config = new AppConfig.Builder().applicationId("app.1").host("server.test")
				.addAuth(new OAuth.Builder().config(new OAuthConfig.Builder()
						.authorizationEndpoint("https://server.test/authorize").tokenEndpoint("https://server.test/token")
						.addClient(new OAuthClient.Builder().clientID("c").redirectURL("https://server.test/r")
								.grantType("authorization_code").build()).build()).build()).build();
		AppExtensionService service = new AppExtensionService(config);
		SDKInitializer.start(RuntimeEnvironment.getApplication(), new MobileService[]{service}, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		// Before any read-only token event, buildReadonlyOkHttpClient gives null.
		assertNull(service.buildReadonlyOkHttpClient());

		// The token event is fired before the user switch, and the test expects the token to still
		// be there after the switch.
		ApplicationStates.fireEvent(new SDKEvent.ReadonlyTokenGot(OAuth2Token.createOAuth2TokenFromJsonString(
				"{\"access_token\":\"ro-1\",\"token_type\":\"Bearer\",\"expires_in\":3600}")));
		ApplicationStates.fireEvent(new SDKEvent.OnUserSwitch(new DeviceUser(
				User.createUserFromJsonString("{\"id\":\"u-1\",\"userName\":\"jane\"}"), true, true, 1L, 1L), null));
		long deadline = System.currentTimeMillis() + 10_000;
		// The client can appear only after work on the main looper, so the loop idles it until a
		// client is built or 10 seconds pass.
		while (service.buildReadonlyOkHttpClient() == null && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNotNull(service.buildReadonlyOkHttpClient());
	}

	/** A cookie set without a domain goes back only to the host that set it. */
	@Test
	public void sendsAHostOnlyCookieOnlyToItsHost() {
		// The jar is fetched only after the service has been started with its no-argument
		// constructor.
		SDKInitializer.start(RuntimeEnvironment.getApplication(), new MobileService[]{new AppExtensionService()}, null, null);
		ReadonlyCookieJar jar = ReadonlyCookieJar.getInstance(RuntimeEnvironment.getApplication());
		HttpUrl url = HttpUrl.get("https://server.test/data");
		// "session=s-1" has no Domain attribute, so Cookie.parse makes it a host-only cookie for
		// server.test.
		jar.saveFromResponse(url, List.of(Cookie.parse(url, "session=s-1")));
		assertEquals(1, jar.loadForRequest(url).size());
		// A request to a different host gets an empty list.
		assertEquals(List.of(), jar.loadForRequest(HttpUrl.get("https://other.test/data")));
	}
}
