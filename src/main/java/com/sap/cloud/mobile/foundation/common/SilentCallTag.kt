package com.sap.cloud.mobile.foundation.common

/**
 * Request tag: the request must not start an interactive authentication flow.
 */
class SilentCallTag
