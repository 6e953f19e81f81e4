package com.sap.cloud.mobile.foundation.configurationprovider;

/**
 * Names the configuration providers.
 */
public enum ProviderIdentifier {
	/**
	 * {@link DiscoveryServiceConfigurationProvider}: the configuration the discovery service keeps
	 * for an e-mail address.
	 */
	DISCOVERY_SERVICE_CONFIGURATION_PROVIDER
}
