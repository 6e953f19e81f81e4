package com.sap.cloud.mobile.foundation.common;

import com.sap.cloud.mobile.foundation.mobileservices.ApplicationStates;
import com.sap.cloud.mobile.foundation.mobileservices.SDKEvent;
import com.sap.cloud.mobile.foundation.networking.ErrorResponseInterceptor;
import com.sap.cloud.mobile.foundation.networking.SessionCreatedCheckInterceptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to manage a singleton reference to an OkHttpClient instance which is used by the Mobile Services SDK for
 * all of its network transactions.
 * <p>
 * To use the Mobile Services SDK and exploit its capabilities such as networking, caching, compression,
 * SSL pinning, logging, and security, a new OkHttpClient object must be set in the ClientProvider.
 * This client instance with its assigned configurations, will be used in any class and mobile services SDK component that requires use of networking.
 * @see <a href="https://square.github.io/okhttp/3.x/okhttp/okhttp3/OkHttpClient.html">OkHttpClient</a>
 */
public class ClientProvider {
	/**
	 * HTTP header name for application ID.
	 */
	public static final String HTTP_HEADER_X_SMP_APPID = "X-SMP-APPID";
	/**
	 * HTTP header name for application version.
	 */
	public static final String HTTP_HEADER_X_SMP_APP_VERSION = "X-APP-VERSION";
	/**
	 * HTTP header name for device ID.
	 */
	public static final String HTTP_HEADER_X_SMP_DEVICEID = "X-SMP-DEVICEID";
	/**
	 * HTTP header name for application API key.
	 */
	public static final String HTTP_HEADER_X_API_KEY = "X-API-KEY";
	/**
	 * HTTP header name for application language.
	 */
	public static final String HTTP_HEADER_ACCEPT_LANGUAGE = "Accept-Language";
	/**
	 * HTTP header name for SDK version.
	 */
	public static final String HTTP_HEADER_X_SMP_SDK_VERSION = "X-SMP-SDK-VERSION";
	/**
	 * HTTP header name for User SALT factor.
	 */
	public static final String HTTP_HEADER_X_SMP_SALT_FACTOR = "X-SMP-SALT-FACTOR";
	/**
	 * HTTP header name for attested application versions.
	 */
	public static final String HTTP_HEADER_X_APP_VERSIONS_ACTIVE = "X-APP-VERSIONS-ACTIVE";
	/**
	 * HTTP header name for inactive application version.
	 */
	public static final String HTTP_HEADER_X_APP_VERSION_INACTIVE = "X-APP-VERSION-INACTIVE";

	/**
	 * HTTP header name for MSA token
	 */
	public static final String HTTP_HEADER_X_MS_ATTESTATION_TOKEN = "X-MS-ATTESTATION-TOKEN";

	/**
	 * Cleared on every set and clear, so entries must be added again through putHeader afterwards.
	 */
	private static final Map<String, String> headers = new HashMap<>();
	private static final Logger logger = LoggerFactory.getLogger(ClientProvider.class);
	private static OkHttpClient okHttpClient = null;
	private static OkHttpClient okHttpClientWithApiKey = null;

	/**
	 * Sets OkHttpClient by ClientProvider.
	 * @param client OkHttpClient
	 */
	public static synchronized void set(OkHttpClient client) {
		logger.debug("ClientProvider is set to " + client);
		// ClientProviderSet fires only for the first set after startup or after clear, never when
		// one client replaces another.
		boolean isFresh = okHttpClient == null;
		okHttpClient = client;

		// Each helper call returns the client to keep, so the result is reassigned. The
		// interceptors are added in this order.
		okHttpClient = SDKUtils.addUniqueNetworkInterceptor(okHttpClient, new SessionCreatedCheckInterceptor(), false);
		okHttpClient = SDKUtils.addUniqueNetworkInterceptor(okHttpClient, new HttpHeadersInterceptor(), false);
		okHttpClient = SDKUtils.addUniqueNetworkInterceptor(okHttpClient, new ErrorResponseInterceptor(), false);
		// The cached API-key client was derived from the previous client. Dropping it makes
		// getWithApiKeyHeader rebuild from the new one.
		okHttpClientWithApiKey = null;

		headers.clear();

		if (isFresh) {
			ApplicationStates.INSTANCE.fireEvent(SDKEvent.ClientProviderSet.INSTANCE);
		}
	}

	/**
	 * Get OkHttpClient instance from ClientProvider.
	 * @return OkHttpClient
	 * @throws IllegalStateException if OkHttpClient is null
	 */
	public static synchronized OkHttpClient get() throws IllegalStateException {
		if (okHttpClient == null) {
			String message = "OkHttpClient reference is null. Use ClientProvider.set() method to provide an initialized OkHttpClient reference.";
			logger.error(message);
			throw new IllegalStateException(message);
		}

		return okHttpClient;
	}

	/**
	 * Get OkHttpClient instance with api key from ClientProvider.
	 * @return OkHttpClient
	 * @throws IllegalStateException if OkHttpClient is null
	 */
	public static synchronized OkHttpClient getWithApiKeyHeader() throws IllegalStateException {
		if (okHttpClientWithApiKey == null) {
			// Built lazily from the current client; get() throws IllegalStateException if none is
			// set. newBuilder().build() gives a separate client, so the API-key interceptor never
			// reaches the plain client.
			okHttpClientWithApiKey = SDKUtils.addUniqueInterceptor(get().newBuilder().build(), new ApiKeyHeaderInterceptor(), false);
		}

		return okHttpClientWithApiKey;
	}

	static void putHeader(String key, String value) {
		headers.put(key, value);
	}

	public static Map<String, String> getHeaders() {
		// Read-only view that reflects later changes to the map.
		return Collections.unmodifiableMap(headers);
	}

	/**
	 * Clears internal reference.
	 */
	public static synchronized void clear() {
		// ClientProviderSet does not fire here, so the next set counts as fresh and fires it.
		ClientProvider.okHttpClient = null;
		ClientProvider.okHttpClientWithApiKey = null;
		headers.clear();
		ApplicationStates.INSTANCE.setHttpClientReady(false);
	}
}
