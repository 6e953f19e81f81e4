package com.sap.cloud.mobile.fiori.object;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Scrolls the rows of a {@link DataTableView} sideways. It holds the table's list, which the
 * table sizes itself to the width of its rows; this view keeps that width and scrolls over it.
 */
class DataTableHorizontalScrollView extends HorizontalScrollView {

    DataTableHorizontalScrollView(@NonNull Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
    }

    /**
     * Makes the list the one child of this view.
     */
    void setRecyclerView(@NonNull RecyclerView recyclerView) {
        removeAllViews();
        addView(recyclerView);
    }

    /**
     * The table places the list itself, as wide as its rows, and lays this view out without
     * measuring it: the list keeps the bounds the table gave it, and the scroll range follows.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        if (child != null) {
            child.measure(MeasureSpec.makeMeasureSpec(child.getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
        }
        super.onLayout(changed, l, t, r, b);
    }
}
