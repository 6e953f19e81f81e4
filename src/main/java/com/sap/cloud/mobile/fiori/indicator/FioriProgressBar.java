/*
 * Tints both the indeterminate and the determinate progress drawables with one colour. The colour
 * comes from a theme attribute, or from a colour resource when the theme does not set that
 * attribute.
 */
package com.sap.cloud.mobile.fiori.indicator;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.color.MaterialColors;
import com.sap.cloud.mobile.fiori.R;

/**
 * Progress indicator in the fiori accent colour.
 */
public class FioriProgressBar extends ProgressBar {

    public FioriProgressBar(@NonNull Context context) {
        this(context, null);
    }

    public FioriProgressBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        // The platform progress bar style is the default, so layout inflation through this
        // constructor gets the standard look.
        this(context, attrs, android.R.attr.progressBarStyle);
    }

    public FioriProgressBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // MaterialColors returns the fallback colour when the theme attribute does not resolve.
        int color = MaterialColors.getColor(context, R.attr.sap_fiori_color_t4,
                context.getResources().getColor(R.color.sap_ui_button_text_color, context.getTheme()));
        setIndeterminateTintList(ColorStateList.valueOf(color));
        setProgressTintList(ColorStateList.valueOf(color));
    }
}
