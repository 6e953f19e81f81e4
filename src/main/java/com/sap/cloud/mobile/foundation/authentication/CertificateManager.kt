package com.sap.cloud.mobile.foundation.authentication

import android.app.Activity
import android.security.KeyChain
import com.sap.cloud.mobile.foundation.common.KeyStoreHelper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.security.KeyStore

/**
 * Loads PKCS#12 client certificates and makes them available for sign-in.
 */
object CertificateManager {

    /**
     * Loads a PKCS#12 key store.
     *
     * @throws IllegalArgumentException for a null stream; the key store's exceptions for a wrong
     * password or a broken file
     */
    @JvmStatic
    fun createKeyStoreFromP12Stream(stream: InputStream?, password: String): KeyStore {
        requireNotNull(stream) { "No certificate stream" }
        return KeyStore.getInstance("PKCS12").apply { load(stream, password.toCharArray()) }
    }

    /**
     * Puts the first key entry of [keyStore] under [alias] into the [KeyStoreHelper] key manager, where
     * the certificate providers look it up, and offers it to the system key chain to install.
     */
    @JvmStatic
    fun importKeyStoreToAndroidKeyChain(activity: Activity, alias: String, keyStore: KeyStore, password: String) {
        val source = keyStore.aliases().toList().firstOrNull { keyStore.isKeyEntry(it) }
            ?: throw IllegalArgumentException("The key store holds no key")
        val protection = KeyStore.PasswordProtection(password.toCharArray())
        val target = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        target.setEntry(alias, keyStore.getEntry(source, protection), protection)
        val bytes = ByteArrayOutputStream().also { target.store(it, password.toCharArray()) }.toByteArray()
        KeyStoreHelper.init(ByteArrayInputStream(bytes), password)
        val install = KeyChain.createInstallIntent()
            .putExtra(KeyChain.EXTRA_PKCS12, bytes)
            .putExtra(KeyChain.EXTRA_NAME, alias)
        if (install.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(install)
        }
    }
}
