package com.sap.content2go.encryption;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to provide basic methods for RSA encryption and decryption.
 */
public class RsaHelper {
    private static final Logger sLogger = LoggerFactory.getLogger(RsaHelper.class);

    /**
     * Class should only be used statically.  Construction is prohibited.
     */
    private RsaHelper() {
        // Throwing here also blocks instantiation through reflection, not just through normal
        // calls.
        throw new AssertionError("RsaHelper should be used statically, not instantiated!");
    }

    /**
     * Generates a 4096-bit RSA key pair for encryption and decryption.
     *
     * @return The generated key pair, or null on error.
     */
    public static KeyPair generateKeyPair() {
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA"); // Use RSA encryption
            // For a 4096-bit key the modulus is 512 bytes, which sets the block sizes in
            // decryptData.
            keyPairGenerator.initialize(4096);
            return keyPairGenerator.generateKeyPair();

        } catch (NoSuchAlgorithmException e) {
            sLogger.error("NoSuchAlgorithmException while generating RSA key pair");
        }

        // Null means failure, so callers must check before using the pair.
        return null;
    }

    /**
     * Decrypts data using an RSA private key.
     *
     * @param data The data to be decrypted.
     * @param privateKey The private key to use to decrypt.
     *
     * @return The decrypted data, or null on error.
     */
    public static byte[] decryptData(byte[] data, PrivateKey privateKey) {
        try {
            // With a 4096-bit key and PKCS#1 padding, ciphertext is exactly 512 bytes and carries
            // at most 512 - 11 = 501 bytes of plaintext.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            // This is a single doFinal, so data must be one RSA block of the key's modulus length.
            // Any other length or bad padding returns null.
            return cipher.doFinal(data);

        } catch (NoSuchAlgorithmException | BadPaddingException | InvalidKeyException | IllegalBlockSizeException
                | NoSuchPaddingException e) {
            sLogger.error(e.getClass().getSimpleName() + " while decrypting");
        }

        return null;
    }

    /**
     * Converts an encoded private key byte array to a private key.
     *
     * @param pvtKey An encoded private key byte array.
     *
     * @return A PrivateKey converted from the byte[], null in error case.
     */
    static PrivateKey bytesToPrivateKey(byte[] pvtKey) {
        PrivateKey privateKey = null;

        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // Expects PKCS#8 DER bytes, the format RSA PrivateKey.getEncoded() returns. A null
            // pvtKey is not caught here.
            KeySpec keySpec = new PKCS8EncodedKeySpec(pvtKey);
            privateKey = keyFactory.generatePrivate(keySpec);

        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            sLogger.error("Error while converting encoded private key byte array to private key");
        }

        return privateKey;
    }
}
