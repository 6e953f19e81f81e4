package com.sap.cloud.mobile.foundation.common

/**
 * Request tag: the request is sent without an Authorization header.
 */
class NoAuthorizationTag
