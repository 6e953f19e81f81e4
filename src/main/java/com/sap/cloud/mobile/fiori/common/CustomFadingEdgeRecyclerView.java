package com.sap.cloud.mobile.fiori.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView whose horizontal fading edges fade into a given colour, so that an item cut by
 * an edge fades out over the list's background.
 */
public class CustomFadingEdgeRecyclerView extends RecyclerView {

    @ColorInt
    private int mFadingEdgeColor;

    public CustomFadingEdgeRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public CustomFadingEdgeRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setHorizontalFadingEdgeEnabled(true);
    }

    /**
     * Sets the colour the edges fade into.
     */
    public void setFadingEdgeColor(@ColorInt int color) {
        mFadingEdgeColor = color;
        invalidate();
    }

    /**
     * The framework draws the fading edges as a gradient of this colour when it is not 0.
     */
    @Override
    public int getSolidColor() {
        return mFadingEdgeColor;
    }
}
