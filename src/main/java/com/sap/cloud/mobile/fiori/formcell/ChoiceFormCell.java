/*
 * Shows one chip per option in a ChipGroup that sits inside a horizontal scroll view when on a
 * single line, or directly in the cell when wrapping; setSingleLine moves the group between the
 * two. mValue holds the choice. check() sets every chip from one index while mUpdating is on, so
 * the chip callbacks that these calls trigger are ignored. Taps arrive in onCheckedChanged, which
 * chooses the tapped chip, clears the choice when deselecting is allowed, or checks the chip
 * again. Chips are enabled only while the cell is both editable and enabled.
 */
package com.sap.cloud.mobile.fiori.formcell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.sap.cloud.mobile.fiori.R;

/**
 * Form cell with a key and one chip per option, of which at most one is chosen. Its value is the
 * index of the chosen option, or -1 when none is chosen.
 */
public class ChoiceFormCell extends FormCellMetadataLayout
        implements FormCell<Integer>, InlineValidation, SupportsKey,
        CompoundButton.OnCheckedChangeListener {

    private final ChipGroup mChipGroup;
    private final HorizontalScrollView mScrollView;
    private CellValueChangeListener<Integer> mCellValueChangeListener;
    private String[] mValueOptions = new String[0];
    private int mValue = -1;
    private boolean mAllowDeselect;
    private boolean mIsEditable = true;
    /** Set while the cell itself checks or unchecks chips, so that those changes are not reported. */
    private boolean mUpdating;

    public ChoiceFormCell(@NonNull Context context) {
        this(context, null);
    }

    public ChoiceFormCell(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mScrollView = new HorizontalScrollView(context);
        mScrollView.setHorizontalScrollBarEnabled(false);
        mChipGroup = new ChipGroup(context);
        addView(mScrollView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The cell starts in single-line mode, which places the group inside the scroll view.
        setSingleLine(true);
        adjustMargins();
    }

    @Override
    protected void adjustMargins() {
        super.adjustMargins();
        // Margins go to whichever view is the cell's direct child: the group when wrapping,
        // otherwise the scroll view.
        ViewGroup content = mChipGroup.getParent() == this ? mChipGroup : mScrollView;
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginStart(mHorizontalMargin);
        params.setMarginEnd(mHorizontalMargin);
        params.leftMargin = mHorizontalMargin;
        params.rightMargin = mHorizontalMargin;
        content.setLayoutParams(params);
    }

    /**
     * Lays the chips out in one scrolling line, or wraps them over several lines.
     */
    public void setSingleLine(boolean singleLine) {
        // A view can have only one parent, so the group is detached before it is added elsewhere;
        // adding a view that still has a parent throws.
        ViewGroup parent = (ViewGroup) mChipGroup.getParent();
        if (parent != null) {
            parent.removeView(mChipGroup);
        }
        mChipGroup.setSingleLine(singleLine);
        if (singleLine) {
            mScrollView.setVisibility(VISIBLE);
            mScrollView.addView(mChipGroup, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            // The scroll view is hidden rather than removed, so it can take the group back later.
            mScrollView.setVisibility(GONE);
            addView(mChipGroup, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        adjustMargins();
    }

    /**
     * @param allowDeselect whether tapping the chosen option again clears the choice
     */
    public void setAllowDeselect(boolean allowDeselect) {
        mAllowDeselect = allowDeselect;
    }

    public String[] getValueOptions() {
        return mValueOptions.clone();
    }

    /**
     * Shows one chip per option. A choice that the new options still hold is kept, else cleared
     * without a report.
     */
    public void setValueOptions(@Nullable String[] options) {
        // The options are cloned, so later changes to the caller's array do not alter them;
        // getValueOptions also hands out a copy.
        mValueOptions = options == null ? new String[0] : options.clone();
        // Guards the setChecked calls below so they are not treated as taps.
        mUpdating = true;
        mChipGroup.removeAllViews();
        for (String option : mValueOptions) {
            Chip chip = (Chip) LayoutInflater.from(getContext())
                    .inflate(R.layout.chip_filterchip_outlined_layout, mChipGroup, false);
            // A fresh generated id keeps each chip distinct within the group.
            chip.setId(generateViewId());
            chip.setText(option);
            // Uses the same rule as enableChips, so newly added chips match the cell's current
            // state.
            chip.setEnabled(mIsEditable && isEnabled());
            chip.setOnCheckedChangeListener(this);
            mChipGroup.addView(chip);
        }
        // For example, a choice of 3 with a new list of 2 options becomes -1. The listener is not
        // told.
        if (mValue >= mValueOptions.length) {
            mValue = -1;
        }
        // A kept index is checked again by position, so it may now point to a different option
        // text.
        if (mValue >= 0) {
            ((Chip) mChipGroup.getChildAt(mValue)).setChecked(true);
        }
        mUpdating = false;
    }

    /**
     * @return the index of the chosen option, -1 when none is chosen
     */
    @Override
    public Integer getValue() {
        return mValue;
    }

    /**
     * Chooses the option at the index; null, -1 or an index outside the options clears the choice.
     * The listener hears of a change.
     */
    @Override
    public void setValue(@Nullable Integer value) {
        // For example, 5 with 3 options, or null, both become -1.
        int index = value == null || value < 0 || value >= mValueOptions.length ? -1 : value;
        // An unchanged value neither touches the chips nor notifies the listener.
        if (index != mValue) {
            check(index);
            notifyChanged();
        }
    }

    private void check(int index) {
        mUpdating = true;
        for (int i = 0; i < mChipGroup.getChildCount(); i++) {
            ((Chip) mChipGroup.getChildAt(i)).setChecked(i == index);
        }
        // The value is set only after the chips match it.
        mValue = index;
        mUpdating = false;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Ignores changes made by check() and setValueOptions.
        if (mUpdating) {
            return;
        }
        // Chips are added in option order, so a chip's child index equals its option index.
        int index = mChipGroup.indexOfChild(button);
        if (isChecked) {
            check(index);
            notifyChanged();
        } else if (index == mValue) {
            if (mAllowDeselect) {
                // The tapped chip stays unchecked; the other chips were already unchecked.
                mValue = -1;
                notifyChanged();
            } else {
                // Without deselection, the chip is checked again and the choice stays as it was,
                // with no report.
                check(index);
            }
        }
    }

    private void notifyChanged() {
        if (mCellValueChangeListener != null) {
            mCellValueChangeListener.cellChanged(mValue);
        }
    }

    @Override
    public CellValueChangeListener<Integer> getCellValueChangeListener() {
        return mCellValueChangeListener;
    }

    @Override
    public void setCellValueChangeListener(@Nullable CellValueChangeListener<Integer> listener) {
        mCellValueChangeListener = listener;
    }

    @Override
    public int getCellType() {
        // The cell type is the ordinal of CHOICE.
        return WidgetType.CHOICE.ordinal();
    }

    @Override
    public boolean isEditable() {
        return mIsEditable;
    }

    @Override
    public void setEditable(boolean editable) {
        mIsEditable = editable;
        // A cell that is editable but disabled still keeps its chips disabled.
        enableChips(editable && isEnabled());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        enableChips(enabled && mIsEditable);
    }

    private void enableChips(boolean enabled) {
        // The final field is still null if this runs during the superclass constructor, before
        // this constructor assigns it.
        if (mChipGroup != null) {
            for (int i = 0; i < mChipGroup.getChildCount(); i++) {
                mChipGroup.getChildAt(i).setEnabled(enabled);
            }
        }
    }

    @Override
    public CharSequence getKey() {
        // The key is the label's text; setKey writes it through setLabel.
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
