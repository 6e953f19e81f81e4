/*
 * Static helper that gives card sizes from the screen's display metrics, which init must store
 * first. Until then every size is 0.
 */
package com.sap.content2go.layout;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

public class ViewCalculator {
    private static DisplayMetrics sDisplayMetrics;

    private ViewCalculator() {
        throw new AssertionError("ViewCalculator should be used statically, not instantiated");
    }

    public static void init(@NonNull final Resources resources) {
        sDisplayMetrics = resources.getDisplayMetrics();
    }

    public static int getCardFrontHeight() {
        // Takes 80% of the screen height, rounded down: a height of 1920 pixels gives 1536.
        return (int) Math.floor(getScreenHeight() * 0.8);
    }

    public static int getCardWidth() {
        // Cards span the full screen width.
        return getScreenWidth();
    }

    private static int getScreenWidth() {
        return sDisplayMetrics == null ? 0 : sDisplayMetrics.widthPixels;
    }

    private static int getScreenHeight() {
        return sDisplayMetrics == null ? 0 : sDisplayMetrics.heightPixels;
    }
}
