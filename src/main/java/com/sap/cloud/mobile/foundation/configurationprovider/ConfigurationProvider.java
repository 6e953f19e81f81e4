package com.sap.cloud.mobile.foundation.configurationprovider;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

import org.json.JSONObject;

/**
 * A source of the application's configuration, asked by the {@link ConfigurationLoader}.
 */
public interface ConfigurationProvider {

	@NonNull
	ProviderIdentifier getProviderIdentifier();

	/**
	 * @return the names of the inputs the user must give, empty if none
	 */
	@NonNull
	List<String> getRequiredInputs();

	/**
	 * Gets the configuration; called on a worker thread.
	 *
	 * @param context the application context
	 * @param inputs  the inputs the user gave
	 * @return the configuration
	 * @throws ConfigurationProviderException if there is none
	 */
	@NonNull
	JSONObject provideConfiguration(@NonNull Context context, @NonNull ProviderInputs inputs)
			throws ConfigurationProviderException;
}
