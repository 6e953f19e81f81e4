/*
 * Lets Glide turn an EncryptedImageFile into image bytes. buildLoadData pairs a cache key with a
 * Fetcher, and Glide later calls the Fetcher's loadData, which decrypts the whole image into
 * memory and hands it over wrapped as a ByteBuffer. The Factory builds the loader whenever Glide's
 * registry needs one, and Glide's ByteBuffer decoders turn the bytes into a bitmap.
 */
package com.sap.content2go.encryption;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Glide loader for an {@link EncryptedImageFile}: the image bytes come decrypted from the file's
 * own {@link EncryptedImageFile#getDecryptedImageData()}. The file name is the cache key, as it is
 * the file's identity.
 */
public class EncryptedImageFileLoader implements ModelLoader<EncryptedImageFile, ByteBuffer> {

    @Override
    public LoadData<ByteBuffer> buildLoadData(@NonNull EncryptedImageFile model, int width, int height, @NonNull Options options) {
        // ObjectKey compares by the model's equals and hashCode, so requests for equal files share
        // memory and disk cache entries; width, height and options play no part in the key.
        return new LoadData<>(new ObjectKey(model), new Fetcher(model));
    }

    @Override
    public boolean handles(@NonNull EncryptedImageFile model) {
        // Every EncryptedImageFile is accepted, so Glide never falls through to another loader for
        // this model.
        return true;
    }

    private static class Fetcher implements DataFetcher<ByteBuffer> {
        private final EncryptedImageFile mImageFile;

        Fetcher(EncryptedImageFile imageFile) {
            mImageFile = imageFile;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super ByteBuffer> callback) {
            // Decryption happens synchronously inside loadData. A null result is reported as a
            // load failure that names the file, rather than being passed on as data.
            final byte[] data = mImageFile.getDecryptedImageData();
            if (data == null) {
                callback.onLoadFailed(new IOException("Could not decrypt image " + mImageFile.getFilename()));
            } else {
                callback.onDataReady(ByteBuffer.wrap(data));
            }
        }

        @Override
        public void cleanup() {
            // nothing is held open
        }

        @Override
        public void cancel() {
            // decryption is not interruptible
        }

        @NonNull
        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            // Marks the bytes as local data, which Glide's disk cache strategies take into account
            // when choosing what to store.
            return DataSource.LOCAL;
        }
    }

    /**
     * Registered by {@link EncryptedImageGlideModule}.
     */
    public static class Factory implements ModelLoaderFactory<EncryptedImageFile, ByteBuffer> {
        @NonNull
        @Override
        public ModelLoader<EncryptedImageFile, ByteBuffer> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new EncryptedImageFileLoader();
        }

        @Override
        public void teardown() {
            // nothing to release
        }
    }
}
