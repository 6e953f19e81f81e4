package com.sap.content2go.encryption;

import android.content.Context;

import com.sap.cloud.mobile.foundation.common.EncryptionError;
import com.sap.cloud.mobile.foundation.securestore.OpenFailureException;
import com.sap.cloud.mobile.foundation.securestore.SecureKeyValueStore;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to provide methods to handle our use of secure store.
 */
public class SecureStoreHelper {

    /**
     * Methods share one lock on this instance, so cache reads and store access don't interleave
     * between threads.
     */
    private static final Logger sLogger = LoggerFactory.getLogger(SecureStoreHelper.class);

    private SecureKeyValueStore mStore; // Underlying secure store object
    // Name of the secure store, nothing relevant
    private static final String SECURE_STORE_NAME = "MOBILE_CARDS_SECURE_STORE";
    // Keys to access data in the secure store
    private static final String SECURE_STORE_IMAGE_ENCRYPTION_KEY = "SECURE_STORE_IMAGE_ENCRYPTION_KEY"; // String key
    private static final String SECURE_STORE_IMAGE_ENCRYPTION_IV = "SECURE_STORE_IMAGE_ENCRYPTION_IV"; // String key
    private static final String SECURE_STORE_LOCAL_ACTIONS_ENCRYPTION_KEY = "SECURE_STORE_LOCAL_ACTIONS_ENCRYPTION_KEY"; // String key
    private static final String SECURE_STORE_LOCAL_ACTIONS_ENCRYPTION_IV = "SECURE_STORE_LOCAL_ACTIONS_ENCRYPTION_IV"; // String key
    // We store an encoded private key byte array in the secure store
    private static final String SECURE_STORE_ODATA_PRIVATE_KEY = "SECURE_STORE_ODATA_PRIVATE_KEY";

    // Cached values read from the secure store
    private byte[] mImageEncryptionKey = null;
    /**
     * Null in a cache field means "not loaded or not found". A missing entry is therefore looked
     * up again on each call. closeStore and reset set all four back to null.
     */
    private byte[] mImageEncryptionIv = null;
    private byte[] mActionsEncryptionKey = null;
    private byte[] mActionsEncryptionIv = null;

    /**
     * Constructor.  The secure store only needs the context in which it is to be used.
     *
     * @param context The Android context to be for the store.
     */
    public SecureStoreHelper(Context context) {
        // The application context is used so the helper doesn't keep an Activity alive for its own
        // lifetime.
        mStore = new SecureKeyValueStore(context.getApplicationContext(), SECURE_STORE_NAME);
    }

    /**
     * Attempts to retrieve a stored Image Encryption Key. This may be null.
     *
     * @return The Image Encryption Key from the store as a byte array, or null if not found.
     *         This byte array is a copy of the original and may be modified without consequence.
     */
    public synchronized byte[] getImageEncryptionKey() {
        // safeGet also returns null while the store is closed, so a key requested before openStore
        // is fetched again once the store is open.
        if (mImageEncryptionKey == null) { // No cached key?
            // Get it from the store. It is already a byte array
            mImageEncryptionKey = safeGet(SECURE_STORE_IMAGE_ENCRYPTION_KEY);
        }

        // Return a copy of the cached value
        return mImageEncryptionKey == null ? null : mImageEncryptionKey.clone();
    }

    /**
     * Attempts to store a new generated Image Encryption key.
     *
     * @param encryptionKey The new Image Encryption key as a byte array.
     */
    public synchronized void setImageEncryptionKey(byte[] encryptionKey) {
        safePut(SECURE_STORE_IMAGE_ENCRYPTION_KEY, encryptionKey);
        mImageEncryptionKey = null;
    }

    /**
     * Attempts to retrieve the stored Image Encryption IV. This may be null.
     *
     * @return The Image Encryption IV from the store as a byte array, null if not found.
     *         This byte array is a copy of the original and may be modified without consequence.
     */
    public synchronized byte[] getImageEncryptionIv() {
        if (mImageEncryptionIv == null) { // No cached key?
            // Get it from the store. It is already a byte array
            mImageEncryptionIv = safeGet(SECURE_STORE_IMAGE_ENCRYPTION_IV);
        }

        // Return a copy of the cached value
        return mImageEncryptionIv == null ? null : mImageEncryptionIv.clone();
    }

    /**
     * Attempts to store the Image Encryption IV.
     *
     * @param encryptionIv The Image Encryption IV as a byte array referencing the original.
     */
    public synchronized void setImageEncryptionIv(byte[] encryptionIv) {
        safePut(SECURE_STORE_IMAGE_ENCRYPTION_IV, encryptionIv);
        mImageEncryptionIv = null;
    }

    /**
     * Attempts to retrieve the stored Actions Encryption Key. This may be null.
     *
     * @return The Actions Encryption Key from the store as a byte array, null if not found.
     *         This byte array is a copy of the original and may be modified without consequence.
     */
    public synchronized byte[] getActionsEncryptionKey() {
        if (mActionsEncryptionKey == null) { // No cached key?
            // Get it from the store. It is already a byte array
            mActionsEncryptionKey = safeGet(SECURE_STORE_LOCAL_ACTIONS_ENCRYPTION_KEY);
        }

        // Return a copy of the cached value
        return mActionsEncryptionKey == null ? null : mActionsEncryptionKey.clone();
    }

    /**
     * Attempts to store the Actions Encryption Key.
     *
     * @param encryptionKey The Actions Encryption Key as a byte array referencing the original.
     */
    public synchronized void setActionsEncryptionKey(byte[] encryptionKey) {
        safePut(SECURE_STORE_LOCAL_ACTIONS_ENCRYPTION_KEY, encryptionKey);
        mActionsEncryptionKey = null;
    }

    /**
     * Attempts to retrieve the stored Actions Encryption IV. This may be null.
     *
     * @return The Actions Encryption IV from the store as a byte array, null if not found.
     *         This byte array is a copy of the original and may be modified without consequence.
     */
    public synchronized byte[] getActionsEncryptionIv() {
        if (mActionsEncryptionIv == null) { // No cached key?
            // Get it from the store. It is already a byte array
            mActionsEncryptionIv = safeGet(SECURE_STORE_LOCAL_ACTIONS_ENCRYPTION_IV);
        }

        // Return a copy of the cached value
        return mActionsEncryptionIv == null ? null : mActionsEncryptionIv.clone();
    }

    /**
     * Attempts to store the Actions Encryption IV.
     *
     * @param encryptionIv The Actions Encryption IV as a byte array referencing the original.
     */
    public synchronized void setActionsEncryptionIv(byte[] encryptionIv) {
        safePut(SECURE_STORE_LOCAL_ACTIONS_ENCRYPTION_IV, encryptionIv);
        mActionsEncryptionIv = null;
    }

    /**
     * Attempts to retrieve an encoded private key as a byte array and convert it to a private key.
     * This may be null.
     *
     * @return The private key from the store represented as a PrivateKey, null if not found.
     */
    public synchronized PrivateKey getOdataPrivateKey() {
        // Get it from the store. This may be a byte[] (an encoded private key) or a PrivateKey
        Object obj = safeGet(SECURE_STORE_ODATA_PRIVATE_KEY);

        // This is the form setOdataPrivateKey writes. Bytes that aren't valid PKCS#8 RSA give
        // null.
        if (obj instanceof byte[]) { // Encoded format?
            // Convert it to a PrivateKey object
            return RsaHelper.bytesToPrivateKey((byte[]) obj);
        }

        // A PrivateKey object put under the same key is also accepted, so either stored form can
        // be read.
        if (obj instanceof PrivateKey) { // Stored as a PrivateKey object
            // Just return it
            return (PrivateKey) obj;
        }

        // Nothing usable stored
        return null;
    }

    /**
     * Attempts to store an encoded private key, which is a byte[].
     *
     * @param encodedKey The encoded private key as a byte array.
     */
    public synchronized void setOdataPrivateKey(byte[] encodedKey) {
        // Just store the byte[] version
        safePut(SECURE_STORE_ODATA_PRIVATE_KEY, encodedKey);
    }

    /**
     * Attempts to get data from the secure store.
     *
     * @param keyName The name of the key to get.
     *
     * @return The data matching the keyName, or null if the store is closed. This may be null.
     */
    private synchronized <T> T safeGet(String keyName) {
        // If we have a good store
        if (isStoreOpen()) {
            // T is inferred at the call site, so a value of the wrong type fails with
            // ClassCastException in the caller, not here. getOdataPrivateKey asks for Object to
            // avoid that.
            return mStore.get(keyName); // Ask it
        }

        // A closed store and a missing entry both give null, so callers can't tell them apart.
        sLogger.error("Tried to get " + keyName + " from secure store, but the store is closed");
        return null;
    }

    /**
     * Attempts to put data that has a key into the secure store.
     *
     * @param keyName The name of the key to put.
     * @param value The data to store associated with keyName.
     */
    private synchronized <T> void safePut(String keyName, T value) {
        // If we have a good store
        if (isStoreOpen()) {
            // While the store is closed, the value is dropped and only logged, so setters never
            // fail loudly.
            mStore.put(keyName, value); // Store the value under keyName

        } else {
            sLogger.error("Tried to save " + keyName + " to secure store, but the store is closed");
        }
    }

    /**
     * Attempts to open the secure store with a passcode.
     *
     * @param passcode The user's passcode.
     */
    public synchronized void openStore(char[] passcode) throws OpenFailureException {
        // Convert the passcode to a byte array
        byte[] key = charsToBytes(passcode);

        // Pass it to the store
        mStore.open(key);
    }

    /**
     * Close the store and clear the member variables.
     */
    public synchronized void closeStore() {
        // The caches are cleared after closing, so nothing read in this session is returned after
        // a reopen.
        mStore.close(); // Don't keep the underlying store open

        // Clear the member variables
        mImageEncryptionKey = null;
        mImageEncryptionIv = null;
        mActionsEncryptionKey = null;
        mActionsEncryptionIv = null;
    }

    /**
     * Determine if the secure store is open.
     *
     * @return true if open else false.
     */
    public synchronized boolean isStoreOpen() {
        return mStore.isOpen();
    }

    /**
     * Attempts to change the passcode so that future opens have to use the new passcode.
     *
     * @param newPasscode The user's desired passcode.
     *
     * @return true if the store took the new passcode, false if it kept the old one.
     */
    public synchronized boolean changePasscode(char[] newPasscode) {
        // Convert it to bytes
        byte[] newKey = charsToBytes(newPasscode);

        // A failed change is logged and reported to the caller, as the store keeps the old passcode.
        try {
            // Change the passcode in the underlying store
            mStore.changeEncryptionKey(newKey);

        } catch (EncryptionError e) {
            sLogger.error("EncryptionError while attempting to change passcode");
            return false;
        }
        return true;
    }

    /**
     * Converts a char array to a byte array
     *
     * @param chars Char array to be converted.
     *
     * @return Converted byte array.
     */
    private byte[] charsToBytes(char[] chars) {
        // A null passcode becomes zero bytes instead of throwing.
        String stringHolder = "";
        if (chars != null) {
            stringHolder = String.valueOf(chars);
        }
        // UTF-8 keeps the bytes independent of the platform charset. For example, "é" always
        // becomes 2 bytes. The same passcode must always map to the same key.
        return stringHolder.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Deletes the secure store and recreates it empty, and removes the default secure store key
     * and the saved user passcode.
     *
     * @param context The Android context owning the store.
     */
    public synchronized void reset(Context context) {
        Context storeContext = context.getApplicationContext();
        // The old store is deleted before a new object is created under the same name, so the new
        // one starts empty.
        mStore.deleteStore(storeContext);
        mStore = new SecureKeyValueStore(storeContext, SECURE_STORE_NAME);

        // Clear the member variables
        mImageEncryptionKey = null;
        mImageEncryptionIv = null;
        mActionsEncryptionKey = null;
        mActionsEncryptionIv = null;

        // The default key and the saved passcode belong to the deleted store, so they are removed
        // with it.
        DefaultPasscodeHelper.deleteDefaultSecureStoreKey();
        UserPasscodeHelper.deleteUserPasscode();
    }
}
