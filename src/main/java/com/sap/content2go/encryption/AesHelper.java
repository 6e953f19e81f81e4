/*
 * Static AES helpers: random 16-byte IVs, 256-bit keys as raw bytes, and encrypt and decrypt calls
 * that both route through encodeDecode. encodeDecode builds the key and IV specs, picks the
 * transformation (AES/CBC/PKCS5Padding when none is given) and runs the cipher in one doFinal
 * pass. Crypto failures are logged and reach callers as a null result rather than an exception.
 */
package com.sap.content2go.encryption;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AesHelper {

    private static final Logger sLogger = LoggerFactory.getLogger(AesHelper.class);

    /**
     * Throwing here, not just keeping the constructor private, stops instances even when created
     * by reflection.
     */
    private AesHelper() {
        throw new AssertionError("AesHelper should be used statically, not instantiated!");
    }

    public static byte[] encryptData(byte[] data, byte[] key, byte[] iv, String algorithm) {
        return encodeDecode(Cipher.ENCRYPT_MODE, data, key, iv, algorithm);
    }

    public static byte[] decryptData(byte[] encryptedData, byte[] key, byte[] iv, String algorithm) {
        return encodeDecode(Cipher.DECRYPT_MODE, encryptedData, key, iv, algorithm);
    }

    public static byte[] generateInitializationVector() {
        // 16 bytes is the AES block size, which is the IV length CBC requires.
        byte[] iv = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);
        return iv;
    }

    public static byte[] generateKey() {
        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance("AES");
            int keyBitSize = 256;
            keyGenerator.init(keyBitSize);
            SecretKey key = keyGenerator.generateKey();
            // Returns raw key bytes so callers can store them and later pass them back as the key
            // argument; null means AES is unavailable.
            return key.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            sLogger.error("NoSuchAlgorithmException while generating AES key");
            return null;
        }
    }

    private static final String AES_CBC_PKCS5Padding = "AES/CBC/PKCS5Padding";

    /**
     * With the default padding, output grows to the next whole block: 20 input bytes encrypt to
     * 32, and 16 input bytes also become 32 because a full padding block is added. On decrypt, a
     * wrong key or corrupted data usually fails the padding check and gives null.
     */
    private static byte[] encodeDecode(int cipherModeToUse, byte[] dataToModify, byte[] keyBytes,
                                       byte[] iv, String algorithm) {
        byte[] result = null;
        SecretKey secretKey;
        Cipher cipher = null;

        secretKey = new SecretKeySpec(keyBytes, "AES");
        AlgorithmParameterSpec parameterSpec = new IvParameterSpec(iv);
        if (algorithm == null) {
            algorithm = AES_CBC_PKCS5Padding;
        }

        try {
            cipher = Cipher.getInstance(algorithm);

            cipher.init(cipherModeToUse, secretKey, parameterSpec);

            result = cipher.doFinal(dataToModify);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                InvalidAlgorithmParameterException | IllegalBlockSizeException |
                BadPaddingException e) {
            String message = "";
            switch (cipherModeToUse) {
                case Cipher.ENCRYPT_MODE:
                    message = "while encrypting";
                    break;
                case Cipher.DECRYPT_MODE:
                    message = "while decrypting";
                    break;
                // Reached only if a mode other than the two used by encryptData and decryptData is
                // passed in.
                default:
                    message = "with cipher mode == " + cipherModeToUse + ", which is neither DECRYPT_MODE nor ENCRYPT_MODE";
            }
            sLogger.error("{} {}", e.getClass().getSimpleName(), message);
        }

        // Stays null whenever a caught exception occurred, so callers must check for null.
        return result;
    }
}
