package com.sap.cloud.mobile.fiori.toolbar;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Draws a toolbar item's picture in its own colours: the tint that the toolbar gives its icons
 * does not apply. The picture is the one in {@link #mProfilePic} when the drawable is made.
 */
public class FioriToolbarDrawable extends android.graphics.drawable.Drawable {

    /** The picture that the next drawable made shows. */
    public static Bitmap mProfilePic;

    private final Bitmap mBitmap;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final int mSize;

    public FioriToolbarDrawable(@NonNull Resources resources) {
        mBitmap = mProfilePic;
        mSize = mBitmap == null ? 0 : Math.max(mBitmap.getScaledWidth(resources.getDisplayMetrics()),
                mBitmap.getScaledHeight(resources.getDisplayMetrics()));
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, null, getBounds(), mPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    /**
     * Ignored: the picture keeps its colours.
     */
    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
