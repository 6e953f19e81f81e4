/*
 * Keeps a Date value and shows it as text in a TextView placed between the base layout's label and
 * status line. Tapping the text, while the cell is editable, opens a DateTimePicker in the cell's
 * mode starting at the current value, and the picked date comes back through setValue, which
 * reformats the text and notifies the change listener. showValue picks the format each time it
 * runs, either the set formatter or the mode's default, so it is called again after the mode, the
 * formatter or the value changes. The key is the base layout's label.
 */
package com.sap.cloud.mobile.fiori.formcell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import com.sap.cloud.mobile.fiori.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * Form cell with a key and a date, a time, or both. Tapping the value opens a
 * {@link DateTimePicker} in the cell's mode; the picked date becomes the value. The value starts
 * at the time the cell is made.
 */
public class DateTimePickerFormCell extends FormCellMetadataLayout
        implements FormCell<Date>, InlineValidation, SupportsKey {

    private final TextView mValueView;
    private CellValueChangeListener<Date> mCellValueChangeListener;
    private DateTimePicker.DateTimePickerMode mMode = DateTimePicker.DateTimePickerMode.DATE_TIME_PICKER;
    /**
     * Null means showValue chooses a default format from mMode.
     */
    private DateFormat mFormatter;
    /**
     * setValue may later store null, which shows as empty text.
     */
    private Date mValue = new Date();
    private boolean mIsEditable = true;

    public DateTimePickerFormCell(@NonNull Context context) {
        this(context, null);
    }

    public DateTimePickerFormCell(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mValueView = new TextView(context);
        mValueView.setTextAppearance(R.style.FioriTextStyle_Body1);
        int padding = (int) getResources().getDimension(R.dimen.simple_property_form_cell_margin);
        mValueView.setPadding(0, padding, 0, padding);
        // The mIsEditable check blocks the picker even if the view still gets clicks. With a null
        // value the picker starts at now. Passing this::setValue as the picker's listener sends a
        // picked date through the same path as a value set in code, so the change listener hears
        // of it.
        mValueView.setOnClickListener(view -> {
            if (mIsEditable) {
                new DateTimePicker(getContext(), mMode).show(mValue != null ? mValue : new Date(), this::setValue);
            }
        });
        // ViewGroup.addView(child, params) adds at index -1, which the base override turns into
        // the status line's index, so the value sits above the status line.
        addView(mValueView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Must run after mValueView exists, because the override sets its layout params.
        adjustMargins();
        showValue();
    }

    @Override
    protected void adjustMargins() {
        super.adjustMargins();
        // Both the relative and the absolute margins are set, so the value lines up with the label
        // in both layout directions.
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginStart(mHorizontalMargin);
        params.setMarginEnd(mHorizontalMargin);
        params.leftMargin = mHorizontalMargin;
        params.rightMargin = mHorizontalMargin;
        mValueView.setLayoutParams(params);
    }

    /**
     * Sets what the picker asks for; it also picks the default format of the value.
     */
    public void setDateTimePickerMode(@NonNull DateTimePicker.DateTimePickerMode mode) {
        mMode = mode;
        showValue();
    }

    /**
     * Sets the format that shows the value; null brings back the mode's default format.
     */
    public void setDateTimeFormatter(@Nullable DateFormat formatter) {
        mFormatter = formatter;
        showValue();
    }

    private void showValue() {
        DateFormat format = mFormatter;
        if (format == null) {
            // Example: TIME_PICKER with no formatter uses a SHORT time format, so only hours and
            // minutes show. DATE_TIME_PICKER falls to the default branch.
            switch (mMode) {
                case DATE_PICKER:
                    format = DateFormat.getDateInstance(DateFormat.MEDIUM);
                    break;
                case TIME_PICKER:
                    format = DateFormat.getTimeInstance(DateFormat.SHORT);
                    break;
                default:
                    format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                    break;
            }
        }
        // A null value clears the text instead of being formatted.
        mValueView.setText(mValue == null ? null : format.format(mValue));
    }

    @Override
    public Date getValue() {
        return mValue;
    }

    /**
     * Sets and shows the value; the listener hears of it.
     */
    @Override
    public void setValue(@Nullable Date value) {
        mValue = value;
        showValue();
        // The listener is called even when the new value equals the old one. beforeCellChanged is
        // not called.
        if (mCellValueChangeListener != null) {
            mCellValueChangeListener.cellChanged(value);
        }
    }

    @Override
    public CellValueChangeListener<Date> getCellValueChangeListener() {
        return mCellValueChangeListener;
    }

    @Override
    public void setCellValueChangeListener(@Nullable CellValueChangeListener<Date> listener) {
        mCellValueChangeListener = listener;
    }

    @Override
    public int getCellType() {
        return WidgetType.DATE_TIME_PICKER.ordinal();
    }

    @Override
    public boolean isEditable() {
        return mIsEditable;
    }

    @Override
    public void setEditable(boolean editable) {
        mIsEditable = editable;
        // Only the look and state of the value view change here; the click handler checks
        // mIsEditable on its own.
        mValueView.setEnabled(editable);
    }

    @Override
    public CharSequence getKey() {
        return mLabelTextView.getText();
    }

    @Override
    public void setKey(@Nullable CharSequence key) {
        setLabel(key);
    }

    @Override
    public void setKeyTextAppearance(@StyleRes int resId) {
        setLabelTextAppearance(resId);
    }
}
