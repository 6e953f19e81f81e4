package com.sap.cloud.mobile.foundation.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OAuth2TokenTest {

	@Test
	public void tokenEndpointAnswerRoundTripsThroughJson() throws Exception {
		String answer = "{\"access_token\":\"at-1\",\"token_type\":\"bearer\",\"expires_in\":3600,"
				+ "\"refresh_token\":\"rt-1\",\"scope\":\"read\"}";
		OAuth2Token token = new OAuth2Token.Builder(
				new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8))).build();
		assertEquals("at-1", token.getAccessToken());
		assertEquals("rt-1", token.getRefreshToken());

		OAuth2Token copy = OAuth2Token.createOAuth2TokenFromJsonString(token.toString());
		assertEquals(token, copy);
		assertEquals(3600, copy.getExpiresIn());

		OAuth2Token noRefresh = OAuth2Token.createOAuth2TokenFromJsonString("{\"access_token\":\"at-2\"}");
		assertNull(noRefresh.getRefreshToken());
	}
}
