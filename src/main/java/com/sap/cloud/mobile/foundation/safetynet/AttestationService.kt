/*
 * Runs device attestation against a backend and keeps the resulting token in encrypted
 * preferences. When the HTTP client becomes ready, it wraps the shared client with an interceptor
 * that holds this service. When the client policy arrives, it launches attest. attest compares the
 * stored time and token with duration and, when stale or forced, starts one shared doAttest job
 * that concurrent callers all await. doAttest fetches an encrypted API key and a nonce from the
 * backend, calls SafetyNet with a padded nonce, posts the JWS result back for verification and
 * stores the returned token. init must run before anything reads sharedPreferences.
 */
package com.sap.cloud.mobile.foundation.safetynet

import android.app.Application
import android.util.Base64
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.safetynet.SafetyNet
import com.google.android.gms.safetynet.SafetyNetApi
import com.google.android.gms.safetynet.SafetyNetClient
import com.google.android.gms.tasks.Tasks
import com.sap.cloud.mobile.foundation.common.ClientProvider
import com.sap.cloud.mobile.foundation.common.SDKUtils
import com.sap.cloud.mobile.foundation.common.SettingsProvider
import com.sap.cloud.mobile.foundation.mobileservices.ApplicationState
import com.sap.cloud.mobile.foundation.mobileservices.MobileService
import com.sap.cloud.mobile.foundation.mobileservices.ServiceResult
import java.security.SecureRandom
import java.time.Duration
import java.util.Date
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.apache.commons.codec.digest.DigestUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The AttestationService object uses Google's SafetyNet API to verify that your app is running on a genuine Android device before
 * interacting with your backend. The attestation token received from the server is cached and only requested again once
 * [duration] has passed since the last attestation.
 */
public class AttestationService(duration: Duration = Duration.ofDays(7)) : MobileService() {
    companion object {
        private val logger: Logger = LoggerFactory.getLogger(AttestationService::class.java)
        /**
         * Appended to the master key alias to form the preferences file name, so the file name
         * follows the alias used to encrypt it.
         */
        private const val SHARED_PREFERENCES_SUFFIX = "_sharedPreference##"
        /**
         * AES in counter mode without padding, used only by decryptKey; the plaintext comes out
         * the same length as the ciphertext.
         */
        private const val ENCRYPTION_ALGORITHM = "AES/CTR/NoPadding"
        private const val KEY_ATTESTATION_TIME = "attestation_time"
        private const val KEY_ATTESTATION_TOKEN = "attestation_token"
    }

    /**
     * An instance, keyed by this class, is attached to every request this class sends to the
     * backend.
     */
    public class Tag

    /**
     * Changes the frequency of attestation.
     *
     * The default frequency for attestation is seven days.
     */
    public var duration: Duration = duration

    /**
     * Assigned only in init; reading it earlier throws UninitializedPropertyAccessException, so
     * reset, the getters and attest all depend on init having run.
     */
    private lateinit var sharedPreferences: SharedPreferences

    override fun init(application: Application, apiKey: String?) {
        super.init(application, apiKey)

        // Encrypt shared preference with masterKey
        val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        // Preference names are encrypted deterministically with AES256-SIV so lookups by key still
        // match, while values use AES256-GCM.
        sharedPreferences = EncryptedSharedPreferences.create(
            masterKeyAlias + SHARED_PREFERENCES_SUFFIX,
            masterKeyAlias,
            application,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    override fun reset() {
        super.reset()
        // The core-ktx edit block applies asynchronously by default, so both keys are removed in
        // one batch without blocking the caller.
        sharedPreferences.edit {
            this.remove(KEY_ATTESTATION_TIME)
            this.remove(KEY_ATTESTATION_TOKEN)
        }
    }

    override fun onStateChange(state: ApplicationState) {
        when (state) {
            is ApplicationState.HTTPClientReady -> {
                // Add the attestation interceptor to the shared client
                if (state.ready) {
                    val client = ClientProvider.get()
                    // The wrapped client replaces the shared one, so later ClientProvider.get()
                    // calls, including the backend requests in this class, use it.
                    ClientProvider.set(SDKUtils.addUniqueInterceptor(client, AttestationInterceptor(this), true))
                }
            }

            is ApplicationState.ClientPolicyRetrieved -> {
                // The coroutine starts on the main dispatcher but attest moves to IO at once; the
                // outcome is only logged and nothing waits on this job.
                MainScope().launch {
                    val result = attest()
                    if (result is ServiceResult.SUCCESS) {
                        logger.debug("Passed attestation.")
                    } else if (result is ServiceResult.FAILURE) {
                        logger.debug("Failed to run attestation: ${result.message}.")
                    }
                }
            }

            is ApplicationState.UserLogoutEnded -> {
                // Clear the cached attestation result.
                sharedPreferences.edit {
                    this.remove(KEY_ATTESTATION_TIME)
                    this.remove(KEY_ATTESTATION_TOKEN)
                }
            }

            else -> {
                // States not handled here go to the base service.
                super.onStateChange(state)
            }
        }
    }

    // The attestation time
    public val attestationTime: Long
        get() {
            // Returns -1 when no attestation has been stored, which makes the interval in attest
            // larger than any realistic duration.
            val time = sharedPreferences.getLong(KEY_ATTESTATION_TIME, -1L)
            return time
        }

    // The attestation token
    public var attestationToken: String?
        get() {
            val token = sharedPreferences.getString(KEY_ATTESTATION_TOKEN, null)
            return token
        }
        /**
         * Writing a token also stamps the current time in the same edit, so the token and its time
         * are always saved together.
         */
        internal set(token) {
            sharedPreferences.edit {
                val date = Date()
                this.putLong(KEY_ATTESTATION_TIME, date.time)
                this.putString(KEY_ATTESTATION_TOKEN, token)
            }
        }

    /**
     * Guards the staleness check and the creation of runningAttest, so only one attestation job is
     * started at a time.
     */
    private val lock = Object()

    /**
     * Holds the in-flight or most recently finished attestation job; callers that arrive while it
     * is active await this same job.
     */
    internal lateinit var runningAttest: Deferred<ServiceResult<AttestationResult>>
    /**
     * Returns SUCCESS(null) when skipped. With the default duration of 7 days, a token stored 3
     * days ago is kept; at 8 days, or with force true, a job is started or joined.
     */
    internal suspend fun attest(force: Boolean = false): ServiceResult<AttestationResult?> {
        return withContext(Dispatchers.IO) {
            synchronized(lock) {
                val now = Date()
                val interval = now.time - attestationTime
                if (force || attestationToken.isNullOrEmpty() || Duration.ofMillis(interval) >= duration) {
                    // Starts a new job only if none exists yet or the previous one is no longer
                    // active; otherwise this caller joins the running one.
                    if (!this@AttestationService::runningAttest.isInitialized || !runningAttest.isActive) {
                        // The job is a child of this caller's withContext scope, so cancelling the
                        // caller that started it also cancels it for every other waiter.
                        runningAttest = async {
                            doAttest()
                        }
                        runningAttest.start()
                    }
                } else {
                    logger.debug("skip attestation before duration ${duration}.")
                    return@withContext ServiceResult.SUCCESS(null)
                }
            }
            // Awaited outside the lock because Kotlin does not allow a suspension point inside a
            // synchronized block.
            return@withContext runningAttest.await()
        }
    }

    @Suppress("ReturnCount")
    internal suspend fun doAttest(): ServiceResult<AttestationResult> {
        return withContext(Dispatchers.IO) {
            val availability = GoogleApiAvailability.getInstance()
            // Returns early when Play services are missing, before any backend request is made.
            if (availability.isGooglePlayServicesAvailable(application) != ConnectionResult.SUCCESS) {
                return@withContext ServiceResult.FAILURE("google play services is not available.")
            }

            // get GCP key from server
            try {
            // getGcpKey can also throw IllegalStateException, for a missing device id or salt
            // header, or an I/O error; the last catch turns these into FAILURE.
            val apiKey = getGcpKey() ?: return@withContext ServiceResult.FAILURE("cannot get google cloud api key from server.")
            logger.debug("get google cloud api key from server.")

            // get nonce from server
            val attestationNonce = getAttestationNonce()
                ?: return@withContext ServiceResult.FAILURE("cannot get attestation nonce from server.")
            logger.debug("get attestation nonce from server.")

            // get attestation result from google SafetyNet API
            val client: SafetyNetClient = SafetyNet.getClient(application)
            // Sends the padded nonce from randomNonce together with the decrypted API key.
            val googleTask = client.attest(randomNonce(attestationNonce.nonce), apiKey)
                val response: SafetyNetApi.AttestationResponse =
                    Tasks.await(googleTask, 30, TimeUnit.SECONDS)
                if (googleTask.isSuccessful) {
                    val result = response.jwsResult
                    if (result.isNullOrEmpty()) {
                        return@withContext ServiceResult.FAILURE("cannot get attestation data from google: empty result.")
                    }
                    logger.debug("get attestation data from google.")

                    // verify the result
                    val attestationResult = getAttestationResult(result)
                        ?: return@withContext ServiceResult.FAILURE("cannot get attestation token from server.")
                    logger.debug("get attestation token from server.")

                    // Goes through the setter, which also records the time and so restarts the
                    // duration window in attest.
                    attestationToken = attestationResult.token
                    return@withContext ServiceResult.SUCCESS(attestationResult)
                } else {
                    return@withContext ServiceResult.FAILURE("cannot get attestation data from google: $response.")
                }
            } catch (e: ExecutionException) {
                // ExecutionException wraps the exception the SafetyNet task failed with.
                val cause = e.cause
                if (cause is ApiException) {
                    // Status code 7 is reported to the server as an exceeded attestation quota
                    if (cause.statusCode == 7) {
                        // runCatching keeps a failed quota report from replacing the FAILURE
                        // returned below.
                        runCatching { sendQuotaExceed() }
                    }
                }
                return@withContext ServiceResult.FAILURE("cannot get attestation data from google: ${e.message}.")
            } catch (e: InterruptedException) {
                return@withContext ServiceResult.FAILURE("cannot get attestation data from google: ${e.message}.")
            } catch (e: TimeoutException) {
                return@withContext ServiceResult.FAILURE("cannot get attestation data from google: ${e.message}.")
            } catch (e: Exception) {
                return@withContext ServiceResult.FAILURE("cannot run attestation: ${e.message}.")
            }
        }
    }

    @Suppress("ReturnCount")
    private fun getAttestationNonce(): AttestationNonce? {
        // toHttpUrl throws IllegalArgumentException if backendUrl is not a valid URL; in doAttest
        // that ends in the general catch.
        val url = SettingsProvider.get().backendUrl.toHttpUrl().newBuilder()
            .addPathSegments("mobileservices/attestation/android/getNonce")
            .build()
        val request = Request.Builder().url(url).tag(Tag::class.java, Tag()).build()

        // execute is synchronous and must not run on the main thread; its callers run it inside
        // Dispatchers.IO.
        val response = ClientProvider.get().newCall(request).execute()
        // use closes the response on every return path, including the early null returns.
        response.use { res ->
            if (!res.isSuccessful) {
                return null
            }
            val body = res.body ?: return null
            return AttestationNonce.createFromJsonString(body.string())
        }
    }

    @Suppress("ReturnCount")
    private fun getGcpKey(): String? {
        val url = SettingsProvider.get().backendUrl.toHttpUrl().newBuilder()
            .addPathSegments("mobileservices/attestation/android/apiKey")
            .build()
        val request = Request.Builder().url(url).tag(Tag::class.java, Tag()).build()

        val response = ClientProvider.get().newCall(request).execute()
        response.use { res ->
            if (!res.isSuccessful) {
                return null
            }
            val body = res.body ?: return null
            // The body text is Base64 ciphertext; malformed input makes decode throw
            // IllegalArgumentException.
            val body64 = Base64.decode(body.string(), Base64.DEFAULT)

            val deviceId = SettingsProvider.get().deviceId
            deviceId
                ?: throw IllegalStateException(
                    "device id is not set in settings parameters."
                )
            // The salt sent by the server in this header is combined with the device id to derive
            // the key and IV in decryptKey.
            val saltFactorHeader = res.header("X-SMP-SALT-FACTOR")
            saltFactorHeader ?: throw IllegalStateException("X-SMP-SALT-FACTOR is not returned from server.")
            val decryptBody = decryptKey(body64, deviceId, saltFactorHeader)

            // Decodes the plaintext bytes with the platform default charset, which is UTF-8 on
            // Android.
            return String(decryptBody)
        }
    }

    @Suppress("ReturnCount")
    internal fun getAttestationResult(jwsResult: String): AttestationResult? {
        val url = SettingsProvider.get().backendUrl.toHttpUrl().newBuilder()
            .addPathSegments("mobileservices/attestation/android/verify")
            .build()
        // The JWS string is posted as the raw body under a form-encoded media type.
        val mediaType = "application/x-www-form-urlencoded".toMediaTypeOrNull()
        val body = jwsResult.toRequestBody(mediaType)
        val request = Request.Builder().url(url).post(body).tag(Tag::class.java, Tag()).build()

        val response = ClientProvider.get().newCall(request).execute()
        response.use { res ->
            if (!res.isSuccessful) {
                return null
            }
            val responseBody = res.body ?: return null
            return AttestationResult.createFromJsonString(responseBody.string())
        }
    }

    /**
     * Posts an empty body; the outcome is only logged and no result is returned.
     */
    internal fun sendQuotaExceed() {
        val url = SettingsProvider.get().backendUrl.toHttpUrl().newBuilder()
            .addPathSegments("mobileservices/attestation/android/quota/exceeded")
            .build()
        val request = Request.Builder()
            .url(url)
            .post("".toRequestBody())
            .tag(Tag::class.java, Tag())
            .build()

        val response = ClientProvider.get().newCall(request).execute()
        response.use { res ->
            val status = if (res.isSuccessful) "successful" else "failed"
            logger.debug("send attestation quota exceed to server: $status.")
        }
    }

    /**
     * Prefixes the server nonce with 24 fresh random bytes, so each request is unique even when
     * the server nonce repeats. A 16-character ASCII nonce gives 40 bytes.
     */
    private fun randomNonce(nonce: String): ByteArray {
        val bytes = ByteArray(24)
        val sr = SecureRandom()
        sr.nextBytes(bytes)
        return bytes + nonce.toByteArray()
    }

    /**
     * The AES-256 key is the full SHA-256 of salt followed by deviceId. The IV is the first 16
     * bytes of SHA-256 of deviceId followed by salt. Swapping the concatenation order gives the
     * key and IV different digests, and the server's encryption has to use the same derivation.
     */
    private fun decryptKey(encryptionKey: ByteArray, deviceId: String, salt: String): ByteArray {
        // Create cipher key
        val secretKeyDigest1 = DigestUtils.getSha256Digest()
        val secretBytes = (salt + deviceId).toByteArray()
        val secretDigest = secretKeyDigest1.digest(secretBytes)
        val secretKeySpec = SecretKeySpec(secretDigest, 0, 32, "AES")

        // Create cipherIV
        val cipherIVDigest1 = DigestUtils.getSha256Digest()
        val ivBytes = (deviceId + salt).toByteArray()
        val ivDigest = cipherIVDigest1.digest(ivBytes)
        val ivParameterSpec = IvParameterSpec(ivDigest, 0, 16)

        val cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM)
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec)

        return cipher.doFinal(encryptionKey)
    }
}
