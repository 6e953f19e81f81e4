package com.sap.cloud.mobile.fiori.font;

import android.content.Context;
import android.graphics.Typeface;

import androidx.annotation.FontRes;
import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.sap.cloud.mobile.fiori.R;

/**
 * The typefaces of the fiori "72" font family, loaded from the library's font resources.
 */
public final class FioriFont {

    /**
     * The faces of the family.
     */
    public enum TypefaceName {
        F72_REGULAR(R.font.fiori72),
        F72_BLACK(R.font.fiori72_black);

        @FontRes
        private final int mFontRes;

        TypefaceName(@FontRes int fontRes) {
            mFontRes = fontRes;
        }
    }

    private FioriFont() {
    }

    /**
     * @return the typeface of the given face, or the default typeface if it can't be loaded
     */
    @NonNull
    public static Typeface getFioriTypeface(@NonNull Context context, @NonNull TypefaceName name) {
        Typeface typeface = ResourcesCompat.getFont(context, name.mFontRes);
        return typeface != null ? typeface : Typeface.DEFAULT;
    }
}
