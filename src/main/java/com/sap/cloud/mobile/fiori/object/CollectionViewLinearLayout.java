package com.sap.cloud.mobile.fiori.object;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.sap.cloud.mobile.fiori.R;
import com.sap.cloud.mobile.fiori.common.CustomFadingEdgeRecyclerView;

/**
 * Layout manager for linear layout CollectionView.
 */
class CollectionViewLinearLayout extends LinearLayoutManager {

    float mItemMargin;
    protected double mItemMinWidth;

    private double mChildWidth;
    private int mDefaultWidth;

    /**
     * {@link #mRecyclerView} is used to apply the fading edge color for the partial child.
     */
    private RecyclerView mRecyclerView;

    /**
     *  color for the edge transition between color to full transparent for partial child
     */
    private int mPartialChildGradient;

    /**
     * Create a new linear layout manager that uses the given context to calculate the sizing of
     * its items.
     *
     * @param context the context for the layout manager to use when resolving resources.
     */

    CollectionViewLinearLayout(Context context) {
        super(context);
        // Fallback width for when the manager has no width yet: full screen width minus the
        // recycler's start/end margin.
        mDefaultWidth = Resources.getSystem().getDisplayMetrics().widthPixels
                                       - (int)(context.getResources().getDimension(R.dimen.collection_view_recycler_margin_start_end));

        // Read the width dimension for image cell.
        final Resources resources = context.getResources();
        // Truncated to whole pixels before being stored in the float field.
        mItemMargin = (int)resources.getDimension(R.dimen.collection_view_item_width_margin);
        mItemMinWidth = resources.getDimension(R.dimen.collection_view_item_width_min);

        //default color for partial child
        mPartialChildGradient = MaterialColors.getColor(context, R.attr.sap_fiori_color_s0,
                context.getResources().getColor(R.color.sap_ui_list_background, null));

        // mRecyclerView is still null here, so this call only stores the colour.
        setPartialChildGradient(mPartialChildGradient);
        setOrientation(RecyclerView.HORIZONTAL);
    }

    /**
     * Calculates and returns the width for each cell
     *
     * @param width intended to be the available width of the CollectionView.
     * @param height the available height for that CollectionView. No longer in use.
     * @param matchHeight No longer in use.
     * @return width of each child
     */
    @Deprecated
    protected double calculateChildWidth(int width, @Nullable Double height, boolean matchHeight) {
        return calculateChildWidth(width);
    }

    /**
     * Calculates and returns the width for each cell
     *
     * @param width Intended to be the available width of the CollectionView.
     * @return width of each child
     */
    protected double calculateChildWidth(int width) {
        //number of columns, including half of a partially visible child
        double n1 = mItemMinWidth + mItemMargin;
        double n2 = (double) width;
        // n is the number of whole items that fit plus one half, so a partial item shows at the
        // edge. For example, width 1000, minimum 300 and margin 20 give floor(1000/320)+0.5 = 3.5,
        // and round(950/3.5) = 271.
        double n = Math.floor(n2 / n1) + 0.5;

        //the spec is EACH item width, use Math.round() to round the result number.
        return Math.round((n2 - mItemMargin * (n - 1.0)) / n);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        int width =  getWidth();
        // getWidth() is 0 before the first layout, which would give a meaningless width, so the
        // default width is used instead.
        final double childWidth = calculateChildWidth(width == 0 ? mDefaultWidth: width);
        // Cached so getChildWidth returns the width of the most recent layout params.
        mChildWidth = childWidth;

        return new RecyclerView.LayoutParams((int)childWidth, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Sets the color for the partial child's gradient
     *
     * @param color
     *    color value
     */
     void setPartialChildGradient(@ColorInt int color) {
        // The colour is applied at once only while attached to a CustomFadingEdgeRecyclerView;
        // otherwise it is just stored.
        if (mRecyclerView instanceof CustomFadingEdgeRecyclerView) {
               ((CustomFadingEdgeRecyclerView) mRecyclerView).setFadingEdgeColor(color);
        }
        mPartialChildGradient = color;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        mRecyclerView = recyclerView;
        setPartialChildGradient(mPartialChildGradient);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // The reference is dropped on detach, so the view is held only while attached.
        mRecyclerView = null;
    }

    double getChildWidth() {
        return mChildWidth;
    }
}
