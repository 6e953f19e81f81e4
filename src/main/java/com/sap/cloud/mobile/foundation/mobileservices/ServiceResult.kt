/*
 * Holds a service call's outcome: either its data, or a failure message with an error code.
 */
package com.sap.cloud.mobile.foundation.mobileservices

/**
 * Being sealed, a when over SUCCESS and FAILURE needs no else branch.
 */
public sealed class ServiceResult<out T> {
    public data class SUCCESS<T>(val data: T) : ServiceResult<T>()
    public data class FAILURE<T>(val message: String, val code: ServiceErrorCode = ServiceErrorCode.UNKNOWN) : ServiceResult<T>()
}
