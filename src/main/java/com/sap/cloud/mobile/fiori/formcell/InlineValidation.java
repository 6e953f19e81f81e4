package com.sap.cloud.mobile.fiori.formcell;

import android.widget.TextView;

import androidx.annotation.StyleRes;

/**
 * A form cell that shows a validation error under its value.
 */
public interface InlineValidation {

    CharSequence getError();

    void setError(CharSequence error);

    boolean isErrorEnabled();

    void setErrorEnabled(boolean errorEnabled);

    void setErrorTextAppearance(@StyleRes int resId);

    /**
     * @return the view that shows the error, or null when it shows none
     */
    TextView getErrorView();
}
