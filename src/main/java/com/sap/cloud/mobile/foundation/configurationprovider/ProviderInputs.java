package com.sap.cloud.mobile.foundation.configurationprovider;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * The values a user entered for one configuration provider, by input name.
 */
public class ProviderInputs {

	private final Map<String, String> mInputs = new HashMap<>();

	/**
	 * @param name  the input name, e.g. {@code email_address}
	 * @param value the value entered
	 */
	public void addInput(String name, String value) {
		mInputs.put(name, value);
	}

	@Nullable
	public String getInput(String name) {
		return mInputs.get(name);
	}
}
