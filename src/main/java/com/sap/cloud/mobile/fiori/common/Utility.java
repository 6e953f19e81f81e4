package com.sap.cloud.mobile.fiori.common;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.elevation.ElevationOverlayProvider;
import com.sap.cloud.mobile.fiori.R;

import java.util.Locale;

/**
 * Static helpers shared by the Fiori controls: screen size, direction and night mode, unit
 * conversion, text metrics and the activity behind a context.
 */
public final class Utility {

    /** Smallest screen width, in dp, from which a device counts as a tablet. */
    private static final int TABLET_MIN_WIDTH_DP = 600;

    private Utility() {
    }

    /**
     * @return whether the context's configuration is in night mode
     */
    public static boolean isNightMode(@NonNull Context context) {
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Returns the theme's surface colour with the elevation overlay for the given elevation
     * composited on it, i.e. the colour a surface at that elevation shows in a dark theme.
     *
     * @param elevation elevation in pixels
     */
    @ColorInt
    public static int getTrueSurfaceColor(@NonNull Context context, float elevation) {
        int surface = MaterialColors.getColor(context, R.attr.colorSurface,
                context.getResources().getColor(R.color.colorSurface, context.getTheme()));
        return new ElevationOverlayProvider(context).compositeOverlay(surface, elevation);
    }

    /**
     * @return whether the device's smallest screen width is that of a tablet
     */
    public static boolean isTablet(@NonNull Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }

    /**
     * @return whether the default locale is written right to left
     */
    public static boolean isRTL() {
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault())
                == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxToDp(int px) {
        return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Returns the extra spacing to add to each line of a text drawn with the paint so that its
     * lines are lineHeight pixels apart.
     */
    public static float getSpacingAdd(@NonNull TextPaint paint, int lineHeight) {
        return lineHeight - paint.getFontMetrics(null);
    }

    /**
     * Reads a float that a string resource holds, e.g. a letter spacing.
     */
    public static float getFloat(@NonNull Resources resources, @StringRes int id) {
        TypedValue value = new TypedValue();
        resources.getValue(id, value, true);
        if (value.type == TypedValue.TYPE_FLOAT) {
            return value.getFloat();
        }
        return Float.parseFloat(value.coerceToString().toString());
    }

    /**
     * @return the activity the context belongs to, or null if it belongs to none
     */
    @Nullable
    public static Activity findActivity(@Nullable Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Hides the soft keyboard from the activity's focused view.
     */
    public static void hideKeyboard(@NonNull Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
