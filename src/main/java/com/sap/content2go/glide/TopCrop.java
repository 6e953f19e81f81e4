/*
 * A Glide bitmap transformation that scales an image by outWidth / width and draws it from the
 * top-left corner, so rows beyond outHeight fall off the bottom. equals, hashCode and the disk
 * cache key depend only on the class, since it keeps no settings.
 */
package com.sap.content2go.glide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Scales an image to the target width and keeps its top: only what lies below the target height is
 * cut off, and a shorter image stays shorter. Cards have their title at the top.
 */
public class TopCrop extends BitmapTransformation {

    private static final String ID = "com.sap.content2go.glide.TopCrop";
    private static final byte[] ID_BYTES = ID.getBytes(StandardCharsets.UTF_8);

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        final int width = toTransform.getWidth();
        final int height = toTransform.getHeight();
        // An image already at the target width and no taller than the target is returned as is,
        // and no pooled bitmap is taken.
        if (width == outWidth && height <= outHeight) {
            return toTransform;
        }
        final float scale = (float) outWidth / width;
        // Example: 1000x2000 into 500x600 scales by 0.5 to 1000 rows, which are cut to 600;
        // 1000x400 becomes 500x200. The floor of 1 keeps a tiny image from producing a zero-height
        // bitmap.
        final int resultHeight = Math.max(1, Math.min(outHeight, Math.round(height * scale)));

        final Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);

        // getConfig can return null, and ARGB_8888 is used in that case.
        final Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
        final Bitmap result = pool.get(outWidth, resultHeight, config);
        result.setHasAlpha(toTransform.hasAlpha());
        final Canvas canvas = new Canvas(result);
        canvas.drawBitmap(toTransform, matrix, new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG));
        // Detaches the canvas from the result before the bitmap is handed to Glide.
        canvas.setBitmap(null);
        return result;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TopCrop;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }
}
