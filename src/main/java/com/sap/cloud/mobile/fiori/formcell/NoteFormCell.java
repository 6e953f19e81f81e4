package com.sap.cloud.mobile.fiori.formcell;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Simple property cell for a free-text note: its value wraps over several lines, and it shows no
 * clear-text icon.
 */
public class NoteFormCell extends SimplePropertyFormCell {

    /** Lines the note shows even while it is short. */
    private static final int MIN_LINES = 3;

    public NoteFormCell(Context context) {
        this(context, null);
    }

    public NoteFormCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(false);
        setMaxLines(Integer.MAX_VALUE);
        setMinLines(MIN_LINES);
    }

    @Override
    public int getCellType() {
        return WidgetType.NOTE.ordinal();
    }
}
