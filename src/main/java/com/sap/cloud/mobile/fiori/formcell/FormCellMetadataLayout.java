package com.sap.cloud.mobile.fiori.formcell;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import com.sap.cloud.mobile.fiori.R;
import com.sap.cloud.mobile.fiori.common.Utility;

/**
 * Vertical base layout of a form cell: a label on top, the cell's own views, and a status line at
 * the bottom that shows the error when errors are enabled, else the helper text when that is
 * enabled. Views added by subclasses always go between the label and the status line.
 */
public class FormCellMetadataLayout extends LinearLayout {

    /** Start and end margin of the label, the content and the status line. */
    protected int mHorizontalMargin;
    protected boolean mIsTablet;
    protected TextView mLabelTextView;
    protected TextView mStatusView;
    @StyleRes
    protected int mErrorTextAppearance = R.style.TextAppearance_Fiori_Formcell_Error;
    @StyleRes
    protected int mHelperTextAppearance = R.style.TextAppearance_Fiori_Formcell_Helper;

    private CharSequence mError;
    private CharSequence mHelperText;
    private boolean mErrorEnabled;
    private boolean mHelperEnabled;

    public FormCellMetadataLayout(@NonNull Context context) {
        this(context, null);
    }

    public FormCellMetadataLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mIsTablet = Utility.isTablet(context);
        mHorizontalMargin = (int) getResources().getDimension(R.dimen.formcell_margin_std);

        mLabelTextView = new TextView(context);
        mLabelTextView.setTextAppearance(R.style.TextAppearance_Fiori_Subtitle2);
        addView(mLabelTextView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mStatusView = new TextView(context);
        mStatusView.setVisibility(GONE);
        addView(mStatusView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Keeps the status line last: a view added at the end goes before it.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (index < 0 && mStatusView != null && child != mStatusView && mStatusView.getParent() == this) {
            index = indexOfChild(mStatusView);
        }
        super.addView(child, index, params);
    }

    public void setLabel(@Nullable CharSequence label) {
        mLabelTextView.setText(label);
    }

    public void setLabelEnabled(boolean labelEnabled) {
        mLabelTextView.setVisibility(labelEnabled ? VISIBLE : GONE);
    }

    public void setLabelTextAppearance(@StyleRes int resId) {
        mLabelTextView.setTextAppearance(resId);
    }

    public CharSequence getError() {
        return mError;
    }

    public void setError(@Nullable CharSequence error) {
        mError = error;
        updateStatus();
    }

    public boolean isErrorEnabled() {
        return mErrorEnabled;
    }

    public void setErrorEnabled(boolean errorEnabled) {
        mErrorEnabled = errorEnabled;
        updateStatus();
    }

    public void setErrorTextAppearance(@StyleRes int resId) {
        mErrorTextAppearance = resId;
        updateStatus();
    }

    /**
     * @return the status line while it shows the error, else null
     */
    public TextView getErrorView() {
        return mErrorEnabled ? mStatusView : null;
    }

    public CharSequence getHelperText() {
        return mHelperText;
    }

    public void setHelperText(@Nullable CharSequence helperText) {
        mHelperText = helperText;
        updateStatus();
    }

    public boolean isHelperEnabled() {
        return mHelperEnabled;
    }

    public void setHelperEnabled(boolean helperEnabled) {
        mHelperEnabled = helperEnabled;
        updateStatus();
    }

    public void setHelperTextAppearance(@StyleRes int resId) {
        mHelperTextAppearance = resId;
        updateStatus();
    }

    /**
     * Shows the error while errors are enabled, else the helper text while it is enabled, else
     * hides the status line.
     */
    private void updateStatus() {
        if (mErrorEnabled) {
            mStatusView.setTextAppearance(mErrorTextAppearance);
            mStatusView.setText(mError);
            mStatusView.setVisibility(VISIBLE);
        } else if (mHelperEnabled) {
            mStatusView.setTextAppearance(mHelperTextAppearance);
            mStatusView.setText(mHelperText);
            mStatusView.setVisibility(VISIBLE);
        } else {
            mStatusView.setText(null);
            mStatusView.setVisibility(GONE);
        }
        mStatusView.setContentDescription(TextUtils.isEmpty(mStatusView.getText()) ? null : mStatusView.getText());
    }

    /**
     * @return the view's visibility, GONE for no view
     */
    protected int findVisibility(@Nullable View view) {
        return view == null ? GONE : view.getVisibility();
    }

    /**
     * @return whether the view takes part in the layout
     */
    protected boolean shouldLayout(@Nullable View view) {
        return view != null && view.getVisibility() != GONE;
    }

    /**
     * Gives the label and the status line the cell's horizontal margins and vertical spacing.
     */
    protected void adjustMargins() {
        int vertical = (int) getResources().getDimension(R.dimen.simple_property_form_cell_margin);
        LayoutParams label = new LayoutParams((LayoutParams) mLabelTextView.getLayoutParams());
        label.setMargins(mHorizontalMargin, vertical, mHorizontalMargin, 0);
        label.setMarginStart(mHorizontalMargin);
        label.setMarginEnd(mHorizontalMargin);
        mLabelTextView.setLayoutParams(label);
        LayoutParams status = new LayoutParams(mStatusView.getLayoutParams());
        status.setMargins(mHorizontalMargin, 0, mHorizontalMargin, vertical);
        status.setMarginStart(mHorizontalMargin);
        status.setMarginEnd(mHorizontalMargin);
        mStatusView.setLayoutParams(status);
    }

    /**
     * @return whether the array holds the value
     */
    public static boolean arrayContains(@Nullable int[] array, int value) {
        if (array != null) {
            for (int item : array) {
                if (item == value) {
                    return true;
                }
            }
        }
        return false;
    }
}
