package com.sap.cloud.mobile.fiori.formcell;

import androidx.annotation.StyleRes;

/**
 * A form cell with a key, the label of its value.
 */
public interface SupportsKey {

    CharSequence getKey();

    void setKey(CharSequence key);

    void setKeyTextAppearance(@StyleRes int resId);
}
