package com.sap.cloud.mobile.foundation.configurationprovider;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the loaded configuration in the application's private preferences.
 */
public final class DefaultPersistenceMethod {

	private static final String PREFERENCES = "com.sap.cloud.mobile.foundation.configurationprovider";
	private static final String KEY_CONFIGURATION = "configuration";

	private DefaultPersistenceMethod() {
	}

	/**
	 * Stores {@code configuration}, replacing any earlier one.
	 *
	 * @throws ConfigurationPersistenceException if it cannot be written
	 */
	public static void persistConfiguration(@NonNull Context context, @NonNull JSONObject configuration)
			throws ConfigurationPersistenceException {
		if (!prefs(context).edit().putString(KEY_CONFIGURATION, configuration.toString()).commit()) {
			throw new ConfigurationPersistenceException("The configuration could not be written.");
		}
	}

	/**
	 * @return the stored configuration
	 * @throws ConfigurationPersistenceException if none is stored or it cannot be read
	 */
	@NonNull
	public static JSONObject getPersistedConfiguration(@NonNull Context context)
			throws ConfigurationPersistenceException {
		String stored = prefs(context).getString(KEY_CONFIGURATION, null);
		if (stored == null) {
			throw new ConfigurationPersistenceException("No configuration is stored.");
		}
		try {
			return new JSONObject(stored);
		} catch (JSONException e) {
			throw new ConfigurationPersistenceException("The stored configuration cannot be read.", e);
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
