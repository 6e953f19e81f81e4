package com.sap.cloud.mobile.foundation.model

/**
 * The properties an OAuth client builder collected, checked by [AbstractOAuthClient.checkProperties].
 */
data class OAuthClientBuilder(val clientID: String?, val redirectURL: String?, val grantType: String?)
