package com.sap.cloud.mobile.foundation.mobileservices

/**
 * Receives the result of an asynchronous service call.
 */
fun interface ServiceListener<T> {
    /**
     * Called once, on the main thread, when the service call is done.
     */
    fun onServiceDone(result: ServiceResult<T>)
}
