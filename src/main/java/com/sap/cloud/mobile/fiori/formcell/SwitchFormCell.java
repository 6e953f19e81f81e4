/*
 * Holds a Boolean value that is the switch's checked state itself, with no separate field. The
 * constructor takes the base layout's label out of the vertical layout and puts it, together with
 * the switch, into a horizontal row at the top. Checked changes from the user or from setValue
 * reach the change listener. Editable and enabled combine, so the switch is enabled only while
 * both are true.
 */
package com.sap.cloud.mobile.fiori.formcell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Form cell with a key and an on/off switch; its value is whether the switch is on.
 */
public class SwitchFormCell extends FormCellMetadataLayout
        implements FormCell<Boolean>, InlineValidation, SupportsKey, SupportsHelperText {

    private final SwitchMaterial mSwitch;
    private CellValueChangeListener<Boolean> mCellValueChangeListener;
    private boolean mIsEditable = true;

    public SwitchFormCell(@NonNull Context context) {
        this(context, null);
    }

    public SwitchFormCell(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The key and the switch share one row: the key takes the free width.
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // A view can have only one parent, so the label must leave the cell before the row can
        // take it.
        removeView(mLabelTextView);
        // Zero width with weight 1 gives the label the free width and pushes the switch to the
        // end.
        row.addView(mLabelTextView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        mSwitch = new SwitchMaterial(context);
        row.addView(mSwitch, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutParams rowParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.setMarginStart(mHorizontalMargin);
        rowParams.setMarginEnd(mHorizontalMargin);
        // The explicit index 0 puts the row first. The base addView only moves negative indexes
        // before the status line.
        addView(row, 0, rowParams);
        // CompoundButton calls this only when the state actually changes, so setValue with the
        // current value notifies nobody.
        mSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            if (mCellValueChangeListener != null) {
                mCellValueChangeListener.cellChanged(isChecked);
            }
        });
        adjustMargins();
    }

    @Override
    protected void adjustMargins() {
        // The base gives the label the horizontal margins and top spacing. This code keeps the
        // vertical spacing and clears the horizontal margins afterwards.
        super.adjustMargins();
        // The row carries the horizontal margins of the key.
        LayoutParams label = (LayoutParams) mLabelTextView.getLayoutParams();
        // Both relative and absolute margins are cleared, because the base set both.
        label.setMarginStart(0);
        label.setMarginEnd(0);
        label.leftMargin = 0;
        label.rightMargin = 0;
        mLabelTextView.setLayoutParams(label);
    }

    /**
     * @return whether the switch is on
     */
    @Override
    public Boolean getValue() {
        return mSwitch.isChecked();
    }

    /**
     * Turns the switch on or off; null turns it off.
     */
    @Override
    public void setValue(@Nullable Boolean value) {
        // Example: null and false both turn the switch off.
        mSwitch.setChecked(value != null && value);
    }

    @Override
    public CellValueChangeListener<Boolean> getCellValueChangeListener() {
        return mCellValueChangeListener;
    }

    @Override
    public void setCellValueChangeListener(@Nullable CellValueChangeListener<Boolean> listener) {
        mCellValueChangeListener = listener;
    }

    @Override
    public int getCellType() {
        return WidgetType.SWITCH.ordinal();
    }

    @Override
    public boolean isEditable() {
        return mIsEditable;
    }

    @Override
    public void setEditable(boolean editable) {
        mIsEditable = editable;
        // Example: after setEnabled(false), setEditable(true) still leaves the switch disabled.
        mSwitch.setEnabled(editable && isEnabled());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mSwitch.setEnabled(enabled && mIsEditable);
    }

    @Override
    public CharSequence getKey() {
        return mLabelTextView.getText();
    }

    @Override
    public void setKey(@Nullable CharSequence key) {
        setLabel(key);
        // The switch shows no text of its own, so the key also serves as its accessibility
        // description.
        mSwitch.setContentDescription(key);
    }

    @Override
    public void setKeyTextAppearance(@StyleRes int resId) {
        setLabelTextAppearance(resId);
    }

}
