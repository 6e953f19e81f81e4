package com.sap.cloud.mobile.foundation.configurationprovider;

/**
 * Told on the main thread how a {@link ConfigurationLoader} gets on.
 */
public abstract class ConfigurationLoaderCallback {

	/**
	 * The providers named in {@code inputs} need input: fill it and hand it to
	 * {@link ConfigurationLoader#processRequestedInputs(UserInputs)}.
	 */
	public abstract void onInputRequired(ConfigurationLoader loader, UserInputs inputs);

	/**
	 * The provider {@code providerID} gave no configuration for {@code inputs}.
	 */
	public abstract void onError(ConfigurationLoader loader, ProviderIdentifier providerID, UserInputs inputs,
								 ConfigurationProviderError error);

	/**
	 * Loading ended: with {@code completionResult} true the configuration of {@code providerID} is
	 * persisted ({@link DefaultPersistenceMethod#getPersistedConfiguration}); false if no provider gave one.
	 */
	public abstract void onCompletion(ProviderIdentifier providerID, boolean completionResult);
}
