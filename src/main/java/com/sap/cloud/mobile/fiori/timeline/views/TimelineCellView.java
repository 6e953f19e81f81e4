package com.sap.cloud.mobile.fiori.timeline.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.material.color.MaterialColors;
import com.sap.cloud.mobile.fiori.R;
import com.sap.cloud.mobile.fiori.common.StaticLayoutTextView;
import com.sap.cloud.mobile.fiori.indicator.FioriProgressBar;
import com.sap.cloud.mobile.fiori.object.AbstractEntityCell;
import com.sap.cloud.mobile.fiori.timeline.TimelineCellData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A custom {@link AbstractEntityCell} that is used as a view item in the timeline view. It is responsible for
 * displaying one cell on the timeline.
 */
public class TimelineCellView extends AbstractEntityCell {

    /**
     * Cell type. {@code DETAILED} (the default) and {@code PREVIEW}: the cell displays a card with the detail item.
     * {@code MARKER}: the cell displays the month. {@code LOADING}: the cell displays the loading animation.
     */
    public enum TimelineCellType {
        DETAILED,
        MARKER,
        PREVIEW,
        LOADING
    }

    /**
     * Timestamp type. The default is {@code DATE}: it formats the startDate with the date format. {@code TIME}: it
     * formats the startDate with the time format. {@code DAY_DATE}: it formats the startDate with the day date format,
     * for instance, Mon/1. {@code DUPLICATE}: the timestamp is not laid out. Types other than {@code DATE},
     * {@code TIME} and {@code DAY_DATE} format the startDate as day of the month.
     */
    public enum TimelineCellTimestampType {
        DATE,
        TIME,
        DAY_DATE,
        /**
         * DUPLICATE keeps the timestamp column's width but does not place the timestamp text.
         */
        DUPLICATE,
        /**
         * TODAY is formatted as day of the month, like DUPLICATE.
         */
        TODAY,
    }

    /***
     * Order type of the cell: {@code FIRST}, {@code MIDDLE}, {@code LAST} or {@code BEFORE_MONTH}, depending on the
     * position of the cell.
     */
    public enum TimelineOrderType {
        FIRST,
        MIDDLE,
        LAST,
        BEFORE_MONTH,
    }

    /**
     * State type of the cell: {@code START}, {@code PAST}, {@code PAST_UPCOMING}, {@code TODAY}, {@code DONE},
     * {@code UPCOMING}, {@code END}, {@code MONTH} or {@code NOT_SPECIFIED}.
     */
    public enum TimelineCellState {
        START,
        PAST,
        PAST_UPCOMING,
        TODAY,
        DONE,
        UPCOMING,
        END,
        MONTH,
        NOT_SPECIFIED,
    }

    /***
     * Time state of this cell in timeline: {@code PAST}, {@code TODAY_NO_EVENT}, {@code TODAY_EVENT} or
     * {@code FUTURE}, depending on the current date and startDate/endDate.
     */
    public enum TimelineTimeState {
        PAST,
        TODAY_NO_EVENT,
        TODAY_EVENT,
        FUTURE,
    }

    // Views for containing content within cell
    // Card view represents the content view in the center
    protected TimelineLineView mChronologyBar; // Draws the chronology bar within the cells
    protected CardView mCardView; // The content card view within each timeline cell
    private FioriProgressBar mLoadingBar;
    private float mElevation; // stored for child views

    /**
     * The cached values read from styled attributes are what recycle() restores the cell to.
     */
    private int mCachedDescriptionLines;

    protected CharSequence mAttribute;
    private TextPaint mAttributePaint;
    protected int mAttributeTextAppearance;
    protected StaticLayout mAttributeLayout;
    protected StaticLayoutTextView mAttributeTextView;
    private CharSequence mCachedAttribute;
    private int mCachedAttributeTextAppearance;
    private int mCachedAttributeLines;

    protected CharSequence mTimestamp;
    protected int mTimestampTextAppearance;
    protected TextPaint mTimestampPaint;
    protected StaticLayout mTimestampLayout;
    protected StaticLayoutTextView mTimestampTextView;
    private int mCachedTimestampTextAppearance;

    protected CharSequence mMonth;
    protected int mMonthTextAppearance;
    protected TextPaint mMonthPaint;
    protected StaticLayout mMonthLayout;
    protected StaticLayoutTextView mMonthTextView;
    private int mCachedMonthTextAppearance;

    protected Paint mTodayPaint; // Paint used to draw the "today" circle
    protected Paint mTodayLinePaint; // Paint used to draw the "today" line
    private int mCachedTodayColor;
    private int mCachedTodayLineColor;

    protected TimelineCellType mCellType;
    protected TimelineCellState mState;
    protected TimelineTimeState mTimeState;
    protected TimelineOrderType mOrderType;
    protected TimelineCellTimestampType mTimestampType;

    protected int mDescriptionLines = 2; // Number of lines for description
    protected int mAttributeLines = 1; // Number of lines for attribute
    protected boolean mShouldDisplayTimestamp = true; // Whether the timestamp is shown
    protected float mTimelineLineWidth; // Line width

    protected float mCardMargin; // Margin for the top and bottom of each card
    protected float mCardPadding; // Padding inside the card
    protected float mTimestampWidth; // Fixed width for the timestamp
    protected float mTimestampHeight; // Fixed height for the timestamp
    protected float mMonthHeight;
    protected float mMonthPadding;
    protected float mAttributeHeight; // Fixed height for the attribute
    protected float mFirstCellMarginTop; // Margin for the top of the first cell
    protected float mLastCellMarginBottom; // Margin for the bottom of the last cell
    protected float mPaddingStart; // Padding on the start side
    protected float mPaddingEnd; // Padding on the end side
    protected float mBarPaddingStart; // Padding for the chronology bar on the start side (timestamp side)
    protected float mBarPaddingEnd; // Padding for the chronology bar on the end side (card content side)

    protected Date mStartDate;
    protected Date mEndDate;

    protected DateFormat mDateFormatter;
    private String mCachedDateFormat;
    protected DateFormat mTimeFormatter;
    private String mCachedTimeFormat;
    protected DateFormat mDayDateFormatter;
    private String mCachedDayDateFormat;

    protected DateFormat mMonthFormatter;
    private String mCachedMonthFormat;

    /**
     * Used only when laying out the month of a MARKER cell in LTR.
     */
    protected boolean mIsHeaderRtl;
    protected int mParentWidth;

    // Whether detail image should have spacing preserved
    private boolean mCachedPreserveDetailImageSpacing;

    /**
     * Constructor for TimelineCellView
     *
     * @param context the current context
     */
    public TimelineCellView(Context context) {
        this(context, null);
    }

    /**
     * Constructor for TimelineCellView
     *
     * @param context  the current context
     * @param attrs    the current view's attribute set
     */
    public TimelineCellView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.timelineCellViewStyle);
    }

    /**
     * Constructor for TimelineCellView
     *
     * @param context  the current context
     * @param attrs    the current view's attribute set
     * @param defStyle the current view's style
     */
    public TimelineCellView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, R.style.TimelineCellView);
    }

    public TimelineCellView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Styled values are read into the cached fields first, because init() and recycle() apply
        // them from there.
        initializeStyledAttributes(attrs, defStyleAttr, defStyleRes);
        init();

        setBackgroundColor(
            MaterialColors.getColor(this, R.attr.sap_fiori_color_s0, getResources().getColor(R.color.colorSurface, getContext().getTheme())));

        // Create and add the CardView
        mCardView = new CardView(context, attrs, defStyleAttr);
        // A single empty state set matches every state, so the ripple always uses this one color.
        final int[][] states =
            new int[][] {
                    new int[] {}};
        final int[] colors =
            new int[] {
                MaterialColors.getColor(context, R.attr.sap_fiori_color_r3, getResources().getColor(R.color.sap_ui_flat_button_ripple_color, getContext().getTheme()))};
        ColorStateList colorStateList = new ColorStateList(states, colors);
        RippleDrawable rippleDrawable = new RippleDrawable(colorStateList, null, null);
        mCardView.setForeground(rippleDrawable);
        mCardView.setRadius((int) getResources().getDimension(R.dimen.timeline_radius));
        addSystemView(mCardView);

        // Create and add the Chronology bar
        mChronologyBar = new TimelineLineView(context, attrs, defStyleAttr);
        addSystemView(mChronologyBar);

        // Create and add the loading bar
        mLoadingBar = new FioriProgressBar(context);
        mLoadingBar.setIndeterminate(true);
        mLoadingBar.setIndeterminateDrawable(context.getDrawable(R.drawable.progress_indeterminate_anim_circular_material));
        addSystemView(mLoadingBar);

        // Default to NOT_SPECIFIED state
        this.setState(TimelineCellState.NOT_SPECIFIED);
        this.setOrderType(TimelineOrderType.MIDDLE);
    }

    /**
     * Initialize styled attributes as well as styles declared in the child class.
     *
     * @param attrs            layout attributes
     * @param defStyleAttr     style attribute
     * @param defStyleResource style resource
     */
    protected void initializeStyledAttributes(AttributeSet attrs, int defStyleAttr, int defStyleResource) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TimelineCellView, defStyleAttr, defStyleResource);
        TypedArray b = getContext().obtainStyledAttributes(attrs, R.styleable.AbstractEntityCell, defStyleAttr, defStyleResource);

        // Values specific to the cell
        mCachedDescriptionLines = a.getInt(R.styleable.TimelineCellView_timelineDescriptionLines, 2);
        mCachedAttribute = a.getText(R.styleable.TimelineCellView_timelineAttribute);
        mCachedAttributeTextAppearance = a.getResourceId(R.styleable.TimelineCellView_timelineAttributeTextAppearance, 0);
        mCachedAttributeLines = a.getInt(R.styleable.TimelineCellView_timelineAttributeLines, 1);
        mCachedTimestampTextAppearance = a.getResourceId(R.styleable.TimelineCellView_timelineTimestampTextAppearance, 0);
        mCachedMonthTextAppearance = a.getResourceId(R.styleable.TimelineCellView_timelineMonthTextAppearance, 0);
        // Both today colors fall back to the same theme color when the style does not set them.
        mCachedTodayColor =
            a.getInt(R.styleable.TimelineCellView_timelineTodayColor,
                     MaterialColors.getColor(getContext(), R.attr.sap_fiori_color_t4, ContextCompat.getColor(getContext(), R.color.timeline_today_circle)));
        mCachedTodayLineColor =
            a.getInt(R.styleable.TimelineCellView_timelineTodayLineColor,
                     MaterialColors.getColor(getContext(), R.attr.sap_fiori_color_t4, ContextCompat.getColor(getContext(), R.color.timeline_today_circle)));
        mCachedDateFormat = a.getString(R.styleable.TimelineCellView_timelineDateFormat);
        // Default patterns when the style gives none: "d" gives the day of month, e.g. "5", and
        // "h:mm a" gives e.g. "3:05 PM".
        mCachedDateFormat = (mCachedDateFormat == null) ? "d" : mCachedDateFormat;

        mCachedTimeFormat = a.getString(R.styleable.TimelineCellView_timelineTimeFormat);
        mCachedTimeFormat = (mCachedTimeFormat == null) ? "h:mm a" : mCachedTimeFormat;

        mCachedDayDateFormat = a.getString(R.styleable.TimelineCellView_timelineDayDateFormat);
        mCachedDayDateFormat = (mCachedDayDateFormat == null) ? "EEE\nd" : mCachedDayDateFormat;

        mCachedMonthFormat = a.getString(R.styleable.TimelineCellView_timelineMonthFormat);
        mCachedMonthFormat = (mCachedMonthFormat == null) ? "MMM" : mCachedMonthFormat;

        mCachedPreserveDetailImageSpacing = b.getBoolean(R.styleable.AbstractEntityCell_preserveDetailImageSpacing, false);

        // Both arrays are recycled only after every value has been read.
        a.recycle();
        b.recycle();
    }

    /**
     * This method performs basic setup of the TimelineCellView for all constructors
     */
    protected void init() {
        // Sets type of the single cell view as DETAILED
        this.setCellType(TimelineCellType.DETAILED);

        // Basic setup of all text views
        setDescriptionLines(mCachedDescriptionLines);
        setAttributeLines(mCachedAttributeLines);
        // The attribute paint must exist before setAttribute below, because setAttribute rebuilds
        // the attribute layout with mAttributePaint right away.
        setAttributeTextAppearance(mCachedAttributeTextAppearance);
        if (mCachedAttribute != null) {
            setAttribute(mCachedAttribute);
        }
        // The timestamp paint is created before the format setters, because each of them calls
        // setTimestamp and rebuilds the timestamp layout with mTimestampPaint.
        setTimestampTextAppearance(mCachedTimestampTextAppearance);
        setDateFormat(mCachedDateFormat);
        setTimeFormat(mCachedTimeFormat);
        setDayDateFormat(mCachedDayDateFormat);
        setMonthFormat(mCachedMonthFormat);
        // mTimestampType is still null at this point, so this first timestamp is formatted as day
        // of the month. The setTimestampType call below reformats it with the date formatter.
        setDueDate(Calendar.getInstance().getTime());
        setMonthTextAppearance(mCachedMonthTextAppearance);

        // Sets timestamp type of the single cell view as DATE
        setTimestampType(TimelineCellTimestampType.DATE);

        // Sets time state of the single cell view as FUTURE
        setTimeState(TimelineTimeState.FUTURE);
        setPreserveDetailImageSpacing(mCachedPreserveDetailImageSpacing);

        // Set up sizes
        mElevation = getResources().getDimension(R.dimen.timeline_elevation);
        mHeadlineHeight = getResources().getDimension(R.dimen.timeline_headline_height);
        mDescriptionHeight = getResources().getDimension(R.dimen.timeline_description_height);
        mAttributeHeight = getResources().getDimension(R.dimen.timeline_attribute_height);
        mTimestampWidth = getResources().getDimension(R.dimen.timeline_timestamp_width);
        mTimestampHeight = getResources().getDimension(R.dimen.timeline_timestamp_height);
        mMonthHeight = getResources().getDimension(R.dimen.timeline_month_height);
        mMonthPadding = getResources().getDimension(R.dimen.timeline_month_padding);
        mPaddingStart = getResources().getDimension(R.dimen.timeline_padding_start);
        mPaddingEnd = getResources().getDimension(R.dimen.timeline_padding_end);
        mBarPaddingStart = getResources().getDimension(R.dimen.timeline_bar_padding_start);
        mBarPaddingEnd = getResources().getDimension(R.dimen.timeline_bar_padding_end);
        mCardPadding = getResources().getDimension(R.dimen.timeline_card_padding);
        mFirstCellMarginTop = getResources().getDimension(R.dimen.timeline_first_cell_margin_top);
        mLastCellMarginBottom = getResources().getDimension(R.dimen.timeline_last_cell_margin_bottom);
        mCardMargin = getResources().getDimension(R.dimen.timeline_card_margin);

        // Set up paint properties
        mTodayPaint = new Paint();
        mTodayPaint.setStyle(Paint.Style.FILL);
        mTodayPaint.setAntiAlias(true);
        mTodayPaint.setColor(mCachedTodayColor);

        mTodayLinePaint = new Paint();
        mTodayLinePaint.setStyle(Paint.Style.STROKE);
        mTodayLinePaint.setAntiAlias(true);
        mTodayLinePaint.setStrokeWidth(getResources().getDimension(R.dimen.timeline_line_width));
        mTodayLinePaint.setColor(mCachedTodayLineColor);

        // The cell is made focusable so accessibility services can select it as one item.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        setFocusable(true);
    }

    /**
     * Gets cell type, which used to indicate which type of timeline cell is used for the display: {@code DETAILED}
     * and {@code PREVIEW}: the cell displays a card with the detail item. {@code MARKER}: the cell displays the month.
     * {@code LOADING}: the cell displays the loading animation.
     *
     * @return the timeline cell type.
     */
    public TimelineCellType getCellType() {
        return mCellType;
    }

    /**
     * Sets the timeline cell type. See {@link #getCellType} for more details.
     *
     * @param cellType Timeline cell type.
     */
    public void setCellType(TimelineCellType cellType) {
        mCellType = cellType;
    }

    /**
     * Recycles the cell by resetting it to initial states.
     */
    public void recycle() {
        // Resets all properties to initial values
        setHeadline(null);
        // Line counts are reset before the texts because setDescription and setAttribute build
        // their layouts with the current line counts.
        setDescriptionLines(mCachedDescriptionLines);
        setDescription(null);
        setAttributeLines(mCachedAttributeLines);
        setAttribute(null);
        setTimestamp(null);
        setMonth(null);
        setDateFormat(mCachedDateFormat);
        setTimeFormat(mCachedTimeFormat);
        setDayDateFormat(mCachedDayDateFormat);
        setMonthFormat(mCachedMonthFormat);
        // Formats are reset before the date, so the timestamp shown after recycling (today's date)
        // uses the default formats.
        setDueDate(null);
        // Timestamp type and timestamp visibility are not reset here and keep their last values
        // until changed.
        setCellType(TimelineCellType.DETAILED);
        setState(TimelineCellState.NOT_SPECIFIED);
        setTimeState(TimelineTimeState.FUTURE);
        setOrderType(TimelineOrderType.MIDDLE);
        setDetailImage(null);
        setDetailImageCharacter(null);
        setImageOutlineShape(0);
        setPreserveDetailImageSpacing(mCachedPreserveDetailImageSpacing);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width and height used by the timestamp and chronology bar
        int used_width = 0;
        int used_height = 0;
        int total_width;
        int total_height;

        // The loading bar is hidden on every pass and shown again only in the LOADING branch, so a
        // reused cell never keeps the spinner.
        mLoadingBar.setVisibility(GONE);

        // Measure and add timestamp width
        if (mShouldDisplayTimestamp) {
            this.configureTimestampLayout();
            measureChildFixed(mTimestampTextView, (int) mTimestampWidth, (int) mTimestampHeight);
            used_width += mTimestampWidth;
            // Timestamp height plus its margin. The larger of this and the bar height becomes
            // used_height below.
            used_height += mTimestampHeight + getResources().getDimension(R.dimen.timeline_timestamp_margin);
        }

        // Measure and add chronology bar width
        mChronologyBar.setVisibility(VISIBLE);
        // The start-side bar padding is reserved only when the timestamp column is shown. For
        // example, with bar padding start 8 and end 16, padding is 24 with a timestamp and 16
        // without. onLayout applies the same rule.
        int padding = (int) ((mShouldDisplayTimestamp ? mBarPaddingStart : 0) + mBarPaddingEnd);
        // WRAP_CONTENT and MATCH_PARENT are negative, so neither bound is enforced and the bar is
        // measured from its own layout params.
        measureChildConstrained(mChronologyBar, widthMeasureSpec, used_width + padding, LayoutParams.WRAP_CONTENT, heightMeasureSpec, 0, LayoutParams.MATCH_PARENT);
        used_width += mChronologyBar.getMeasuredWidth() + padding;
        used_height = Math.max(used_height, mChronologyBar.getMeasuredHeight());
        total_width = used_width;

        // This branch covers MARKER and LOADING. The inner test below is true only for LOADING.
        if (mCellType == TimelineCellType.MARKER || mCellType == TimelineCellType.LOADING) {
            if (mCellType != TimelineCellType.MARKER) {
                mCardView.setVisibility(GONE);
                mChronologyBar.setVisibility(GONE);

                mLoadingBar.setVisibility(VISIBLE);
                total_height = (int) getResources().getDimension(R.dimen.timeline_loading_margin);
            } else {
                mCardView.setVisibility(GONE);
                if (mOrderType == TimelineOrderType.FIRST) {
                    mChronologyBar.setVisibility(GONE);
                } else {
                    mChronologyBar.setVisibility(VISIBLE);
                }
                if (mShouldDisplayTimestamp) {
                    this.configureMonthLayout();
                }
                // Marker height is the month height, padding above and below, and the top padding,
                // e.g. 20 + 2 × 8 + 12 = 48. This must stay equal to offsetHeight in onLayout and
                // to the padding set in configureMonthLayout.
                total_height = (int) (mMonthHeight + 2 * mMonthPadding + getResources().getDimension(R.dimen.timeline_padding_top));
            }
        } else if (mTimeState != TimelineTimeState.TODAY_NO_EVENT) {
            mCardView.setVisibility(VISIBLE);

            mCardView.setCardBackgroundColor(MaterialColors.getColor(this, R.attr.sap_fiori_color_timeline_upcoming_cardview,
                ContextCompat.getColor(getContext(), R.color.timeline_upcoming_cardview_background)));

            // Horizontal and vertical space taken by the card padding
            int cardWidthPadding = (int) (2 * mCardPadding + mPaddingStart + mPaddingEnd);
            int cardHeightPadding = (int) (2 * mCardPadding);

            // Card margin at the top and bottom
            int margin = (int) (2 * mCardMargin);
            // The last cell replaces its bottom card margin with the last-cell margin. With card
            // margin 8 and last-cell margin 24 this gives 32 instead of 16. onLayout uses the same
            // bottom inset for the card.
            int verticalMargin = mOrderType == TimelineOrderType.LAST ? (int) (mCardMargin + mLastCellMarginBottom) : margin;

            int contentWidthUsed = used_width + cardWidthPadding;
            int imageHeight;
            // The image column is reserved when there is an avatar image or a progress bar, or
            // when spacing is preserved even without an image. onLayout tests the same condition,
            // and the two must agree.
            if ((shouldLayout(mAvatarStack) && mAvatarStack.hasNonNullImage())
                || mPreserveDetailImageSpacing
                || shouldLayout(mDetailProgressBar)) {
                AbstractEntityCell.DetailImageMeasurement measurement = new DetailImageMeasurement(contentWidthUsed, 0)
                    .invoke();
                // The card padding subtracted here is added back in onLayout after
                // DetailImageLayout, so the two adjustments must stay paired.
                contentWidthUsed = measurement.getWidthUsed() - (int) mCardPadding;
                imageHeight = measurement.getImageHeight() + cardHeightPadding;
            } else {
                imageHeight = cardHeightPadding;
            }

            // mTitleWidth is the text column width. onLayout sizes the headline, description and
            // attribute views to it.
            mTitleWidth = getRemainedWidth(widthMeasureSpec, contentWidthUsed);

            // Text height starts from the top and bottom card padding.
            int textHeight = cardHeightPadding;

            this.configureHeadlineLayout();
            if (shouldLayout(mHeadlineTextView)) {
                measureChildConstrained(mHeadlineTextView, widthMeasureSpec, contentWidthUsed, LayoutParams.WRAP_CONTENT, heightMeasureSpec, cardHeightPadding,
                    LayoutParams.WRAP_CONTENT);
                // Assigned rather than maximised because the headline is the first text measured,
                // and this sum is never below used_width.
                total_width = mHeadlineTextView.getMeasuredWidth() + cardWidthPadding + used_width;
                textHeight += mHeadlineTextView.getMeasuredHeight();
            }

            this.configureDescriptionLayout();
            if (shouldLayout(mDescriptionTextView)) {
                measureChildConstrained(mDescriptionTextView, widthMeasureSpec, contentWidthUsed, LayoutParams.WRAP_CONTENT, heightMeasureSpec, cardHeightPadding,
                    LayoutParams.WRAP_CONTENT);
                total_width = Math.max(total_width, mDescriptionTextView.getMeasuredWidth() + used_width + cardWidthPadding);
                textHeight += mDescriptionTextView.getMeasuredHeight();
            }

            this.configureAttributeLayout();
            if (shouldLayout(mAttributeTextView)) {
                measureChildConstrained(mAttributeTextView, widthMeasureSpec, contentWidthUsed, LayoutParams.WRAP_CONTENT, heightMeasureSpec, cardHeightPadding,
                    LayoutParams.WRAP_CONTENT);
                total_width = Math.max(total_width, used_width + mAttributeTextView.getMeasuredWidth() + cardWidthPadding);
                // The attribute margin counted here is the gap onLayout inserts above the
                // attribute.
                textHeight += mAttributeTextView.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.timeline_attribute_margin);
            }

            // Example: used height 40, text 70, image 56 and vertical margin 16 give max(40, 70 +
            // 16) = 86.
            total_height = Math.max(used_height, Math.max(textHeight, imageHeight) + verticalMargin);
        } else {
            mCardView.setVisibility(GONE);
            int node_size = (int) getResources().getDimension(R.dimen.timeline_today_circle_size);
            if (mOrderType == TimelineOrderType.FIRST) {
                total_height = (int) (node_size + mFirstCellMarginTop);
            } else if (mOrderType == TimelineOrderType.LAST) {
                total_height = (int) (node_size + mLastCellMarginBottom);
            } else {
                // Middle today cells get the today-cell margin above and below the circle. First
                // and last cells use the first-cell top margin and last-cell bottom margin
                // instead.
                total_height = (int) (node_size + getResources().getDimension(R.dimen.timeline_today_cell_margin) * 2);
            }
        }

        // Report final dimensions
        setMeasuredDimension(resolveSizeAndState(Math.max(total_width, getSuggestedMinimumWidth()), widthMeasureSpec, MeasureSpec.EXACTLY),
            resolveSizeAndState(Math.max(total_height, getSuggestedMinimumHeight()), heightMeasureSpec, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final boolean isLayoutRtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        final int width = getWidth();
        final int height = getHeight();
        int currentLeft = (int) mPaddingStart;
        // In RTL the start side is the right, so the right cursor is inset by the start padding.
        // The left and right cursors then move toward each other.
        int currentRight = (int) (width - mPaddingStart);

        if (mCellType != TimelineCellType.MARKER && mCellType != TimelineCellType.LOADING) {
            if (mShouldDisplayTimestamp) {
                // Lay out the timestamp
                float timestampOffset = mTimeState == TimelineTimeState.TODAY_NO_EVENT ? 0 : getResources().getDimension(R.dimen.timeline_timestamp_margin);
                int offset = (int) (mCardMargin + timestampOffset);
                if (isLayoutRtl) {
                    // The cursor advances past the timestamp column even for DUPLICATE cells, so
                    // their bar and card stay aligned with neighbouring cells; only the timestamp
                    // text is not placed.
                    currentRight = currentRight - mTimestampTextView.getMeasuredWidth();
                    if (mTimestampType != TimelineCellTimestampType.DUPLICATE) {
                        mTimestampTextView
                            .layout(currentRight, offset,
                                currentRight + mTimestampTextView.getMeasuredWidth(),
                                offset + mTimestampTextView.getMeasuredHeight());
                    }
                } else {
                    currentLeft = currentLeft + mTimestampTextView.getMeasuredWidth();
                    if (mTimestampType != TimelineCellTimestampType.DUPLICATE) {
                        mTimestampTextView.layout(currentLeft - mTimestampTextView.getMeasuredWidth(),
                                                  offset, currentLeft,
                                                  offset + mTimestampTextView.getMeasuredHeight());
                    }
                }
            }

            if (shouldLayout(mChronologyBar)) {
                // Lay out the chronology bar
                if (isLayoutRtl) {
                    currentRight -= (int) (mShouldDisplayTimestamp ? mBarPaddingStart : 0);
                    currentRight -= mChronologyBar.getMeasuredWidth();
                    // The bar spans the full cell height so its lines join the bars of adjacent
                    // cells.
                    mChronologyBar.layout(currentRight, 0,
                                          currentRight + mChronologyBar.getMeasuredWidth(), height);
                    currentRight -= (int) mBarPaddingEnd;
                } else {
                    currentLeft += (int) (mShouldDisplayTimestamp ? mBarPaddingStart : 0);
                    mChronologyBar.layout(currentLeft, 0,
                                          currentLeft + mChronologyBar.getMeasuredWidth(), height);
                    currentLeft += mChronologyBar.getMeasuredWidth();
                    currentLeft += (int) mBarPaddingEnd;
                }
            }

            if (mTimeState != TimelineTimeState.TODAY_NO_EVENT) {
                int offset = (int) mCardMargin;

                if (shouldLayout(mCardView)) {
                    // Lay out the CardView
                    mCardView.setElevation(mElevation);
                    if (isLayoutRtl) {
                        // The card reaches from the outer end padding to the current cursor. Its
                        // bottom inset matches the vertical margin used in onMeasure.
                        mCardView.layout((int) mPaddingEnd, offset, currentRight, height - (int) (mOrderType == TimelineOrderType.LAST ? mLastCellMarginBottom : mCardMargin));
                        currentRight -= (int) mCardPadding;
                    } else {
                        mCardView.layout(currentLeft, offset, width - (int) mPaddingEnd,
                            height - (int) (mOrderType == TimelineOrderType.LAST ? mLastCellMarginBottom : mCardMargin));
                        // Image and text are placed inside the card, so the cursor moves in by the
                        // card padding.
                        currentLeft += (int) mCardPadding;
                    }
                }

                if (shouldLayout(mAvatarStack)) {
                    // The avatar stack sits slightly above the card so it is drawn over it rather
                    // than under it.
                    mAvatarStack.setElevation(mElevation + 0.01f);
                }
                if (shouldLayout(mDetailProgressBar)) {
                    mDetailProgressBar.setElevation(mElevation);
                }
                if ((shouldLayout(mAvatarStack) && mAvatarStack.hasNonNullImage())
                    || mPreserveDetailImageSpacing
                    || shouldLayout(mDetailProgressBar)) {
                    DetailImageLayout layout = new DetailImageLayout(isLayoutRtl, offset + (int) mCardPadding, currentLeft, currentRight)
                        .invoke();
                    currentLeft = layout.getNextLeft() - (int) mCardPadding;
                    currentRight = layout.getNextRight() + (int) mCardPadding;
                }

                // The text column is fixed to the width computed in onMeasure, measured from
                // whichever cursor is on the text's start side.
                if (isLayoutRtl) {
                    currentLeft = currentRight - mTitleWidth;
                } else {
                    currentRight = currentLeft + mTitleWidth;
                }

                if (shouldLayout(mHeadlineTextView)) {
                    // Lay out the headline
                    mHeadlineTextView.setElevation(mElevation);
                    offset += (int) mCardPadding;
                    mHeadlineTextView
                        .layout(currentLeft, offset, currentRight,
                            offset + mHeadlineTextView.getMeasuredHeight());
                    offset += mHeadlineTextView.getMeasuredHeight();
                }

                if (shouldLayout(mDescriptionTextView)) {
                    // Lay out the description
                    mDescriptionTextView.setElevation(mElevation);
                    mDescriptionTextView.layout(currentLeft, offset, currentRight, offset + mDescriptionTextView.getMeasuredHeight());
                    offset += mDescriptionTextView.getMeasuredHeight();
                }

                if (shouldLayout(mAttributeTextView)) {
                    mAttributeTextView.setElevation(mElevation);
                    // Same gap as the attribute margin counted in onMeasure.
                    offset += (int) getResources().getDimension(R.dimen.timeline_attribute_margin);
                    mAttributeTextView.layout(currentLeft, offset, currentRight, offset + mAttributeTextView.getMeasuredHeight());
                }
            }
        } else {
            if (mCellType == TimelineCellType.MARKER) {
                // The month is placed only when the timestamp column is shown. This matches
                // onMeasure, which builds the month layout only in that case.
                if (shouldLayout(mMonthTextView) && mShouldDisplayTimestamp) {
                    // Lay out the month
                    int offsetHeight = (int) (mMonthHeight + 2 * mMonthPadding + getResources().getDimension(R.dimen.timeline_padding_top));
                    if (isLayoutRtl) {
                        int monthLeft = (int) (currentRight - mTimestampWidth);
                        mMonthTextView.layout(monthLeft, 0, currentRight, offsetHeight);
                        currentRight = monthLeft;
                    } else if (!mIsHeaderRtl) {
                        int monthRight = (int) (currentLeft + mTimestampWidth);
                        mMonthTextView.layout(currentLeft, 0, monthRight, offsetHeight);
                        currentLeft = monthRight;
                    } else {
                        int monthRight = (int) (mParentWidth - mPaddingStart);
                        int monthLeft = (int) (monthRight - mTimestampWidth);
                        mMonthTextView.layout(monthLeft, 0, monthRight, offsetHeight);
                    }
                }

                // The first marker draws no bar, matching the visibility set in onMeasure.
                if (shouldLayout(mChronologyBar) && mOrderType != TimelineOrderType.FIRST) {
                    // Lay out the chronology bar
                    if (isLayoutRtl) {
                        currentRight -= (int) (mShouldDisplayTimestamp ? mBarPaddingStart : 0);
                        currentRight -= mChronologyBar.getMeasuredWidth();
                        mChronologyBar.layout(currentRight, 0, currentRight + mChronologyBar.getMeasuredWidth(), height);
                    } else {
                        currentLeft += (int) (mShouldDisplayTimestamp ? mBarPaddingStart : 0);
                        mChronologyBar.layout(currentLeft, 0, currentLeft + mChronologyBar.getMeasuredWidth(), height);
                    }
                }
            } else if (shouldLayout(mLoadingBar)) {
                int offset = (int) getResources().getDimension(R.dimen.timeline_padding_top);
                int loadingSize = (int) getResources().getDimension(R.dimen.timeline_loading_size);
                // Centred horizontally. For example, a width of 1080 and a size of 48 give left
                // 516 and right 564.
                mLoadingBar.layout(getWidth() / 2 - loadingSize / 2, offset, getWidth() / 2 + loadingSize / 2, offset + loadingSize);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mTimeState == TimelineTimeState.TODAY_NO_EVENT || mTimeState == TimelineTimeState.TODAY_EVENT) {
            boolean isLayoutRtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            // Radius is half the configured circle size.
            int outerCircleSize = (int) (getResources().getDimension(R.dimen.timeline_today_circle_size) / 2);
            // The circle is centred in the timestamp column, measured from the right edge in RTL.
            int circleCenterX =
                (int) (isLayoutRtl ? getWidth() - mPaddingStart - mTimestampWidth / 2 : mPaddingStart + mTimestampWidth / 2);
            // Vertical centre of the timestamp row. First cells start below the first-cell margin;
            // all others start below the card margin.
            int circleCenterY = (int) ((mOrderType == TimelineOrderType.FIRST ? mFirstCellMarginTop : mCardMargin) + mTimestampHeight / 2);
            if (mTimeState == TimelineTimeState.TODAY_NO_EVENT) {
                float x_start = mPaddingStart;
                if (mShouldDisplayTimestamp) {
                    canvas.drawCircle(circleCenterX, circleCenterY, outerCircleSize, mTodayPaint);
                    // With a timestamp, the line starts after the timestamp column and the bar's
                    // start padding. Without one, it starts at the start padding.
                    x_start += mTimestampWidth + mBarPaddingStart;
                }
                if (isLayoutRtl) {
                    // The line stops 1.5 small-node sizes short of the bar, so a node size of 8
                    // leaves a gap of 12. In RTL it runs from the left padding toward the bar.
                    canvas.drawLine(mPaddingStart, circleCenterY, (float) (getWidth() - x_start - getResources().getDimension(R.dimen.timeline_small_node_size) * 1.5),
                        circleCenterY, mTodayLinePaint);
                } else {
                    canvas.drawLine((float) (x_start + getResources().getDimension(R.dimen.timeline_small_node_size) * 1.5), circleCenterY, getWidth() - mPaddingEnd,
                        circleCenterY, mTodayLinePaint);
                }
            } else {
                if (mShouldDisplayTimestamp) {
                    // Shifted down by the timestamp margin so the circle stays centred on the
                    // timestamp, which onLayout also moves down for TODAY_EVENT.
                    canvas.drawCircle(circleCenterX, circleCenterY + getResources().getDimension(R.dimen.timeline_timestamp_margin), outerCircleSize,
                        mTodayPaint);
                }
            }
        }
    }

    /**
     * This method copies the properties of another TimelineCellView.
     *
     * @param cell Cell to copy properties from
     */
    public void copy(TimelineCellView cell) {
        this.setCellType(cell.getCellType());
        this.setState(cell.getState());
        this.setTimelineLineWidth(cell.getTimelineLineWidth());
        this.setTimelineNode(cell.getTimelineNode());
        this.setNodeSize(cell.getNodeSize());
        this.setHeadline(cell.getHeadline());
        // Line counts come before the texts for the same reason as in recycle().
        this.setDescriptionLines(cell.getDescriptionLines());
        this.setDescription(cell.getDescription());
        this.setAttributeLines(cell.getAttributeLines());
        this.setAttribute(cell.getAttribute());
        // Visibility is copied before the timestamp type, so the timestamp and month layouts are
        // built only if they will be shown.
        this.setShouldDisplayTimestamp(cell.getShouldDisplayTimestamp());
        this.setTimestampType(cell.getTimestampType());
        this.setTimeState(cell.getTimeState());
        this.setOrderType(cell.getOrderType());
        this.setDateFormat(cell.getDateFormat());
        this.setTimeFormat(cell.getTimeFormat());
        this.setDayDateFormat(cell.getDayDateFormat());
        this.setMonthFormat(cell.getMonthFormat());
        // Dates are set after all formatters so the final timestamp and month text use the copied
        // formats. The earlier setTimestampType call formatted this cell's previous dates.
        this.setDueDate(cell.getStartDate(), cell.getEndDate());
        this.setDetailImage(cell.getDetailImage());
        this.setDetailImageCharacter(cell.getDetailImageCharacter());
        this.setImageOutlineShape(cell.getImageOutlineShape());
        this.setPreserveDetailImageSpacing(cell.getPreserveDetailImageSpacing());
    }

    /**
     * Binds the data to the cell.
     *
     * @param data the TimelineCellData that is associated with this cell.
     */
    public void bind(TimelineCellData data) {
        // Basic attributes
        this.setCellType(data.getCellType());
        // Timestamp visibility and line width are not part of the bound data and keep their
        // current values.
        this.setState(data.getState());
        this.setTimelineNode(data.getTimelineNode());
        this.setNodeSize(data.getNodeSize());
        this.setHeadline(data.getHeadline());
        // Line counts come before the texts, and formats before dates, as in copy().
        this.setDescriptionLines(data.getDescriptionLines());
        this.setDescription(data.getDescription());
        this.setAttributeLines(data.getAttributeLines());
        this.setAttribute(data.getAttribute());
        this.setTimestampType(data.getTimestampType());
        this.setTimeState(data.getTimeState());
        this.setOrderType(data.getOrderType());
        this.setDateFormat(data.getDateFormat());
        this.setTimeFormat(data.getTimeFormat());
        this.setDayDateFormat(data.getDayDateFormat());
        this.setMonthFormat(data.getMonthFormat());
        this.setDueDate(data.getStartDate(), data.getEndDate());
        this.setDetailImage(data.getDetailImage());
        this.setDetailImageCharacter(data.getDetailImageCharacter());
        this.setImageOutlineShape(data.getImageOutlineShape());
        this.setPreserveDetailImageSpacing(data.getPreserveDetailImageSpacing());
    }

    /**
     * Sets whether the header is in RTL layout and the parent's width. This is useful especially for right side alignment.
     *
     * @param isHeaderRtl Whether the header is in RTL layout.
     * @param parentWidth The parent's width.
     */
    public void setIsHeaderRtl(boolean isHeaderRtl, int parentWidth) {
        mIsHeaderRtl = isHeaderRtl;
        mParentWidth = parentWidth;
    }

    /**
     * Creates the StaticLayout for the MainTextView
     */
    @Override
    protected void configureHeadlineLayout() {
        // Create TextPaint for text color and text size
        if (mTimeState == TimelineTimeState.PAST) {
            mHeadlinePaint.setColor(ContextCompat.getColor(getContext(), R.color.timeline_past_headline_color));
        } else {
            mHeadlinePaint.setColor(MaterialColors.getColor(getContext(), R.attr.sap_fiori_color_t1, ContextCompat.getColor(getContext(), R.color.sap_ui_base_text)));
        }

        // Ensure there is non-null text for creating the StaticLayout
        // A placeholder is used here to preserve the initial line height
        CharSequence text = TextUtils.isEmpty(mHeadline) ? "__" : mHeadline;

        // The headline is limited to a single line.
        mHeadlineLayout = obtainStaticLayout(text, mHeadlinePaint, getTitleWidth(), 1, mHeadlineHeight);

        mHeadlineTextView = setTextView(mHeadlineTextView, mHeadlineLayout);

        // Adjust parameters of the StaticLayoutTextView
        mHeadlineTextView.setPadding(0, 0, 0, 0);
        mHeadlineTextView.setGravity(Gravity.CENTER_VERTICAL);
    }

    @Override
    public void setDescription(int resId) {
        setDescription(getContext().getText(resId));
    }

    @Override
    public void setDescription(CharSequence description) {
        if (!TextUtils.equals(mDescription, description)) {
            mDescription = description;

            configureDescriptionLayout();

            mDescriptionTextView.requestLayout();
            mDescriptionTextView.invalidate();
        }
    }

    /**
     * Creates the StaticLayout for the SubTextView
     */
    @Override
    protected void configureDescriptionLayout() {
        // Create TextPaint for text color and text size
        if (mTimeState == TimelineTimeState.PAST) {
            mDescriptionPaint.setColor(ContextCompat.getColor(getContext(), R.color.timeline_past_description_color));
        } else {
            mDescriptionPaint.setColor(MaterialColors.getColor(getContext(), R.attr.sap_fiori_color_t1, ContextCompat.getColor(getContext(), R.color.timeline_upcoming_description)));
        }

        // The description is limited to mDescriptionLines lines.
        mDescriptionLayout = obtainStaticLayout(mDescription, mDescriptionPaint, getTitleWidth(), mDescriptionLines, mDescriptionHeight);

        mDescriptionTextView = setTextView(mDescriptionTextView, mDescriptionLayout);

        // Adjust parameters of the StaticLayoutTextView
        mDescriptionTextView.setPadding(0, 0, 0, 0);
        mDescriptionTextView.setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Returns the number of lines for the description
     *
     * @return the number of lines for the description
     */
    public int getDescriptionLines() {
        return mDescriptionLines;
    }

    /**
     * Sets the number of lines for description
     *
     * @param descriptionLines number of lines for the description
     */
    public void setDescriptionLines(int descriptionLines) {
        mDescriptionLines = descriptionLines;
    }

    /**
     * Gets the Attribute text view of this cell.
     *
     * @return the CharSequence associated with the Attribute textview of the cell.
     */
    public CharSequence getAttribute() {
        return mAttribute;
    }

    /**
     * Sets the Attribute text for this cell.
     *
     * @param resId resource id of the Attribute as a CharSequence.
     */
    public void setAttribute(int resId) {
        setAttribute(getContext().getText(resId));
    }

    /**
     * Sets the Attribute text for this cell.
     *
     * @param Attribute the Attribute as a CharSequence.
     */
    public void setAttribute(CharSequence Attribute) {
        if (!TextUtils.equals(mAttribute, Attribute)) {
            mAttribute = Attribute;

            this.configureAttributeLayout();

            mAttributeTextView.requestLayout();
            mAttributeTextView.invalidate();
        }
    }

    /**
     * Creates the StaticLayout for the Attribute
     */
    protected void configureAttributeLayout() {
        // Create TextPaint for text color and text size
        if (mTimeState == TimelineTimeState.PAST) {
            mAttributePaint.setColor(ContextCompat.getColor(getContext(), R.color.timeline_past_attribute_color));
        } else {
            mAttributePaint.setColor(MaterialColors.getColor(getContext(), R.attr.sap_fiori_color_t2, ContextCompat.getColor(getContext(), R.color.sap_ui_neutral_text)));
        }

        mAttributeLayout = obtainStaticLayout(mAttribute, mAttributePaint, getTitleWidth(), mAttributeLines, mAttributeHeight);

        mAttributeTextView = setTextView(mAttributeTextView, mAttributeLayout);

        // Adjust parameters of the StaticLayoutTextView
        mAttributeTextView.setPadding(0, 0, 0, 0);
        mAttributeTextView.setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Sets the  text appearance for Attribute text.
     *
     * @param attr Style resource ID for text appearance
     */
    public void setAttributeTextAppearance(int attr) {
        mAttributeTextAppearance = attr;
        mAttributePaint = createTextPaint(mAttributeTextAppearance);

        if (mAttribute != null) {
            configureAttributeLayout();
            mAttributeTextView.invalidate();
        }
    }

    /**
     * Gets number of lines for the Attribute.
     *
     * @return int number of lines.
     */
    public int getAttributeLines() {
        return mAttributeLines;
    }

    /**
     * Sets the number of lines for the Attribute.
     *
     * @param AttributeLines number of lines.
     */
    public void setAttributeLines(int AttributeLines) {
        this.mAttributeLines = AttributeLines;
    }


    /**
     * Gets the timestamp of the cell.
     *
     * @return the CharSequence associated with the timestamp.
     */
    public CharSequence getTimestamp() {
        return mTimestamp;
    }

    /**
     * Sets the timestamp of this timeline cell.
     *
     * @param timestamp the timestamp to display in the cell as a CharSequence.
     */
    protected void setTimestamp(CharSequence timestamp) {
        mTimestamp = timestamp;

        // When the timestamp is hidden the text is stored but no layout is built; onMeasure builds
        // it once the timestamp is shown.
        if (mShouldDisplayTimestamp) {
            this.configureTimestampLayout();

            mTimestampTextView.requestLayout();
            mTimestampTextView.invalidate();
        }
    }

    /**
     * This method creates the timestamp's StaticLayout.
     */
    protected void configureTimestampLayout() {
        // The view's own text alignment is centred only while the timestamp layout is built and is
        // restored to start right after. Keep obtainStaticLayout between the two calls;
        // configureMonthLayout does the same.
        setTextAlignment(TEXT_ALIGNMENT_CENTER);

        // Create TextPaint for text color and text size
        // Sets timestamp color for different time state
        if (mTimeState == TimelineTimeState.TODAY_EVENT || mTimeState == TimelineTimeState.TODAY_NO_EVENT) {
            mTimestampPaint.setColor(MaterialColors.getColor(getContext(), R.attr.sap_fiori_color_t5, ContextCompat.getColor(getContext(), R.color.sap_ui_background_color)));
        } else {
            if (mTimeState == TimelineTimeState.PAST) {
                mTimestampPaint.setColor(ContextCompat.getColor(getContext(), R.color.timeline_past_timestamp_color));
            } else {
                mTimestampPaint.setColor(MaterialColors.getColor(getContext(), R.attr.sap_fiori_color_t1, ContextCompat.getColor(getContext(), R.color.sap_ui_base_text)));
            }
        }

        // Up to two lines, so a day-and-date pattern with a line break, such as the default
        // "EEE\nd", fits.
        mTimestampLayout = obtainStaticLayout(mTimestamp, mTimestampPaint, (int) mTimestampWidth, 2, mTimestampHeight);

        mTimestampTextView = setTextView(mTimestampTextView, mTimestampLayout);

        // Adjust parameters of the text within the StaticLayoutTextView
        mTimestampTextView.setPadding(0, 0, 0, 0);
        mTimestampTextView.setGravity(Gravity.CENTER_VERTICAL);

        setTextAlignment(TEXT_ALIGNMENT_TEXT_START);

        // For today cells, screen readers hear the timestamp followed by the month, for example
        // "12 Mar" with the default "d" and "MMM" formats.
        if ((mTimeState == TimelineTimeState.TODAY_EVENT || mTimeState == TimelineTimeState.TODAY_NO_EVENT) && mTimestamp != null) {
            StringBuilder descriptionBuilder = new StringBuilder(mTimestamp);
            descriptionBuilder = descriptionBuilder.append(" ").append(mMonth);
            mTimestampTextView.setContentDescription(descriptionBuilder);
        }
    }

    /**
     * Sets the text appearance for the timestamp text.
     *
     * @param attr text appearance style resource id.
     */
    public void setTimestampTextAppearance(int attr) {
        mTimestampTextAppearance = attr;
        mTimestampPaint = createTextPaint(mTimestampTextAppearance);

        if (mTimestamp != null && mShouldDisplayTimestamp) {
            configureTimestampLayout();
            mTimestampTextView.invalidate();
        }
    }

    /**
     * Gets the timestamp type of this cell.
     *
     * @return enum value for the timestamp type.
     */
    public TimelineCellTimestampType getTimestampType() {
        return mTimestampType;
    }

    /**
     * Sets the timestamp type of this cell. Set timestamp to display as date, time or day of the month.
     *
     * @param timestampType the timestamp type from TimelineCellTimestampType
     */
    public void setTimestampType(TimelineCellTimestampType timestampType) {
        mTimestampType = timestampType;
        // Re-running setDueDate with the current dates reformats the timestamp text for the new
        // type.
        setDueDate(mStartDate, mEndDate);
    }

    /**
     * Gets the start date.
     *
     * @return the date used for the cell's display date, based on the timestamp type.
     */
    public Date getStartDate() {
        return mStartDate;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    /**
     * Sets the display date of the cell, which is used to display the timestamp.
     *
     * @param dueDate the date used as display date, based on the timestamp type.
     */
    public void setDueDate(Date dueDate) {
        this.setDueDate(dueDate, dueDate);
    }

    /**
     * Sets the start date and end date of the cell, which is used to display the timestamp.
     *
     * @param startDate the start date used as display date, based on the timestamp type.
     * @param endDate   the end date used as display date, based on the timestamp type.
     */
    public void setDueDate(Date startDate, Date endDate) {
        // A null start date means "now", and a null end date means "same as start". recycle()
        // relies on this, so a recycled cell shows today's date rather than an empty timestamp.
        if (startDate == null) {
            startDate = Calendar.getInstance().getTime();
        }
        mStartDate = startDate;
        if (endDate == null) {
            endDate = mStartDate;
        }
        mEndDate = endDate;

        // Dates given in reverse order are swapped, so mStartDate is never after mEndDate. For
        // example, start 10 March and end 5 March are stored as 5 March to 10 March.
        if (mStartDate.compareTo(mEndDate) > 0) {
            Date temp = mStartDate;
            mStartDate = mEndDate;
            mEndDate = temp;
        }
        // The timestamp and month text always come from the start date, after the swap.
        setTimestamp(getDayTime(mStartDate));

        if (mMonthFormatter != null) {
            setMonth(mMonthFormatter.format(mStartDate));
        }
    }

    /**
     * Gets formatted timestamp of the cell, based on the date set to the cell.
     *
     * @return the formatted CharSequence timestamp for the cell, based on the date.
     */
    public String getDayTime(Date date) {
        // Returns an empty string for a null date, or when the formatter for the current type has
        // not been set.
        String result = "";
        if (date != null) {
            if (mTimestampType == TimelineCellTimestampType.TIME) {
                if (mTimeFormatter != null) {
                    result = mTimeFormatter.format(date);
                }
            } else if (mTimestampType == TimelineCellTimestampType.DAY_DATE) {
                if (mDayDateFormatter != null) {
                    result = mDayDateFormatter.format(date);
                }
            } else {
                if (mTimestampType == TimelineCellTimestampType.DATE) {
                    if (mDateFormatter != null) {
                        result = mDateFormatter.format(date);
                    }
                } else {
                    // Every type other than DATE, TIME and DAY_DATE, including TODAY and
                    // DUPLICATE, shows the day of the month with a new default-locale "d"
                    // formatter, e.g. "5" for the 5th. The configured date formatter is not used
                    // for these types.
                    result = new SimpleDateFormat("d").format(date);
                }
            }
        }
        return result;
    }

    public DateFormat getDateFormat() {
        return mDateFormatter;
    }

    /**
     * Set the DateFormat using a pattern string, which is used to format the date.
     *
     * @param formatString the formatString that describes the format.
     */
    public void setDateFormat(String formatString) {
        // A null pattern is ignored and the previous formatter kept. An invalid pattern makes the
        // SimpleDateFormat constructor throw IllegalArgumentException. The other string-based
        // format setters behave the same way.
        if (formatString != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(formatString);
            setDateFormat(dateFormat);
        }
    }

    /**
     * Set the DateFormat for the cell, which is used to format the date to display on the timestamp.
     *
     * @param dateFormat the DateFormat to set.
     */
    public void setDateFormat(DateFormat dateFormat) {
        // A null formatter is ignored. Binding data without a format therefore keeps the current
        // formatter, which after recycle() is the styled default.
        if (dateFormat != null) {
            mDateFormatter = dateFormat;
            setTimestamp(getDayTime(mStartDate));
        }
    }

    public DateFormat getTimeFormat() {
        return mTimeFormatter;
    }

    /**
     * Set the TimeFormat using a pattern string, which is used to format the time.
     *
     * @param formatString the formatString that describes the format.
     */
    public void setTimeFormat(String formatString) {
        if (formatString != null) {
            SimpleDateFormat timeFormat = new SimpleDateFormat(formatString);
            setTimeFormat(timeFormat);
        }
    }

    /**
     * Set the TimeFormat for the cell, which is used to format the time to display on the timestamp.
     *
     * @param timeFormat the TimeFormat to set.
     */
    public void setTimeFormat(DateFormat timeFormat) {
        if (timeFormat != null) {
            mTimeFormatter = timeFormat;
            setTimestamp(getDayTime(mStartDate));
        }
    }

    public DateFormat getDayDateFormat() {
        return mDayDateFormatter;
    }

    /**
     * Set the DayDateFormat using a pattern string, and the DayDateFormat will format the date to display as day of the month.
     *
     * @param formatString the formatString that describes the format.
     */
    public void setDayDateFormat(String formatString) {
        if (formatString != null) {
            SimpleDateFormat dayDateFormat = new SimpleDateFormat(formatString);
            setDayDateFormat(dayDateFormat);
        }
    }

    /**
     * Set the DayDateFormat for the cell, which is used to format the date to display as day of the month.
     *
     * @param dayDateFormat the DayDateFormat to set.
     */
    public void setDayDateFormat(DateFormat dayDateFormat) {
        if (dayDateFormat != null) {
            mDayDateFormatter = dayDateFormat;
            setTimestamp(getDayTime(mStartDate));
        }
    }

    public DateFormat getMonthFormat() {
        return mMonthFormatter;
    }

    /**
     * Set the MonthFormat using a pattern string, and the MonthFormat will format the date to display as month of the cell.
     *
     * @param formatString the formatString that describes the format.
     */
    public void setMonthFormat(String formatString) {
        if (formatString != null) {
            SimpleDateFormat monthFormat = new SimpleDateFormat(formatString);
            setMonthFormat(monthFormat);
        }
    }

    /**
     * Set the MonthFormat for the cell, which is used to format the date to display as month of the cell.
     *
     * @param monthFormat the MonthFormat to set.
     */
    public void setMonthFormat(DateFormat monthFormat) {
        if (monthFormat != null) {
            mMonthFormatter = monthFormat;
            // The start date is null only before the first setDueDate call; the month is filled in
            // when a date arrives.
            if (mStartDate != null) {
                setMonth(mMonthFormatter.format(mStartDate));
            }
        }
    }

    /**
     * Gets the Month text of the cell.
     *
     * @return the CharSequence associated with the Month of the cell.
     */
    public CharSequence getMonth() {
        return mMonth;
    }

    /**
     * Sets the month text for this cell.
     *
     * @param month the month as a CharSequence.
     */
    protected void setMonth(CharSequence month) {
        mMonth = month;
        // As with the timestamp, a hidden timestamp column only stores the month text. The layout
        // is built later in onMeasure for MARKER cells.
        if (mShouldDisplayTimestamp) {
            this.configureMonthLayout();

            mMonthTextView.requestLayout();
            mMonthTextView.invalidate();
        }
    }

    /**
     * This method creates the text of month's StaticLayout.
     */
    protected void configureMonthLayout() {
        setTextAlignment(TEXT_ALIGNMENT_CENTER);

        mMonthLayout = obtainStaticLayout(mMonth, mMonthPaint, (int) mTimestampWidth, 1, mMonthHeight);

        // Create and configure StaticLayoutTextView
        mMonthTextView = setTextView(mMonthTextView, mMonthLayout);

        // Adjust parameters of the text within the StaticLayoutTextView
        mMonthTextView.setPadding(0, (int) (getResources().getDimension(R.dimen.timeline_padding_top) + mMonthPadding), 0, (int) mMonthPadding);
        mMonthTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        mMonthTextView.setBackgroundColor(MaterialColors.getColor(this, R.attr.sap_fiori_color_s0, getResources().getColor(R.color.sap_ui_background_color, null)));

        setTextAlignment(TEXT_ALIGNMENT_TEXT_START);
    }


    /**
     * Sets the text appearance for the month text.
     *
     * @param attr text appearance style resource id.
     */
    public void setMonthTextAppearance(int attr) {
        mMonthTextAppearance = attr;
        mMonthPaint = createTextPaint(mMonthTextAppearance);

        if (mMonth != null && mShouldDisplayTimestamp) {
            configureMonthLayout();
            mMonthTextView.invalidate();
        }
    }

    /**
     * Returns whether the cell's timestamp is being shown
     *
     * @return whether the cell's timestamp is being shown
     */
    public boolean getShouldDisplayTimestamp() {
        return mShouldDisplayTimestamp;
    }

    /**
     * Sets whether the cell should show the timestamp
     *
     * @param shouldDisplayTimestamp whether the cell should show the timestamp
     */
    public void setShouldDisplayTimestamp(boolean shouldDisplayTimestamp) {
        // Only requests a relayout; the timestamp and month layouts are rebuilt on the next
        // measure.
        if (mShouldDisplayTimestamp != shouldDisplayTimestamp) {
            mShouldDisplayTimestamp = shouldDisplayTimestamp;
            this.requestLayout();
            this.invalidate();
        }
    }

    /**
     * Adds a child system view, generating suitable layout params when needed.
     *
     * @param view the child system view to be added.
     */
    @Override
    protected void addSystemView(View view) {
        // Existing params are kept if this layout accepts them and converted otherwise; views
        // without params get defaults.
        LayoutParams p = view.getLayoutParams();
        if (p == null) {
            p = this.generateDefaultLayoutParams();
        } else {
            if (!this.checkLayoutParams(p)) {
                p = this.generateLayoutParams(p);
            }
        }
        addView(view, p);
    }

    /**
     * Sets the paint that is used for drawing the today circle within each timeline cell.
     *
     * @param paint the Paint that is used to draw the today circle
     */
    public void setTodayPaint(Paint paint) {
        mTodayPaint = paint;
    }

    /**
     * Sets the paint that is used to draw the today line
     *
     * @param paint the today line Paint
     */
    public void setTodayLinePaint(Paint paint) {
        mTodayLinePaint = paint;
    }

    /**
     * Sets the color that is used to draw the today circle
     *
     * @param color the color for the paint
     */
    public void setTodayColor(int color) {
        // Changes the current paint in place, including one supplied through setTodayPaint. No
        // redraw is requested.
        mTodayPaint.setColor(color);
    }

    /**
     * Sets the color that is used to draw the today line
     *
     * @param color the color for the today line.
     */
    public void setTodayLineColor(int color) {
        mTodayLinePaint.setColor(color);
    }

    /**
     * Sets the chronology bar type.
     *
     * @param lineType the type for chronology bar
     */
    public void setChronologyBarType(TimelineLineView.LineType lineType) {
        mChronologyBar.initLine(lineType);
    }

    /**
     * Gets the line width for the chronology bar.
     *
     * @return the line width.
     */
    public float getTimelineLineWidth() {
        return mTimelineLineWidth;
    }

    /**
     * Sets the line width for the chronology bar.
     *
     * @param width the line width
     */
    public void setTimelineLineWidth(float width) {
        // Check for negative width
        mTimelineLineWidth = (int) width < 0 ? 0 : width;
        mChronologyBar.setWidth(width);
    }

    /**
     * Gets the drawable for the node in the chronology bar.
     *
     * @return the drawable.
     */
    public Drawable getTimelineNode() {
        return mChronologyBar.getTimelineNode();
    }

    /**
     * Sets the drawable for the node in the chronology bar.
     * @param node the drawable
     */
    public void setTimelineNode(Drawable node) { mChronologyBar.setTimelineNode(node); }

    /**
     * Sets the drawable for the node in the chronology bar. And sets the size.
     * @param node the drawable
     * @param size Intrinsic height and width of the drawable.
     */
    public void setTimelineNode(Drawable node, int size) { mChronologyBar.setTimelineNode(node, size); }

    /**
     * Sets the color of the timeline node.
     *
     * @param color the color of the timeline node.
     */
    public void setTimelineNodeColor(int color) {
        mChronologyBar.setTimelineNodeColor(color);
    }

    /**
     * Get the size of the timeline node.
     *
     * @return the size of the timeline node.
     */
    public float getNodeSize() {
        return mChronologyBar.getNodeSize();
    }

    /**
     * Sets the size of the timeline node.
     * @param size the size of the timeline node.
     */
    public void setNodeSize(float size) {
        mChronologyBar.setNodeSize(size);
    }

    /**
     * Sets the start line for the chronology bar.
     * @param line The drawable representing the start line.
     */
    public void setStartLine(Drawable line) { mChronologyBar.setStartLine(line); }

    /**
     * Sets the end line for the chronology bar.
     * @param line The drawable representing the end line.
     */
    public void setEndLine(Drawable line) { mChronologyBar.setEndLine(line); }

    /**
     * Sets the start line for the chronology bar.
     * @param resId The resource identifier of the drawable.
     */
    public void setStartLine(int resId) { mChronologyBar.setStartLine(resId); }

    /**
     * Sets the end line for the chronology bar.
     * @param resId The resource identifier of the drawable.
     */
    public void setEndLine(int resId) { mChronologyBar.setEndLine(resId); }

    /**
     * Sets the size of the timeline line.
     * @param size the size of the timeline line.
     */
    public void setLineSize(float size) {
        mChronologyBar.setLineSize(size);
    }

    /**
     * Sets the start and end padding of the timeline line.
     * @param padding the start and end padding of the timeline line.
     */
    public void setLinePadding(float padding) {
        mChronologyBar.setLinePadding(padding);
    }

    /**
     * Returns the timeline cell state of the cell
     *
     * @return the timeline cell state of the cell.
     */
    public TimelineCellState getState() {
        return mState;
    }

    /**
     * Sets the timeline cell state of the cell. A null state is treated as NOT_SPECIFIED.
     *
     * @param state the timeline cell state.
     */
    public void setState(TimelineCellState state) {
        if (state == null) {
            state = TimelineCellState.NOT_SPECIFIED;
        }
        mState = state;
        // The chronology bar receives the same state, so this must not be called before
        // mChronologyBar has been created.
        mChronologyBar.setState(state);
    }

    /**
     * Gets the time state of the cell in the timeline.
     * @return the time state of the cell in the timeline.
     */
    public TimelineTimeState getTimeState() { return mTimeState; }

    /**
     * Sets the time state of the cell in the timeline.
     * @param timeState time state of the cell, could be PAST, FUTURE, TODAY_NO_EVENT or TODAY_EVENT
     */
    public void setTimeState(TimelineTimeState timeState) { mTimeState = timeState; }

    /**
     * Returns order type of the timeline.
     * @return first/middle/last/before month.
     */
    public TimelineOrderType getOrderType() { return mOrderType; }

    /**
     * Sets order type of the timeline: first, middle, last, before month.
     * @param orderType order type of the timeline: first, middle, last, before month
     */
    public void setOrderType(TimelineOrderType orderType) { mOrderType = orderType; }

    /**
     * Asks one of the children to measure itself, taking into account both the Constrained measure specification
     * requirements and any padding and margins that have been supplied.
     * By default, children are given the opportunity to be as wide as they want.
     * If the widthBound is set this becomes the maximum width of the child's property.
     * The height behavior is equivalent to the width.
     *
     * @param child The child to measure.
     * @param parentWidthMeasureSpec  The width requirements for this view.
     * @param widthUsed               Extra space that has been used up by the parent
     *                                horizontally (possibly by other children of the parent)
     * @param widthBound              The maximum widthUsed for the child as an absolute value.
     *                                If set to -ve, then the LayoutParams values are applied
     *                                which allows a value of MATCH_PARENT.
     * @param parentHeightMeasureSpec The height requirements for this view.
     * @param heightUsed              Extra space that has been used up by the parent
     *                                vertically (possibly by other children of the parent)
     * @param heightBound             The maximum height for the child as an absolute value.
     *                                If set to -ve, then the LayoutParams values are applied
     *                                which allows a value of MATCH_PARENT.
     */
    protected void measureChildConstrained(View child, int parentWidthMeasureSpec, int widthUsed, int widthBound, int parentHeightMeasureSpec, int heightUsed, int heightBound) {
        final LayoutParams childLayoutParams = child.getLayoutParams();
        // This view's own padding is added to the space already used.
        int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
            getPaddingLeft() + getPaddingRight() + widthUsed, childLayoutParams.width);
        int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec,
            getPaddingTop() + getPaddingBottom() + heightUsed, childLayoutParams.height);

        int widthMode = MeasureSpec.getMode(childWidthMeasureSpec);
        // Example: with an AT_MOST 300 spec, a bound of 200 becomes EXACTLY 200 and a bound of 400
        // becomes EXACTLY 300. With UNSPECIFIED, the bound is used as is. A negative bound leaves
        // the spec unchanged.
        if ((widthMode != MeasureSpec.EXACTLY) && (widthBound >= 0)) {
            // If the measured state goes to EXACTLY then this takes effect and must be
            // less or equal to bound
            if (widthMode == MeasureSpec.AT_MOST)
                widthBound = Math.min(MeasureSpec.getSize(childWidthMeasureSpec), widthBound);
            childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthBound, MeasureSpec.EXACTLY);
        }

        int heightMode = MeasureSpec.getMode(childHeightMeasureSpec);
        if ((heightMode != MeasureSpec.EXACTLY) && (heightBound >= 0)) {
            if (heightMode == MeasureSpec.AT_MOST)
                heightBound = Math.min(MeasureSpec.getSize(childHeightMeasureSpec), heightBound);
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightBound, MeasureSpec.EXACTLY);
        }

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    /**
     * Check if a click event was on the timelineCellView card, display ripple effect if appropriate.
     *
     * @param ev       the click event.
     * @param itemView the candidate of TimelineCellView.
     * @return whether the card was clicked.
     */
    public boolean isCardClicked(MotionEvent ev, final View itemView) {
        if (itemView instanceof TimelineCellView) {
            int[] itemLocation = new int[2];
            // The card bounds and the touch point are both in screen coordinates, since getRawX
            // and getRawY are screen-relative.
            mCardView.getLocationOnScreen(itemLocation);
            Rect itemRect = new Rect(itemLocation[0], itemLocation[1], itemLocation[0] + mCardView.getWidth(), itemLocation[1] + mCardView.getHeight());
            float touchX = ev.getRawX();
            float touchY = ev.getRawY();

            // Touch coordinates are truncated to whole pixels.
            if (itemRect.contains(Float.valueOf(touchX).intValue(), Float.valueOf(touchY).intValue())) {
                // Set rippleEffect if item is active
                final Drawable d = mCardView.getForeground();
                if (d instanceof RippleDrawable) {
                    final RippleDrawable rd = (RippleDrawable) d;
                    // The hotspot is converted to the card's own coordinates.
                    rd.setHotspot(touchX - itemLocation[0], touchY - itemLocation[1]);
                    rd.setState(new int[] {
                        android.R.attr.state_pressed,
                        android.R.attr.state_enabled});

                    // The pressed state is cleared after 200 ms on the calling thread's looper, so
                    // the ripple flashes briefly. The calling thread must have a Looper for this
                    // Handler.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rd.setState(new int[] {});
                        }
                    }, 200);
                }
                // A touch inside the card counts as a click even when the foreground is not a
                // RippleDrawable.
                return true;
            }
        }
        return false;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Every cell reports the same fixed text. Today's date is exposed through the timestamp
        // view's content description instead.
        info.setText(getContext().getResources().getString(R.string.timeline_cell_content_description));
    }
}
