package com.sap.cloud.mobile.foundation.common

import android.content.Context
import android.util.Base64
import com.sap.cloud.mobile.foundation.mobileservices.SDKInitializer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.SecretKeySpec

/**
 * Provides the encryption keys of the SDK's own stores. A key is created at random the first time
 * an alias is asked for and kept, wrapped, in the application's private preferences; the wrapping
 * key is derived from the optional password and the application's package name.
 */
object EncryptionUtil {
    private const val PREFS = "sdk_encryption_keys"
    private const val KEY_SIZE = 32
    private const val IV_SIZE = 12
    private const val ITERATIONS = 10000

    /**
     * Returns the key for [alias], creating it on first use.
     */
    @JvmStatic
    @Throws(EncryptionError::class)
    fun getEncryptionKey(alias: String): ByteArray = getEncryptionKey(alias, null)

    /**
     * Returns the key for [alias], protected by [password], creating it on first use.
     */
    @JvmStatic
    @Throws(EncryptionError::class)
    fun getEncryptionKey(alias: String, password: CharArray?): ByteArray = synchronized(this) {
        val context: Context = SDKInitializer.getServices().firstOrNull { it.isApplicationInitialized() }?.application
            ?: throw EncryptionError("The SDK is not started, no application context")
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val wrapping = wrappingKey(context, alias, password)
        try {
            prefs.getString(alias, null)?.let { stored ->
                val bytes = Base64.decode(stored, Base64.NO_WRAP)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, wrapping, GCMParameterSpec(128, bytes, 0, IV_SIZE))
                return cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE)
            }
            val random = SecureRandom()
            val key = ByteArray(KEY_SIZE).also { random.nextBytes(it) }
            val iv = ByteArray(IV_SIZE).also { random.nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, wrapping, GCMParameterSpec(128, iv))
            prefs.edit().putString(alias, Base64.encodeToString(iv + cipher.doFinal(key), Base64.NO_WRAP)).apply()
            key
        } catch (e: java.security.GeneralSecurityException) {
            throw EncryptionError("Cannot get the encryption key for $alias", e)
        }
    }

    private fun wrappingKey(context: Context, alias: String, password: CharArray?): SecretKeySpec {
        val secret = (password?.let { String(it) } ?: "") + context.packageName
        val spec = PBEKeySpec(secret.toCharArray(), (context.packageName + alias).toByteArray(), ITERATIONS, KEY_SIZE * 8)
        val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
        return SecretKeySpec(bytes, "AES")
    }
}
