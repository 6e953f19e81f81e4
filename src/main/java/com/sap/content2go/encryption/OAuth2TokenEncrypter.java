/*
 * Keeps an OAuth2Token for each base URL as two files, a Base64 IV and an AES/GCM ciphertext of
 * the serialized token, with the key held under one alias by EncryptionKeyHelper. Storing gets a
 * key, lets the cipher choose a fresh IV, writes the IV, then streams the token through object,
 * cipher and buffer streams into the token file. Retrieval reads the IV back and reverses that
 * chain, returning null on absence or any caught failure. All three methods lock on the class, so
 * a store, read and delete never interleave.
 */
package com.sap.content2go.encryption;

import android.util.Base64;

import com.sap.cloud.mobile.foundation.authentication.OAuth2Token;
import com.sap.content2go.model.FileSystemUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for secure OAuth2 token storage.
 * The tokens are encrypted using the AES/GCM/NoPadding algorithm.
 */
public class OAuth2TokenEncrypter {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * One alias serves every baseUrl, so all token files depend on the single key held under it.
     */
    private static final String ALIAS = "oauth_key_store_alias";

    private static final Logger sLogger = LoggerFactory.getLogger(OAuth2TokenEncrypter.class);


    /**
     * Stores the OAuth2 tokens securely.
     *
     * @param oauth2Token OAuth2Token obeject, as received during the OAuth2 authentication flow.
     */
    public static synchronized void storeOauthTokens(OAuth2Token oauth2Token, String baseUrl) {
        ObjectOutputStream outputStream = null;
        try {
            // Need a key in the key store to store the tokens
            SecretKey secretKey = EncryptionKeyHelper.generateAndStoreEncryptionKey(ALIAS);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Encrypt mode is set up without an IV, so the cipher creates one; it must be saved
            // because retrieval cannot decrypt without it.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            // Store the IV to use during the decryption
            String ivString = Base64.encodeToString(cipher.getIV(), Base64.DEFAULT);
            // writeFileContents receives only the IV file's name, not its full path.
            FileSystemUtils.writeFileContents(FileSystemUtils.getOauthTokeIvFile(baseUrl).getName(), ivString);

            // Passing false truncates the file, so no bytes from a longer earlier token survive
            // after the new ciphertext.
            FileOutputStream fileOutputStream = new FileOutputStream(FileSystemUtils.getOauthTokenFile(baseUrl), false);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            CipherOutputStream cipherOutputStream = new CipherOutputStream(bufferedOutputStream, cipher);

            outputStream = new ObjectOutputStream(cipherOutputStream);
            outputStream.writeObject(oauth2Token);

        } catch (NoSuchAlgorithmException | IOException | InvalidKeyException | InvalidAlgorithmParameterException |
                NoSuchPaddingException | NoSuchProviderException e) {
            // Failures are only logged and the caller gets no signal; the IV file may already have
            // been rewritten by then.
            sLogger.error(e.getClass().getSimpleName() + "while trying to encrypt or store OAuth2 tokens.");

        } finally {
            // Closing the outer stream closes the whole chain, and closing the CipherOutputStream
            // finishes the cipher, which is when GCM writes its authentication tag.
            FileSystemUtils.safeClose(outputStream);
        }
    }


    /**
     * Retrieves the OAuth2 tokens from device storage and decrypts them.
     *
     * @return A #OAuth2Token object with all the available tokens.
     *         If no such file exists or there is any error with the decryption, null is returned.
     */
    public static synchronized OAuth2Token retrieveOauthTokens(String baseUrl) {
        ObjectInputStream inputStream = null;
        FileInputStream fileInputStream = null;
        try {
            File tokenIvFile = FileSystemUtils.getOauthTokeIvFile(baseUrl);
            if (!tokenIvFile.exists() || tokenIvFile.isDirectory()) { // If we can't find the IV file, the token file can't exist
                return null;
            }
            String ivString = FileSystemUtils.readFileContents(tokenIvFile);
            byte[] iv = Base64.decode(ivString, Base64.DEFAULT);

            SecretKey secretKey = EncryptionKeyHelper.retrieveEncryptionKey(ALIAS);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // 128 is the GCM tag length in bits and must match the tag written when the token was
            // stored.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));

            fileInputStream = new FileInputStream(FileSystemUtils.getOauthTokenFile(baseUrl));
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            CipherInputStream cipherInputStream = new CipherInputStream(bufferedInputStream, cipher);

            inputStream = new ObjectInputStream(cipherInputStream);
            // GCM checks the tag only at the end of the data, so a wrong key or altered file
            // surfaces as an exception from this read and ends in the catch below.
            return (OAuth2Token) inputStream.readObject();

        } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException |
                NoSuchPaddingException | CertificateException | UnrecoverableEntryException | KeyStoreException |
                IOException | ClassNotFoundException e) {
            sLogger.error(e.getClass().getSimpleName() + " while trying to decrypt or retrieve OAuth2 tokens.");
            return null;

        } finally {
            FileSystemUtils.safeClose(inputStream);
            // The file stream is closed separately because if the ObjectInputStream constructor
            // throws, inputStream stays null while the file is open.
            FileSystemUtils.safeClose(fileInputStream);
        }
    }


    /**
     * Deletes the OAuth2 tokens from device storage.
     */
    public static synchronized void deleteOauthTokens(String baseUrl) {
        File ivFile = FileSystemUtils.getOauthTokeIvFile(baseUrl);
        File tokenFile = FileSystemUtils.getOauthTokenFile(baseUrl);
        if (tokenFile.exists() && !tokenFile.isDirectory()) {
            boolean tokenFileDeleted = tokenFile.delete();
            // The IV file is removed only after the token file was deleted; if the token deletion
            // fails, both files remain and nothing is logged.
            if (tokenFileDeleted && ivFile.exists() && !ivFile.isDirectory() && !ivFile.delete()) {
                sLogger.warn("Error while trying to delete OAuth2 tokens. ");
            }
        }
    }
}
