/*
 * Wraps an encrypted image file on disk and decrypts its bytes on demand, using the key and IV
 * supplied by ModelHelper and a transformation chosen from the file name prefix. Equality and
 * hashing use only the file name.
 */
package com.sap.content2go.encryption;

import com.sap.content2go.model.FileSystemUtils;
import com.sap.content2go.model.ModelHelper;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptedImageFile {

    private static final Logger sLogger = LoggerFactory.getLogger(EncryptedImageFile.class);

    private File mEncryptedImageFile;

    public EncryptedImageFile(File encryptedImageFile) {
        mEncryptedImageFile = encryptedImageFile;
    }

    public byte[] getDecryptedImageData() {
        // Stops with null at the first missing piece (file data, key or IV) before calling
        // AesHelper, which also returns null when decryption fails.
        byte[] internalImageEncryptedData = FileSystemUtils.readFileBytes(mEncryptedImageFile);
        if (internalImageEncryptedData == null) {
            sLogger.error("Trying to decrypt image data but data is null! Returning null.");
            return null;
        }
        byte[] encryptionKey = ModelHelper.getImageEncryptionKey();
        if (encryptionKey == null) {
            sLogger.error("Trying to decrypt image data but encryption key is null! Returning null.");
            return null;
        }
        byte[] encryptionIv = ModelHelper.getImageEncryptionIv();
        if (encryptionIv == null) {
            sLogger.error("Trying to decrypt image data but IV is null! Returning null.");
            return null;
        }
        // Takes the text before the first underscore, so "abc_1.png" looks up "abc"; a name with
        // no underscore uses the whole name. If the lookup yields null, AesHelper falls back to
        // AES/CBC/PKCS5Padding.
        String algorithm = ModelHelper.getCardAlgorithm(getFilename().split("_")[0]);
        return AesHelper.decryptData(internalImageEncryptedData, encryptionKey, encryptionIv, algorithm);
    }

    public String getFilename() {
        return mEncryptedImageFile.getName();
    }

    @Override
    public boolean equals(Object object) {
        // Compares exact classes, so a subclass instance never equals this class.
        if (object == null || (!object.getClass().equals(EncryptedImageFile.class))) {
            return false;
        }

        String otherFilename = ((EncryptedImageFile) object).mEncryptedImageFile.getName();
        // Directories are ignored: two files with the same name in different folders compare
        // equal, consistent with hashCode.
        return mEncryptedImageFile.getName().equals(otherFilename);
    }

    @Override
    public int hashCode() {
        return mEncryptedImageFile.getName().hashCode();
    }
}
