/*
 * Measures and lays out a timeline preview cell as a vertical stack of up to four children: a
 * month label, a timestamp, a horizontal chronology bar and a headline. initialize reads the
 * styled headline appearance and fixed preview dimensions once. Each onMeasure pass rebuilds all
 * three text layouts through the configure methods, using the width last given to setCellWidth,
 * and then adds up the child heights. onLayout stacks the children top to bottom in that same
 * order and right-aligns the text in right-to-left layouts. Timestamp and headline colors follow
 * the cell's time state.
 */
package com.sap.cloud.mobile.fiori.timeline.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.google.android.material.color.MaterialColors;
import com.sap.cloud.mobile.fiori.R;

/**
 * Prototype view for preview cell used by Timeline. The preview cell handles
 * rendering of vertical/horizontal lines, milestone headline, and timestamp.
 */
public class TimelinePreviewCellView extends TimelineCellView {
    // default padding values for bar layout
    protected float mBarPaddingTop;
    protected float mBarPaddingBottom;

    // the width of headline layout
    protected float mHeadlineWidth;

    // the width of this cell
    protected int mCellWidth;

    /**
     * Resource id from the style's preview headline text appearance attribute, or 0 when the
     * attribute is absent; it is applied to the headline as soon as it is read.
     */
    private int mCachedHeadlineTextAppearance;

    public TimelinePreviewCellView(Context context) {
        this(context, null);
    }

    public TimelinePreviewCellView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.timelineCellViewStyle);
    }

    public TimelinePreviewCellView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, R.style.TimelineCellView);
    }

    /**
     * Each shorter constructor ends up here with the timeline cell style attribute and default
     * style. initialize runs after the superclass constructor, so the values it assigns are the
     * last ones written during construction.
     */
    public TimelinePreviewCellView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initialize(attrs, defStyle, defStyleRes);
    }

    protected void initialize(AttributeSet attrs, int defStyle, int defStyleRes) {
        // The TypedArray is read only for the headline appearance and is recycled once the
        // remaining setup is done.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TimelineCellView, defStyle, defStyleRes);
        mCachedHeadlineTextAppearance = a.getResourceId(R.styleable.TimelineCellView_timelinePreviewHeadlineTextAppearance, 0);
        setHeadlineTextAppearance(mCachedHeadlineTextAppearance);
        mBarPaddingTop = getResources().getDimension(R.dimen.timeline_bar_padding_top);
        mBarPaddingBottom = getResources().getDimension(R.dimen.timeline_bar_padding_bottom);
        // These inherited size fields are overwritten with preview-specific dimensions, which
        // bound the static layouts built later.
        mTimestampWidth = getResources().getDimension(R.dimen.timeline_preview_timestamp_width);
        mHeadlineWidth = getResources().getDimension(R.dimen.timeline_preview_headline_width);
        mHeadlineHeight = getResources().getDimension(R.dimen.timeline_preview_headline_height);
        // The cell type is set again after the superclass recycle, so a reused view still reports
        // the preview type.
        setCellType(TimelineCellType.PREVIEW);
        a.recycle();
        // Marks the whole cell focusable and important for accessibility, so it can take
        // accessibility focus as one unit.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setFocusable(true);
    }

    @Override
    public void recycle() {
        super.recycle();
        setCellType(TimelineCellType.PREVIEW);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every text layout uses this width. If setCellWidth was never called it is 0, and the
        // text children are measured with AT_MOST 0.
        mTitleWidth = mCellWidth;
        configureMonthLayout();
        configureTimestampLayout();
        configureHeadlineLayout();

        // measure child views
        int childWidthMode = MeasureSpec.AT_MOST;
        int childWidthSize = mTitleWidth;
        // An unspecified height lets each text view report its natural height, capped only in
        // width by the title width.
        int childHeightMode = MeasureSpec.UNSPECIFIED;
        int childHeightSize = 0;
        int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidthSize, childWidthMode);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(childHeightSize, childHeightMode);
        int measuredHeight = 0;
        // Month and timestamp heights are counted whenever timestamps are shown, even for the
        // duplicate timestamp type, so their space is still reserved.
        if (mShouldDisplayTimestamp) {
            mMonthTextView.measure(childWidthSpec, childHeightSpec);
            measuredHeight += mMonthTextView.getMeasuredHeight();

            mTimestampTextView.measure(childWidthSpec, childHeightSpec);
            measuredHeight += mTimestampTextView.getMeasuredHeight();
        }
        if (shouldLayout(mChronologyBar)) {
            mChronologyBar.setLineOrientation(TimelineLineView.LineOrientation.HORIZONTAL);
            // The bar is measured against this cell's own specs rather than the title width, and
            // its paddings are truncated to whole pixels before being added.
            measureChildConstrained(mChronologyBar, widthMeasureSpec, 0, ViewGroup.LayoutParams.WRAP_CONTENT, heightMeasureSpec, 0, ViewGroup.LayoutParams.WRAP_CONTENT);
            measuredHeight += (int) mBarPaddingTop;
            measuredHeight += mChronologyBar.getMeasuredHeight();
            measuredHeight += (int) mBarPaddingBottom;
        }
        if (shouldLayout(mHeadlineTextView)) {
            mHeadlineTextView.measure(childWidthSpec, childHeightSpec);
            measuredHeight += mHeadlineTextView.getMeasuredHeight();
        }
        // Sets a floor on the height. For example, children totalling 40 px with a 72 px preview
        // cell dimension give a height of 72.
        measuredHeight = Math.max(measuredHeight, (int) getResources().getDimension(R.dimen.timeline_preview_cell_height));

        // get view measurement depending on spec
        int minDesiredWidth = Math.max(MeasureSpec.getSize(widthMeasureSpec), getSuggestedMinimumWidth());
        int minDesiredHeight = Math.max(measuredHeight, getSuggestedMinimumHeight());
        int measuredWidth = resolveSizeAndState(minDesiredWidth, widthMeasureSpec, MeasureSpec.EXACTLY);
        int measuredNewHeight = resolveSizeAndState(minDesiredHeight, heightMeasureSpec, MeasureSpec.EXACTLY);

        setMeasuredDimension(measuredWidth, measuredNewHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // In right-to-left layouts each text child is placed at width minus its measured width, so
        // it sits against the right edge.
        boolean isRtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int width = getWidth();
        int height = 0;

        if (mShouldDisplayTimestamp) {
            // perform layout for month (name of month), if applicable
            int monthBoxHeight = mMonthTextView.getMeasuredHeight();
            // For the duplicate timestamp type the month and timestamp views are not positioned,
            // but height still advances past them below, which leaves a blank band. For example,
            // month 20 px plus timestamp 30 px puts the bar top at 50 plus the top padding.
            if (getTimestampType() != TimelineCellTimestampType.DUPLICATE) {
                if (isRtl) {
                    mMonthTextView.layout(
                            width - mMonthTextView.getMeasuredWidth(),
                            0,
                            width,
                            monthBoxHeight);
                } else {
                    mMonthTextView.layout(
                            0,
                            0,
                            mMonthTextView.getMeasuredWidth(),
                            monthBoxHeight);
                }
            }

            // perform layout for timestamp
            int timestampBoxHeight = mTimestampTextView.getMeasuredHeight();
            height = monthBoxHeight + timestampBoxHeight;

            if (getTimestampType() != TimelineCellTimestampType.DUPLICATE) {
                if (isRtl) {
                    mTimestampTextView.layout(
                        width - mTimestampTextView.getMeasuredWidth(),
                        monthBoxHeight,
                        width,
                        height);
                } else {
                    mTimestampTextView.layout(
                            0,
                            monthBoxHeight,
                            mTimestampTextView.getMeasuredWidth(),
                            height);
                }
            }
        }

        // perform layout for chronology bar
        if (shouldLayout(mChronologyBar)) {
            // add padding
            height += (int) mBarPaddingTop;
            int top = height;
            height += mChronologyBar.getMeasuredHeight();

            // The bar always spans the full cell width, whatever the layout direction.
            mChronologyBar.layout(0, top, width, height);

            // add padding
            height += (int) mBarPaddingBottom;
        }

        // perform layout for headline
        if (shouldLayout(mHeadlineTextView)) {
            // The headline's bottom is the running height, and its top is found by subtracting its
            // measured height, so it sits just below the bar's bottom padding.
            height += mHeadlineTextView.getMeasuredHeight();
            if (isRtl) {
                mHeadlineTextView.layout(
                        width - mHeadlineTextView.getMeasuredWidth(),
                        height - mHeadlineTextView.getMeasuredHeight(),
                        width,
                        height);
            } else {
                mHeadlineTextView.layout(
                        0,
                        height - mHeadlineTextView.getMeasuredHeight(),
                        mHeadlineTextView.getMeasuredWidth(),
                        height);
            }
        }
    }

    @Override
    protected void configureHeadlineLayout() {
        // Past cells use a fixed past color. Every other state uses the theme's t1 color, falling
        // back to the base text color.
        if (mTimeState == TimelineTimeState.PAST) {
            getHeadlinePaint().setColor(ContextCompat.getColor(getContext(), R.color.timeline_past_headline_color));
        } else {
            getHeadlinePaint().setColor(MaterialColors.getColor(getContext(), R.attr.sap_fiori_color_t1,
                ContextCompat.getColor(getContext(), R.color.sap_ui_base_text)));
        }
        // placeholder text when there is no headline
        String headline = TextUtils.isEmpty(mHeadline) ? "__" : mHeadline;
        // The headline may wrap to two lines within the title width and is bounded by
        // mHeadlineHeight.
        mHeadlineLayout = obtainStaticLayout(headline, getHeadlinePaint(), getTitleWidth(), 2, mHeadlineHeight);

        // modify the headline text view
        mHeadlineTextView = setTextView(mHeadlineTextView, mHeadlineLayout);
        mHeadlineTextView.setPadding(0, 0, 0, 0);
        mHeadlineTextView.setGravity(Gravity.CENTER_VERTICAL);
    }

    @Override
    protected void configureTimestampLayout() {
        setTextAlignment(TEXT_ALIGNMENT_TEXT_START);
        // Both today states share the t5 theme color, which falls back to the background color.
        // Past cells use their own fixed color, and all other states use t1.
        if ((mTimeState == TimelineTimeState.TODAY_EVENT) || (mTimeState == TimelineTimeState.TODAY_NO_EVENT)) {
            mTimestampPaint.setColor(MaterialColors.getColor(getContext(), R.attr.sap_fiori_color_t5,
                ContextCompat.getColor(getContext(), R.color.sap_ui_background_color)));
        } else if (mTimeState == TimelineTimeState.PAST) {
            mTimestampPaint.setColor(ContextCompat.getColor(getContext(), R.color.timeline_past_timestamp_color));
        } else {
            mTimestampPaint.setColor(MaterialColors.getColor(getContext(), R.attr.sap_fiori_color_t1,
                ContextCompat.getColor(getContext(), R.color.sap_ui_base_text)));
        }
        // The timestamp is limited to one line within the title width.
        mTimestampLayout = obtainStaticLayout(mTimestamp, mTimestampPaint, mTitleWidth, 1, mTimestampHeight);

        // modify the timestamp text view
        mTimestampTextView = setTextView(mTimestampTextView, mTimestampLayout);
        mTimestampTextView.setPadding(0, 0, 0, 0);
        mTimestampTextView.setGravity(Gravity.CENTER_VERTICAL);
    }

    @Override
    protected void configureMonthLayout() {
        setTextAlignment(TEXT_ALIGNMENT_TEXT_START);
        // The month is a single line, centered horizontally over a background from the s0 theme
        // color, which falls back to the background color.
        mMonthLayout = obtainStaticLayout(mMonth, mMonthPaint, mTitleWidth, 1, mMonthHeight);
        // modify the month text view
        mMonthTextView = setTextView(mMonthTextView, mMonthLayout);
        mMonthTextView.setPadding(0, 0, 0, 0);
        mMonthTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        mMonthTextView.setBackgroundColor(MaterialColors.getColor(this, R.attr.sap_fiori_color_s0,
                getResources().getColor(R.color.sap_ui_background_color, null)));
    }

    /**
     * Sets the dimens of this cell to be used for various calculations.
     *
     * @param cellWidth the width of cell
     */
    public void setCellWidth(int cellWidth) {
        // Only stores the width. It takes effect at the next onMeasure, because this method does
        // not request a layout itself.
        this.mCellWidth = cellWidth;
    }
}
