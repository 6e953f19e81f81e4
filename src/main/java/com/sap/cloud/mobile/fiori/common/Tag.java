/*
 * A text view whose background is a single GradientDrawable held as a field, so setTint can
 * recolour it in place. The corner radius of 4 dp and the padding of 6 dp by 2 dp are scaled by
 * the display density. For example, at density 2.0 the radius is 8 pixels and the padding is 12
 * pixels at the sides and 4 pixels at the top and bottom.
 */
package com.sap.cloud.mobile.fiori.common;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.sap.cloud.mobile.fiori.R;

/**
 * A short label on a rounded, tinted background, e.g. the tags of an object cell.
 */
public class Tag extends AppCompatTextView {

    private final GradientDrawable mBackground = new GradientDrawable();

    public Tag(@NonNull Context context) {
        this(context, null);
    }

    public Tag(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mBackground.setCornerRadius(4 * density);
        mBackground.setColor(getResources().getColor(R.color.sap_ui_list_border_color, context.getTheme()));
        setBackground(mBackground);
        int horizontal = Math.round(6 * density);
        int vertical = Math.round(2 * density);
        setPadding(horizontal, vertical, horizontal, vertical);
        setTextColor(getResources().getColor(R.color.tagTextColor, context.getTheme()));
    }

    /**
     * Sets the background colour.
     */
    public void setTint(@ColorInt int color) {
        // This recolours the drawable that is already the background, so the background itself is
        // not replaced.
        mBackground.setColor(color);
    }
}
