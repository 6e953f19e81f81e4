package com.sap.content2go.encryption;

import android.util.Base64;

import com.sap.content2go.model.FileSystemUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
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

/**
 * Helper class to store the user's passcode when provided for future auto-opening of their offline
 * store.  The passcode is encrypted, not in the secure store, but in a file, since the secure store
 * itself is keyed by the passcode.  We use AES/GCM/NoPadding for encryption.
 */
public class UserPasscodeHelper {

    // Initialization vector filename
    private static final String USER_IV_FILENAME = "user_iv";
    // User passcode filename
    private static final String USER_PASSCODE_FILENAME = "user_passcode";
    // Alias to associate with key from the key store
    private static final String ALIAS = "user_passcode_key_store_alias";

    private static final Logger sLogger = LoggerFactory.getLogger(UserPasscodeHelper.class);

    /**
     * Initializes an AES/GCM/NoPadding cipher either for encryption, or decryption (depending on
     * parameter).  Does so using an AES key.  The AES key used for the encryption will be in the
     * store alias ALIAS and generated if necessary.  The IV retrieved will be that stored in the
     * user_iv file.
     *
     * @param forEncryption true if we want to use the returned Cipher to encrypt, false for decrypt.
     *
     * @return A Cipher for AES/GCM/NoPadding, or null on error.
     */
    public static Cipher initializeAndRetrieveCipher(boolean forEncryption) {
        try {
            // We need a Cipher instance for AES/GCM/NoPadding in either mode
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Each encrypt-mode call writes a new IV to user_iv, and GCM must not reuse an IV with
            // a key. A passcode file can only be decrypted with the IV that was written for it.
            if (forEncryption) { // Encryption?
                // Generate and store a new key
                final SecretKey secretKey = EncryptionKeyHelper.generateAndStoreEncryptionKey(ALIAS);

                // Set up for encryption
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);

                // Store new IV using new generated key, converting the byte array to a string
                String ivString = Base64.encodeToString(cipher.getIV(), Base64.DEFAULT);
                // The IV is written during cipher setup, before any passcode is stored. Call
                // storeUserPasscode with this cipher before asking for another encrypt-mode
                // cipher.
                FileSystemUtils.writeFileContents(USER_IV_FILENAME, ivString);

            } else { // Decryption
                // We can retrieve the correct SecretKey
                SecretKey key = EncryptionKeyHelper.retrieveEncryptionKey(ALIAS);

                // Retrieve the IV from file and set up
                File ivFile = FileSystemUtils.getFileAtRootFilesDirectory(USER_IV_FILENAME);
                // Base64.DEFAULT wraps lines and adds a trailing newline on encode, and decode
                // accepts them.
                byte[] iv = Base64.decode(FileSystemUtils.readFileContents(ivFile), Base64.DEFAULT);
                // The 128-bit tag length must match the encrypting cipher's tag length.
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            }

            return cipher;

        } catch (IOException | NoSuchAlgorithmException | CertificateException | InvalidKeyException | InvalidAlgorithmParameterException
                | NoSuchPaddingException | NoSuchProviderException | UnrecoverableEntryException | KeyStoreException e) {
            sLogger.error(e.getClass().getSimpleName() + " while initializing and retrieving cipher");
        }

        // Null on any setup error. Both storeUserPasscode and retrieveUserPasscode need a non-null
        // cipher, since a null one throws uncaught.
        return null;
    }

    /**
     * Attempts to store a user passcode in the user's passcode file.
     *
     * @param passcode The user's passcode as a char array.
     * @param cipher A Cipher instance that does AES/GCM/NoPadding encryption.
     */
    public static void storeUserPasscode(char[] passcode, Cipher cipher) {
        // The output is the ciphertext plus a 16-byte tag. For example, a 6-character ASCII
        // passcode gives 6 + 16 = 22 bytes, stored as 32 Base64 characters.
        try {
            // Encrypt the passcode
            byte[] encryptedPasscode = cipher.doFinal(charsToBytes(passcode));

            // Store it Base64-encoded
            FileSystemUtils.writeFileContents(USER_PASSCODE_FILENAME, Base64.encodeToString(encryptedPasscode, Base64.DEFAULT));

        } catch (BadPaddingException | IllegalBlockSizeException | FileNotFoundException e) {
            sLogger.error(e.getClass().getSimpleName() + " while storing user's passcode");
        }
    }

    /**
     * Attempts to retrieve the user passcode from the user's encrypted passcode file.
     *
     * @param cipher A Cipher instance that does AES/GCM/NoPadding decryption.
     *
     * @return The user's passcode in a char array, or null on error.
     */
    public static char[] retrieveUserPasscode(Cipher cipher) {
        // A failed GCM tag check raises AEADBadTagException. That is a BadPaddingException, so it
        // is caught and gives null.
        try {
            // Get the file
            File passcodeFile = FileSystemUtils.getFileAtRootFilesDirectory(USER_PASSCODE_FILENAME);

            // Retrieve the string contents of the file
            String encryptedPasscodeString = FileSystemUtils.readFileContents(passcodeFile);

            // Convert it to a byte array
            byte[] encryptedPasscode = Base64.decode(encryptedPasscodeString, Base64.DEFAULT);

            // Decrypt it
            byte[] decryptedPasscode = cipher.doFinal(encryptedPasscode);

            // Convert it to a char array and return
            return bytesToChars(decryptedPasscode);

        } catch (BadPaddingException | IllegalBlockSizeException e) {
            sLogger.error(e.getClass().getSimpleName() + " while retrieving user's passcode");
        }

        return null;
    }

    /**
     * Delete the user's passcode file and associated IV file.
     */
    static void deleteUserPasscode() {
        // Get the file
        File file = FileSystemUtils.getFileAtRootFilesDirectory(USER_PASSCODE_FILENAME);
        // getFileAtRootFilesDirectory is checked for null before the file is used.
        if (file == null || !file.exists()) { // If it's already gone
            sLogger.debug("No user-passcode file to delete");

        } else if (FileSystemUtils.deleteFile(file)) { // File was deleted?
            sLogger.debug("User-passcode file successfully deleted");

        } else { // Some other problem
            sLogger.error("Error deleting user-passcode file");
        }

        // Get the IV file
        file = FileSystemUtils.getFileAtRootFilesDirectory(USER_IV_FILENAME);
        // The IV file is handled even if deleting the passcode file failed. The key is removed in
        // every case.
        if (file == null || !file.exists()) { // If it's already gone
            sLogger.debug("No IV file to delete");

        } else if (FileSystemUtils.deleteFile(file)) { // File was deleted?
            sLogger.debug("IV file successfully deleted");

        } else { // Some other problem
            sLogger.error("Error deleting IV file");
        }

        // Delete the key as well
        EncryptionKeyHelper.deleteEncryptionKey(ALIAS);
    }

    /**
     * Returns whether or not a passcode is currently on the file system.
     *
     * @return True if a passcode file is found, else false.
     */
    public static boolean userPasscodeSaved() {
        // Get the file
        File passcodeFile = FileSystemUtils.getFileAtRootFilesDirectory(USER_PASSCODE_FILENAME);
        // Only the passcode file is checked. The IV file and the key are not.
        return passcodeFile != null && passcodeFile.exists();
    }

    /**
     * Converts a char array to a byte array.
     *
     * @param chars Char array to be converted.
     *
     * @return Converted byte array.
     */
    private static byte[] charsToBytes(char[] chars) {
        String stringHolder = "";
        if (chars != null) {
            stringHolder = String.valueOf(chars);
        }
        return stringHolder.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Convert a UTF-8 encoded byte array to a char array.
     *
     * @param bytes The byte array needing to be converted.
     *
     * @return The converted char array.
     */
    private static char[] bytesToChars(byte[] bytes) {
        // This must mirror charsToBytes, which uses UTF-8. Otherwise non-ASCII passcodes would
        // come back changed.
        return new String(bytes, StandardCharsets.UTF_8).toCharArray();
    }
}
