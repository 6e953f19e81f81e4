/*
 * Creates, persists, reloads and deletes a random default secure-store passcode protected by an
 * Android Keystore AES-GCM key. Generation makes 20 random bytes, encrypts them with a fresh key
 * under a fixed alias, and writes the Base64 ciphertext and IV to two files. Retrieval reads both
 * files, fetches the key under the same alias and decrypts. Both return Base64 characters of the
 * raw bytes, so a later retrieve yields the same characters as the original generate. Generate
 * must run before retrieve, and delete removes the two files and the key.
 */
package com.sap.content2go.encryption;

import android.util.Base64;

import com.sap.content2go.model.FileSystemUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultPasscodeHelper {

    private static final Logger sLogger = LoggerFactory.getLogger(DefaultPasscodeHelper.class);

    private static final String SECURE_STORE_KEY_FILENAME = "secure_store_key";
    private static final String IV_FILENAME = "iv";
    private static final String ALIAS = "key_store_alias";
    /**
     * Must be identical for encrypt and decrypt, and it matches the GCM block mode and no-padding
     * rule the key store key is limited to.
     */
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    /**
     * Returns null on any caught failure; nothing is thrown to the caller.
     */
    public static char[] generateAndStoreDefaultSecureStoreKey() {
        char[] result = null;
        try {
            // generate random secure store passcode
            byte[] secureStoreKey = new byte[20];
            SecureRandom random = new SecureRandom();
            random.nextBytes(secureStoreKey);

            // Retrieve and delete can find this key only through the same alias.
            SecretKey encryptionKey = EncryptionKeyHelper.generateAndStoreEncryptionKey(ALIAS);

            // prepare cipher
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the cipher makes a random one; it must be read back with getIV
            // and saved, because decryption cannot proceed without it.
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey);
            byte[] iv = cipher.getIV();

            // encrypt secure store passcode
            byte[] encryptedSecureStoreKey = cipher.doFinal(secureStoreKey);

            // convert result to Base64 Strings
            String keyString = Base64.encodeToString(encryptedSecureStoreKey, Base64.DEFAULT);
            String ivString = Base64.encodeToString(iv, Base64.DEFAULT);

            // write Strings to disk
            FileSystemUtils.writeFileContents(SECURE_STORE_KEY_FILENAME, keyString);
            FileSystemUtils.writeFileContents(IV_FILENAME, ivString);

            // return secure store passcode (converted to char[])
            result = Base64.encodeToString(secureStoreKey, Base64.DEFAULT).toCharArray();
        }
        catch (FileNotFoundException | NoSuchAlgorithmException | BadPaddingException |
                InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException |
                NoSuchProviderException | IllegalBlockSizeException e) {
            sLogger.error("{} while generating and storing default secure store key", e.getClass().getSimpleName());
        }

        return result;
    }

    /**
     * Returns null if either file is missing or unreadable, the key store entry is absent, or the
     * GCM tag check fails.
     */
    public static char[] retrieveDefaultSecureStoreKey() {
        char[] result = null;
        try {
            File keyFile = FileSystemUtils.getFileAtRootFilesDirectory(SECURE_STORE_KEY_FILENAME);
            File ivFile = FileSystemUtils.getFileAtRootFilesDirectory(IV_FILENAME);
            String keyString = FileSystemUtils.readFileContents(keyFile);
            String ivString = FileSystemUtils.readFileContents(ivFile);

            byte[] encryptedSecureStoreKey = Base64.decode(keyString, Base64.DEFAULT);
            byte[] iv = Base64.decode(ivString, Base64.DEFAULT);

            // retrieve encryption key from key store
            SecretKey encryptionKey = EncryptionKeyHelper.retrieveEncryptionKey(ALIAS);

            // create cipher (with the iv)
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            final int gcmTagLength = 128;
            // The tag length must equal the one used when encrypting, or doFinal fails
            // authentication and the method returns null.
            GCMParameterSpec parameterSpec = new GCMParameterSpec(gcmTagLength, iv);
            cipher.init(Cipher.DECRYPT_MODE, encryptionKey, parameterSpec);

            // decrypt secure store key, convert result to char[]
            result = Base64.encodeToString(cipher.doFinal(encryptedSecureStoreKey), Base64.DEFAULT).toCharArray();
        }
        catch (NoSuchAlgorithmException | BadPaddingException | InvalidKeyException |
                InvalidAlgorithmParameterException | NoSuchPaddingException | CertificateException |
                IllegalBlockSizeException | UnrecoverableEntryException | KeyStoreException |
                IOException e) {
            sLogger.error("{} while retrieving default secure store key", e.getClass().getSimpleName());
        }

        return result;
    }

    /**
     * Checks only the ciphertext file, not the IV file or the key store entry, so true does not
     * ensure that retrieve succeeds.
     */
    public static boolean defaultSecureStoreSaved() {
        File file = FileSystemUtils.getFileAtRootFilesDirectory(SECURE_STORE_KEY_FILENAME);
        return (file != null && file.exists());
    }


    /**
     * Deletes the stored encrypted default passcode, its IV file and the key store entry
     * used to encrypt it.
     */
    static void deleteDefaultSecureStoreKey() {
        File file = FileSystemUtils.getFileAtRootFilesDirectory(SECURE_STORE_KEY_FILENAME);
        if (file == null || !file.exists()) {
            sLogger.debug("No default-passcode file to delete");
        } else if (FileSystemUtils.deleteFile(file)) {
            sLogger.debug("Default-passcode file successfully deleted");
        } else {
            sLogger.error("Error deleting default-passcode file");
        }

        // Each file is handled on its own, so a missing or undeletable passcode file does not stop
        // the IV file or the key store entry from being removed.
        file = FileSystemUtils.getFileAtRootFilesDirectory(IV_FILENAME);
        if (file == null || !file.exists()) {
            sLogger.debug("No IV file to delete");
        } else if (FileSystemUtils.deleteFile(file)) {
            sLogger.debug("IV file successfully deleted");
        } else {
            sLogger.error("Error deleting IV file");
        }

        EncryptionKeyHelper.deleteEncryptionKey(ALIAS);
    }
}
