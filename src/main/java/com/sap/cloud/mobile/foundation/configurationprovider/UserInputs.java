package com.sap.cloud.mobile.foundation.configurationprovider;

import androidx.annotation.Nullable;

import java.util.EnumMap;
import java.util.Map;

/**
 * The inputs for each configuration provider: asked for by the loader (empty inputs under each
 * provider that needs some), and handed back filled by the application.
 */
public class UserInputs {

	private final Map<ProviderIdentifier, ProviderInputs> mProviders = new EnumMap<>(ProviderIdentifier.class);

	public void addProvider(ProviderIdentifier identifier, ProviderInputs inputs) {
		mProviders.put(identifier, inputs);
	}

	public boolean containsKey(ProviderIdentifier identifier) {
		return mProviders.containsKey(identifier);
	}

	@Nullable
	public ProviderInputs getProviderInputs(ProviderIdentifier identifier) {
		return mProviders.get(identifier);
	}
}
