/*
 * Fetches the application's configuration from the discovery service for one e-mail address. It
 * needs the email_address input and checks it and the app ID first. It then resolves the discovery
 * base address through DiscoveryServiceProvider and sends a blocking GET whose JSON body becomes
 * the configuration. The failures it checks for are turned into ConfigurationProviderException
 * with a ConfigurationProviderError, so ConfigurationLoader can report them and try the next
 * provider.
 */
package com.sap.cloud.mobile.foundation.configurationprovider;

import android.content.Context;

import androidx.annotation.NonNull;

import com.sap.cloud.mobile.foundation.common.DiscoveryServiceProvider;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the discovery service ({@link DiscoveryServiceProvider}) for the configuration that is kept
 * for the user's e-mail address: {@code GET {discovery}/config/v1/applications/{appId}/configuration?emailAddress={email}},
 * answered by a JSON object with the configuration (e.g. serverURL, oauthClientId), or 404 when
 * there is none.
 */
public class DiscoveryServiceConfigurationProvider implements ConfigurationProvider {

	/**
	 * The input this provider needs.
	 */
	public static final String EMAIL_ADDRESS = "email_address";

	private static final Logger sLogger = LoggerFactory.getLogger(DiscoveryServiceConfigurationProvider.class);
	private final String mAppId;
	private final OkHttpClient mClient;

	/**
	 * @param appId the application whose configuration is asked for
	 */
	public DiscoveryServiceConfigurationProvider(String appId) {
		// A whole call, from connecting to reading the body, is limited to 60 seconds. The
		// package-private constructor takes any other client.
		this(appId, new OkHttpClient.Builder().callTimeout(60, TimeUnit.SECONDS).build());
	}

	DiscoveryServiceConfigurationProvider(String appId, OkHttpClient client) {
		mAppId = appId;
		mClient = client;
	}

	@NonNull
	@Override
	public ProviderIdentifier getProviderIdentifier() {
		return ProviderIdentifier.DISCOVERY_SERVICE_CONFIGURATION_PROVIDER;
	}

	@NonNull
	@Override
	public List<String> getRequiredInputs() {
		// Non-empty, so ConfigurationLoader asks its callback for this input before it calls
		// provideConfiguration.
		return Collections.singletonList(EMAIL_ADDRESS);
	}

	@NonNull
	@Override
	public JSONObject provideConfiguration(@NonNull Context context, @NonNull ProviderInputs inputs)
			throws ConfigurationProviderException {
		String email = inputs.getInput(EMAIL_ADDRESS);
		// The '@' may not be the first character: "a@b" passes with index 1, "@b" fails with 0,
		// and "ab" fails with -1. A missing or empty app ID is also reported as INVALID_INPUT.
		if (email == null || email.indexOf('@') <= 0 || mAppId == null || mAppId.isEmpty()) {
			throw new ConfigurationProviderException(ConfigurationProviderError.INVALID_INPUT, null);
		}
		HttpUrl base;
		try {
			// HttpUrl.get throws IllegalArgumentException for text that is not a well-formed http
			// or https address. That case, and an IllegalStateException from the lookup, are both
			// reported as NETWORK_ERROR.
			base = HttpUrl.get(DiscoveryServiceProvider.get(context));
		} catch (IllegalStateException | IllegalArgumentException e) {
			sLogger.error("No valid discovery service address: {}", e.getMessage());
			throw new ConfigurationProviderException(ConfigurationProviderError.NETWORK_ERROR, e);
		}
		// addPathSegments splits the fixed text into three segments. addPathSegment encodes the
		// app ID as one segment. addQueryParameter encodes the e-mail, so its '@' is sent
		// percent-encoded.
		HttpUrl url = base.newBuilder()
				.addPathSegments("config/v1/applications")
				.addPathSegment(mAppId)
				.addPathSegment("configuration")
				.addQueryParameter("emailAddress", email)
				.build();
		Request request = new Request.Builder().url(url).header("Accept", "application/json").get().build();
		// try-with-resources closes the response on every path, including the exceptions thrown
		// inside the block.
		try (Response response = mClient.newCall(request).execute()) {
			// Tested before isSuccessful, so 404 becomes CONFIGURATION_NOT_FOUND and not
			// INVALID_CONFIGURATION.
			if (response.code() == 404) {
				throw new ConfigurationProviderException(ConfigurationProviderError.CONFIGURATION_NOT_FOUND, null);
			}
			ResponseBody body = response.body();
			if (!response.isSuccessful() || body == null) {
				sLogger.error("Discovery service answered {}", response.code());
				throw new ConfigurationProviderException(ConfigurationProviderError.INVALID_CONFIGURATION, null);
			}
			// An IOException while the body is read is reported as NETWORK_ERROR. A body that is
			// not a JSON object is reported as INVALID_CONFIGURATION.
			return new JSONObject(body.string());
		} catch (IOException e) {
			throw new ConfigurationProviderException(ConfigurationProviderError.NETWORK_ERROR, e);
		} catch (JSONException e) {
			throw new ConfigurationProviderException(ConfigurationProviderError.INVALID_CONFIGURATION, e);
		}
	}
}
