package com.sap.cloud.mobile.foundation.common;

import android.content.Context;

import androidx.preference.PreferenceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the address of the discovery service that the e-mail configuration provider asks.
 * Unless {@link #set(String)} is called, the address is read from the setting
 * {@value #DISCOVERY_SERVICE_URL_PROPERTY}: the application's default shared preferences first,
 * then the system property of that name.
 */
public class DiscoveryServiceProvider {

	/**
	 * Setting (shared preference or system property) that names the discovery service address when none is set in code.
	 */
	public static final String DISCOVERY_SERVICE_URL_PROPERTY = "discovery.service.url";

	private static final Logger sLogger = LoggerFactory.getLogger(DiscoveryServiceProvider.class);
	private static String sUrl = null;

	private DiscoveryServiceProvider() {
	}

	/**
	 * Sets the discovery service address.
	 *
	 * @param url the address, e.g. {@code https://host:port}
	 */
	public static synchronized void set(String url) {
		sLogger.debug("Discovery service set to {}", url);
		sUrl = url;
	}

	/**
	 * Returns the discovery service address without a trailing "/".
	 *
	 * @param context a context to read the setting with
	 * @return the address
	 * @throws IllegalStateException if no address is set
	 */
	public static synchronized String get(Context context) throws IllegalStateException {
		String url = sUrl;
		if (url == null && context != null) {
			url = PreferenceManager.getDefaultSharedPreferences(context)
					.getString(DISCOVERY_SERVICE_URL_PROPERTY, null);
		}
		if (url == null) {
			url = System.getProperty(DISCOVERY_SERVICE_URL_PROPERTY);
		}
		if (url == null || url.isEmpty()) {
			throw new IllegalStateException("No discovery service address is set.");
		}
		return url.replaceAll("/$", "");
	}
}
