package com.sap.cloud.mobile.foundation.common

import android.content.Context
import com.sap.cloud.mobile.foundation.R
import com.sap.cloud.mobile.foundation.mobileservices.ServiceErrorCode
import com.sap.cloud.mobile.foundation.mobileservices.ServiceResult
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Helpers shared by the SDK components.
 */
object SDKUtils {

    /**
     * The JSON instance for the SDK models: unknown keys are skipped, lenient input is accepted.
     */
    @get:JvmName("json")
    val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
    }

    /**
     * Returns [json].
     */
    @JvmStatic
    fun getJson(): Json = json

    /**
     * Returns a client that has [interceptor] as an application interceptor. An interceptor of the
     * same class already there is kept, or replaced when [replace] is true.
     */
    @JvmStatic
    fun addUniqueInterceptor(client: OkHttpClient, interceptor: Interceptor, replace: Boolean): OkHttpClient {
        val builder = client.newBuilder()
        return if (addUnique(builder.interceptors(), interceptor, replace)) builder.build() else client
    }

    /**
     * Returns a client that has [interceptor] as a network interceptor, like [addUniqueInterceptor].
     */
    @JvmStatic
    fun addUniqueNetworkInterceptor(client: OkHttpClient, interceptor: Interceptor, replace: Boolean): OkHttpClient {
        val builder = client.newBuilder()
        return if (addUnique(builder.networkInterceptors(), interceptor, replace)) builder.build() else client
    }

    private fun addUnique(list: MutableList<Interceptor>, interceptor: Interceptor, replace: Boolean): Boolean {
        val index = list.indexOfFirst { it.javaClass == interceptor.javaClass }
        return when {
            index < 0 -> list.add(interceptor)
            replace -> {
                list[index] = interceptor
                true
            }
            else -> false
        }
    }

    /**
     * Creates a call for [request] tagged with [SilentCallTag], so it starts no interactive sign-in.
     */
    @JvmStatic
    fun newSilentCall(client: OkHttpClient, request: Request): Call =
        client.newCall(request.newBuilder().tag(SilentCallTag::class.java, SilentCallTag()).build())

    /**
     * Returns a message for an unsuccessful response: its code and message, and the body when it is
     * short text. The body is consumed.
     */
    @JvmStatic
    fun errorMessage(response: Response): String {
        val body = try {
            response.peekBody(MAX_ERROR_BODY).string()
        } catch (e: Exception) {
            ""
        }
        return "${response.code} ${response.message}".trim() + if (body.isNotBlank()) ": $body" else ""
    }

    private const val MAX_ERROR_BODY = 1024L
}

/**
 * @see SDKUtils.newSilentCall
 */
fun OkHttpClient.newSilentCall(request: Request): Call = SDKUtils.newSilentCall(this, request)

/**
 * @see SDKUtils.errorMessage
 */
fun Response.errorMessage(): String = SDKUtils.errorMessage(this)

/**
 * Turns an exception into a [ServiceResult.FAILURE] with the code that fits it.
 *
 * @param context when given, the message for an exception without one is read from the resources
 */
fun Throwable.toServiceResultFailure(context: Context? = null): ServiceResult.FAILURE<Nothing> {
    val code = when (this) {
        is SDKExceptions -> this.code
        is SocketTimeoutException -> ServiceErrorCode.TIME_OUT
        is UnknownHostException, is ConnectException -> ServiceErrorCode.GENERAL_NO_NETWORK
        else -> ServiceErrorCode.UNKNOWN
    }
    val msg = message ?: context?.getString(R.string.sdk_unknown_error) ?: "Unknown error"
    return ServiceResult.FAILURE(msg, code)
}
