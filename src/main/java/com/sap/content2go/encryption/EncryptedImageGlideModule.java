package com.sap.content2go.encryption;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.LibraryGlideModule;

import java.nio.ByteBuffer;

/**
 * Lets Glide load an {@link EncryptedImageFile}: the app's Glide module picks this module up when
 * both are compiled together.
 */
@GlideModule
public final class EncryptedImageGlideModule extends LibraryGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        registry.prepend(EncryptedImageFile.class, ByteBuffer.class, new EncryptedImageFileLoader.Factory());
    }
}
