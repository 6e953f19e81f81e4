package com.sap.cloud.mobile.fiori.formcell;

import androidx.annotation.StyleRes;

/**
 * A form cell that shows a helper text under its value.
 */
public interface SupportsHelperText {

    CharSequence getHelperText();

    void setHelperText(CharSequence helperText);

    void setHelperTextAppearance(@StyleRes int resId);

    void setHelperEnabled(boolean helperEnabled);

    boolean isHelperEnabled();
}
