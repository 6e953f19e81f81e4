/*
 * Creates, loads and deletes AES secret keys held in the Android Keystore under caller-chosen
 * aliases. Generating registers the key under the alias as part of generateKey, so there is no
 * separate store step, and later lookups and deletions go through that alias. Keys are limited to
 * GCM with no padding, for both encryption and decryption.
 */
package com.sap.content2go.encryption;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EncryptionKeyHelper {

    private static final Logger sLogger = LoggerFactory.getLogger(EncryptionKeyHelper.class);

    /**
     * The key material stays inside the key store; the returned SecretKey works only with a
     * matching transformation such as AES/GCM/NoPadding.
     */
    static SecretKey generateAndStoreEncryptionKey(String alias) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        keyGenerator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return keyGenerator.generateKey();
    }

    static SecretKey retrieveEncryptionKey(String alias) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableEntryException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // The Android key store has to be loaded, here with null parameters, before its entries
        // can be read.
        keyStore.load(null);
        // An alias with no entry gives null here, which is reported as a KeyStoreException.
        KeyStore.Entry entry = keyStore.getEntry(alias, null);
        if (entry == null) {
            throw new KeyStoreException("No key store entry under the given alias");
        }
        // Treats the entry as a secret key entry, the kind generateAndStoreEncryptionKey creates.
        return ((KeyStore.SecretKeyEntry)entry).getSecretKey();
    }

    static void deleteEncryptionKey(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);
            keyStore.deleteEntry(alias);
        }
        catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            // Failures are only logged, so callers get no signal that the entry may still exist.
            sLogger.error("{} exception while trying to delete encryption key", e.getClass().getSimpleName());
        }
    }

    /**
     * Provider name used for both the KeyGenerator and the KeyStore lookups, so every method works
     * on the same platform key store.
     */
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
}
