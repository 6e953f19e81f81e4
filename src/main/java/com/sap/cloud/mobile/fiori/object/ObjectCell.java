package com.sap.cloud.mobile.fiori.object;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.FontRes;
import androidx.annotation.IntDef;
import androidx.annotation.StringRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.color.MaterialColors;
import com.sap.cloud.mobile.fiori.R;
import com.sap.cloud.mobile.fiori.common.StaticLayoutTextView;
import com.sap.cloud.mobile.fiori.common.Tag;
import com.sap.cloud.mobile.fiori.common.Utility;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * ObjectCell displays a headline with an optional subheadline, an optional
 * footnote, optional tags, an optional description, optional statuses, icons
 * and attribute icons, and an optional detail image with an optional secondary
 * action. An unread icon can be shown next to the headline.
 * </p>
 */
public class ObjectCell extends AbstractEntityCell {

    /*
     * Multiplier of the line height above which a text view counts as one line.
     */
    private static final float ONE_LINE_MULT = 0.5f;

    /*
     * Multiplier of the line height above which a text view counts as two lines.
     */
    private static final float TWO_LINE_MULT = 1.5f;

    /*
     * Multiplier of the line height above which a text view counts as three lines.
     */
    private static final float THREE_LINE_MULT = 2.5f;

    /*
     * Default duration of the show animation, in milliseconds.
     */
    public static final int SHOW_DURATION = 200;

    /*
     * Default duration of the dismiss animation, in milliseconds.
     */
    public static final int DISMISS_DURATION = 150;

    /*
     * The maximum number of status layouts.
     */
    private static final int MAX_STATUS_NUMBER = 2;

    /*
     * Built-in negative status icon.
     */
    public static final int NEGATIVE = R.drawable.ic_negative;

    /*
     * Built-in critical status icon.
     */
    public static final int CRITICAL = R.drawable.ic_critical;

    /*
     * Built-in positive status icon.
     */
    public static final int POSITIVE = R.drawable.ic_positive;

    /*
     * The maximum number of icon layouts.
     */
    private static final int MAX_ICON_NUMBER = 2;

    /*
     * The logger for ObjectCell.
     */
    private static final Logger logger = LoggerFactory.getLogger(ObjectCell.class);

    /*
     * The footnotes text.
     */
    private CharSequence mFootnote;

    /*
     * The text paint for footnotes.
     */
    private TextPaint mFootnotePaint;

    /*
     * The static layout for footnotes.
     */
    protected StaticLayout mFootnoteLayout;

    /*
     * The static text view for footnotes.
     */
    protected StaticLayoutTextView mFootnoteTextView;

    /*
     * The maximum number of footnote lines.
     */
    protected int mFootnoteLines;

    /*
     * The measured text width of the footnote.
     */
    protected int mFootnoteWidth;

    /*
     * Primary footnote text style resource
     */
    private int mFootnoteTextAppearance;

    /*
     * Cached footnote lines property set in XML (no data binding)
     */
    private int mCachedFootnoteLines;

    /*
     * Cached footnote text appearance style set in XML (no data binding)
     */
    private int mCachedFootnoteTextAppearance;

    /*
     * A flag of whether to preserve icon stack spacing
     */
    private boolean mCachedPreserveIconStackSpacing;

    /*
     * A flag of whether to preserve icon image container
     */
    private boolean mCachedPreserveIconImageContainer;

    /*
     * To lock the status width.
     */
    private int mCachedStatusWidth;

    /*
     * A flag of whether status width need to change dynamically.
     */
    private boolean mCachedDynamicStatusWidth;

    //Keyline 1: Width of the detail image area (with margin)
    private int mKeylineIndentOne;
    //Keyline 2: Keyline 1 plus width of the icon stack (with margin)
    private int mKeylineIndentTwo;

    //Cached until ready to finish initializing rest of cell
    private CharSequence mCachedFootnote;
    private Drawable mCachedActionImage;
    private CharSequence mCachedSecondaryActionDescription;
    private Drawable mCachedUnreadIcon;
    private boolean mCachedActionTopAlign;

    /*
     * The secondary action click listener.
     */
    private View.OnClickListener mSecondaryActionOnClickListener;

    /*
     * A image button to represent a secondary action view.
     */
    private ImageButton mSecondaryActionView;

    /*
     * Touch area of the secondary action view.
     */
    private Rect mSecondaryActionRect;

    /*
     * A flag of whether to align secondary action top on first text.
     */
    private boolean mActionTopAlign;

    /*
     * A flag of whether status width need to change dynamically.
     */
    private boolean mDynamicStatusWidth;

    /*
     * A list of status views.
     */
    protected List<View> mStatusViews;

    /*
     * A list of removed status views.
     */
    protected List<View> mRemovedStatusViews;

    /*
     * A list of status labels.
     */
    protected List<View> mStatusLabelViews;

    /*
     * For each status, whether its icon is placed before its label.
     */
    protected List<Boolean> mStatusIconsPlacements;

    /*
     * A list of icon views.
     */
    private List<View> mIconViews = new ArrayList<>();

    /*
     * A list of removed icon views.
     */
    private List<View> mRemovedIconViews = new ArrayList<>();

    /*
     * Colors of the icon stack items.
     */
    private List<Integer> mIconColors = new ArrayList<>(Arrays.asList(0, 0, 0));

    /*
     * a list of status colors
     */
    protected List<Integer> mStatusColors;

    // List to save the attribute icon view
    protected List<View> mAttributeIconViews;

    // List to save the removed attribute icon view
    private List<View> mRemovedAttributeIconViews;

    // List to save colors of attribute icon views
    private List<Integer> mAttributeIconColors;

    /*
     * A list of tag views.
     */
    protected List<View> mTagViews;

    /*
     * A list of tag tints.
     */
    protected List<Integer> mTagTints;

    /*
     * A list of tag text colors.
     */
    protected List<Integer> mTagColors;

    /*
     * The maximum width of the status column.
     */
    protected int mMaxStatusSize;

    /**
     * Fixed status column width, used only when positive and dynamic width is off.
     */
    protected int mStatusWidth;

    /*
     * The selection check box.
     */
    protected CheckBox mCheckBox;

    /*
     * The width of the selection check box.
     */
    private int mCheckBoxWidth;

    /*
     * The width for icon stack layout with margin.
     */
    private int mIconStackWidthWithMargin;

    /*
     * The width for icon stack layout without margin.
     */
    private int mIconStackWidth;

    /*
     * The text size for icon stack layout.
     */
    private float mIconTextSize;

    /*
     * The line height for icon stack layout.
     */
    private int mIconLineHeight;

    // The text size for tag layout.
    private float mTagTextSize;

    // The line height for tag layout.
    protected int mTagLineHeight;

    /*
     * The vertical paddings for icons and text layout.
     */
    private int mIconVerticalPadding;

    /*
     * The vertical paddings for status layout.
     */
    protected int mStatusVerticalPadding;

    /*
     * The vertical paddings for non-headline layout.
     */
    private int mTextVerticalPadding;

    /*
     * The text size for status layout.
     */
    protected float mStatusTextSize;

    /*
     * The line height for status layout.
     */
    protected int mStatusLineHeight;

    // The default status text color.
    protected int mDefaultStatusTextColor;

    // The default icon label color.
    private int mDefaultIconLabelColor;

    // The default icon color.
    private int mDefaultIconColor;

    // The default tag text color.
    protected int mDefaultTagTextColor;

    // A flag of whether to preserve icon stack spacing
    private boolean mPreserveIconStackSpacing;

    // A flag of whether to preserve icon image container
    private boolean mPreserveIconImageContainer;

    // A flag of whether ObjectCell is selectable.
    protected boolean mIsSelectable;

    // A flag of whether checkbox is animating.
    protected boolean mIsAnimating;

    // A flag of whether checkbox is showing.
    protected boolean mIsShown;

    // A flag of whether checkbox is dismissing.
    protected boolean mIsDismissing;

    // The unread icon next to the headline.
    protected ImageView mUnreadIcon;

    // Description line count computed for asynchronous rendering.
    private int mDescLineCount;

    // Width taken at the trailing side by statuses, attribute icons and the secondary action.
    private int mEndWidth;

    /**
     * Adds the height of the tag row to the height already used by the text block above it.
     */
    protected class TagMeasurement {
        private int mHeightUsed;
        private int mChildState;
        private int mLinesUsed;
        /* Constructor */
        public TagMeasurement(int heightUsed, int childState) {
            mHeightUsed = heightUsed;
            mChildState = childState;
        }
        /* Constructor */
        public TagMeasurement(int heightUsed,  int childState, int linesUsed) {
            mHeightUsed = heightUsed;
            mChildState = childState;
            mLinesUsed = linesUsed;
        }
        public int getHeightUsed() {
            return mHeightUsed;
        }

        public int getChildState() {
            return mChildState;
        }

        /**
         * Tags share one row, so only the tallest tag adds to the height, plus a tiny margin above
         * it. With no tag laid out, the height is unchanged.
         */
        public TagMeasurement invoke() {
            int largestTagHeight = 0;
            for (int i = 0; i < mTagViews.size(); i++) {
                View tagView = mTagViews.get(i);
                if (shouldLayout(tagView)) {
                    // Tag views are measured with the fixed tag line height read from resources
                    measureTextWrapped(tagView, LayoutParams.MATCH_PARENT, mTagLineHeight);
                    int tagWidth = tagView.getMeasuredWidth();
                    int horizontalMargins = getHorizontalMargins(tagView);
                    int tagViewWidth = tagWidth + horizontalMargins + mSmallMargin;
                    largestTagHeight = Math.max(tagView.getMeasuredHeight() + getVerticalMargins(tagView), largestTagHeight);
                    mChildState = combineMeasuredStates(mChildState, tagView.getMeasuredState());
                }
            }
            if (largestTagHeight > 0) {
                mHeightUsed += largestTagHeight + mTinyMargin;
            }
            return this;
        }
    }

    /**
     * Measures the icon stack.
     */
    protected class IconStackMeasurement {
        private int mWidthUsed;
        private int mHeightUsed;
        private int mChildState;
        private int mIconLimit;

        public IconStackMeasurement(int widthUsed, int childState, int iconLimit) {
            mWidthUsed = widthUsed;
            mChildState = childState;
            mIconLimit = iconLimit;
        }

        public int getWidthUsed() {
            return mWidthUsed;
        }

        public int getHeightUsed() {
            return mHeightUsed;
        }

        public int getChildState() {
            return mChildState;
        }

        /**
         * Image icons take the small icon size and text icons the icon line height, each followed
         * by vertical padding, and the heights add up.
         */
        public IconStackMeasurement invoke() {
            int maxWidth = mIconStackWidth;
            // Icons are stacked vertically, so their heights add up
            mHeightUsed = 0;
            for (int i = 0; i < mIconViews.size() && i < mIconLimit; i++) {
                View iconView = mIconViews.get(i);
                if (shouldLayout(iconView)) {
                    if (iconView instanceof ImageView) {
                        measureChildFixed(iconView, mSmallIconSize, mSmallIconSize);
                        mHeightUsed += mSmallIconSize;
                    } else {
                        measureChildFixed(iconView, maxWidth, mIconLineHeight);
                        mHeightUsed += mIconLineHeight;
                        if (i == 0) {
                            mHeightUsed += (int) getResources().getDimension(R.dimen.object_cell_status_offset);
                        }
                    }
                    mHeightUsed += mIconVerticalPadding;
                    mChildState = combineMeasuredStates(mChildState, iconView.getMeasuredState());
                }
            }
            // Removes the padding after the last icon. The clamp to 0 keeps an empty stack from
            // reporting a negative height.
            mHeightUsed = Math.max(0, mHeightUsed - mIconVerticalPadding);
            // The column width is reserved when any icon is shown or spacing is preserved, so text
            // keeps the same indent without icons.
            if (shouldLayout(mIconViews) || mPreserveIconStackSpacing) {
                mWidthUsed += mIconStackWidthWithMargin;
            }
            return this;
        }
    }

    /**
     * Status view measurements may occur at different times for different situations requiring
     * same logic of reading data and measurement required in multiple methods
     * Bundle this numbers and small chunk of logic into common class
     */
    protected class StatusMeasurement {
        protected int mWidthMeasureSpec;
        protected int mHeightMeasureSpec;
        protected int mWidthUsed;
        protected int mStatusHeight;
        protected int mChildState;
        protected int mStatusLimit;
        protected int mHPadding;
        protected int mVPadding;
        protected int mColumnPadding;
        protected int mFinalWidth;

        /* Constructor */
        public StatusMeasurement( int widthMeasureSpec, int heightMeasureSpec, int widthUsed, int childState, int statusLimit, int horizontalPadding, int verticalPadding, int columnPadding) {
            mWidthMeasureSpec = widthMeasureSpec;
            mHeightMeasureSpec = heightMeasureSpec;
            mWidthUsed = widthUsed;
            mChildState = childState;
            mStatusLimit = statusLimit;
            mHPadding = horizontalPadding;
            mVPadding = verticalPadding;
            mColumnPadding = columnPadding;
        }

        public int getWidthUsed() {
            return mWidthUsed;
        }

        public int getStatusWidth() {
            return mFinalWidth;
        }

        public int getStatusHeight() {
            return mStatusHeight;
        }

        public int getChildState() {
            return mChildState;
        }

        /**
         * The loop is capped at the smallest of the two-status maximum, the line-dependent limit
         * and the number of status slots. For example, a one-line cell with two statuses measures
         * only the first. maxWidth holds that count first and is then reused as the column width.
         */
        public StatusMeasurement invoke() {
            int maxWidth = MAX_STATUS_NUMBER;
           int iterationValue = Math.min(maxWidth, mStatusLimit);
            iterationValue = Math.min(mStatusViews.size(), iterationValue);
            int largestStatusWidth = 0;
            // A fixed mStatusWidth applies only when it is positive and dynamic width is off, and
            // even then it is capped by mMaxStatusSize. For example, 100 against 160 gives 100,
            // and 0 gives 160.
            maxWidth = mStatusWidth > 0 && !mDynamicStatusWidth ? Math.min(mStatusWidth, mMaxStatusSize) : mMaxStatusSize;
            mStatusHeight = 0;

            for (int i = 0; i < iterationValue; i++) {
                View statusView = mStatusViews.get(i);
                if (shouldLayout(statusView)) {
                    boolean isImage = statusView instanceof ImageView;
                    if (isImage) {
                        measureChildFixed(statusView, mSmallIconSize, mSmallIconSize);
                        mStatusHeight += mSmallIconSize + mStatusVerticalPadding;
                        float headlineHeight = mHeadlineHeight;
                        int statusViewHeight = statusView.getMeasuredHeight();
                    } else {
                        // Reserving full maxWidth for status; a too-long status is ellipsized
                        if (mDynamicStatusWidth) {
                            measureDynamicStatus(statusView, mWidthMeasureSpec, mWidthUsed, maxWidth, mHeightMeasureSpec, 0, LayoutParams.WRAP_CONTENT, mHPadding, mVPadding);
                        } else {
                            measureChildConstrained(statusView, mWidthMeasureSpec, mWidthUsed, maxWidth, mHeightMeasureSpec, 0, LayoutParams.WRAP_CONTENT, mHPadding, mVPadding);
                        }
                        int statusLineHeight = ((TextView) statusView).getLineHeight();
                        mStatusHeight += statusLineHeight;
                        int headlineBaseline = shouldLayout(mHeadlineTextView) ? mHeadlineTextView.getBaseline() : 0;
                        int statusBaseline = statusView.getBaseline();
                    }
                    View labelView = null;
                    if (i < mStatusLabelViews.size()) {
                        labelView = mStatusLabelViews.get(i);
                    }
                    int mediumMargin =  (int)getResources().getDimension(R.dimen.object_cell_status_label_padding);
                    if (labelView != null) {
                        // Room left for the label beside the status. When nothing remains, the
                        // label is not measured in this pass and keeps the size it last had.
                        int textWidth = maxWidth - statusView.getMeasuredWidth() - mediumMargin;
                        ViewGroup.MarginLayoutParams labelViewLayoutParam = (MarginLayoutParams) labelView.getLayoutParams();
                        if (textWidth > 0) {
                            labelView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST),
                                    getChildMeasureSpec(mHeightMeasureSpec, mVPadding + labelViewLayoutParam.topMargin + labelViewLayoutParam.bottomMargin, labelViewLayoutParam.height));
                        }
                    }
                    // status text view
                    mStatusHeight += (int)getResources().getDimension(R.dimen.object_cell_status_offset);
                    // Only image statuses add their label width; a text status is measured alone.
                    int labelViewWidth = labelView != null && isImage ? labelView.getMeasuredWidth() + mediumMargin : 0;
                    int measuredWidth = statusView.getMeasuredWidth() + labelViewWidth + getHorizontalMargins(statusView);
                    largestStatusWidth = Math.max(measuredWidth, largestStatusWidth);
                    mChildState = combineMeasuredStates(mChildState, statusView.getMeasuredState());
                }
            }
            if (largestStatusWidth > 0) {
                // The column is as wide as its widest status, up to mMaxStatusSize. A fixed width
                // replaces that: with a fixed width of 100, a 60 pixel status still takes 100.
                mFinalWidth = Math.min(largestStatusWidth, mMaxStatusSize);
                if (mStatusWidth > 0 && !mDynamicStatusWidth) {
                    mFinalWidth = mStatusWidth;
                }
                // Adds the column plus the padding between it and the text. Callers compare
                // widthUsed before and after to tell whether any status took width.
                mWidthUsed += mFinalWidth + mColumnPadding;
                // The vertical padding added after an image status is dropped when that status is
                // the last one measured, as nothing follows it in the column.
                if( mStatusViews.get(iterationValue - 1 ) instanceof  ImageView ) {
                    mStatusHeight = mStatusHeight - mStatusVerticalPadding;
                }
            }
            // When the cell has more lines than statuses and attribute icons exist, one small icon
            // row is reserved below the statuses. The padding removed just above is put back so
            // the row is spaced from an image status.
            if (getLayoutLines() - iterationValue > 0 && getNonNullAttributeIconCount() > 0) {
                if (iterationValue > 0 && mStatusViews.get(iterationValue - 1) instanceof ImageView) {
                    mStatusHeight = mStatusHeight + mStatusVerticalPadding;
                }
                mStatusHeight = mStatusHeight + mSmallIconSize;
            }
            return this;
        }
    }

    /**
     * Places the icon stack on the leading side and reports the next free left or right edge for
     * the columns after it.
     */
    protected class IconStackLayout {

        private boolean mIsRtl;
        private int mBaseline;
        private int mHeadlinePaddingTop;
        private int mLeft;
        private int mRight;
        private boolean mHeadlineCenterAligned;
        private boolean mImageCenterAligned;

        public IconStackLayout(boolean isRtl, int headlinePaddingTop, int baseline, int left, int right, boolean headlineCenterAligned, boolean imageCenterAligned) {
            mIsRtl = isRtl;
            mBaseline = baseline;
            mHeadlinePaddingTop = headlinePaddingTop;
            mLeft = left;
            mRight = right;
            mHeadlineCenterAligned = headlineCenterAligned;
            mImageCenterAligned = imageCenterAligned;
        }

        public int getNextLeft() {
            return mLeft;
        }

        public int getNextRight() {
            return mRight;
        }

        public IconStackLayout invoke() {
            int iterationValue = Math.min(getIconLimit(), mIconViews.size());
            boolean firstText = true;

            boolean useCenteredLayout = mImageCenterAligned || mHeadlineCenterAligned;

            // A lone text icon is never centered; it keeps its baseline alignment with the
            // headline.
            if (iterationValue == 1 && mIconViews.get(0) instanceof TextView) {
                useCenteredLayout = false;
            }

            // If using centered layout to align icons with image, calculate new top
            int top = mHeadlinePaddingTop;
            if (useCenteredLayout) {
                int calculatedHeight = 0;
                for (int i = 0; i < iterationValue; i++) {
                    View iconView = mIconViews.get(i);
                    if (iconView != null) {
                        calculatedHeight += iconView.getMeasuredHeight() + mIconVerticalPadding;
                    }
                }
                if (iterationValue > 0) {
                    calculatedHeight -= mIconVerticalPadding;
                }
                // Centers the stack in the cell, but never above the top padding.
                top = (getHeight() - calculatedHeight) / 2;
                if (top < getPaddingTop()) {
                    top = getPaddingTop();
                }
            }
            for (int i = 0; i < iterationValue; i++) {
                View iconView = mIconViews.get(i);
                if (iconView != null && iconView.getVisibility() != View.GONE) {
                    GroupLayoutParams lp = (GroupLayoutParams) iconView.getLayoutParams();
                    // Only the first visible text icon is shifted onto the headline baseline;
                    // later icons follow below it.
                    if (firstText && iconView instanceof TextView && mBaseline > 0 && !useCenteredLayout) {
                        top += mBaseline - ((TextView) iconView).getBaseline();
                        firstText = false;
                    }
                    int bottom = top + iconView.getMeasuredHeight();

                    if (mIsRtl) {
                        iconView.layout(mRight - mIconStackWidth,  top, mRight, bottom);
                    } else {
                        iconView.layout(mLeft, top, mLeft + mIconStackWidth, bottom);
                    }
                    top = bottom + lp.bottomMargin + mIconVerticalPadding;
                }
            }
            // Icons beyond the limit get a zero-size layout, so they take no space and do not
            // draw.
            for (int i = iterationValue; i < mIconViews.size(); i++) {
                View iconView = mIconViews.get(i);
                if (iconView != null) {
                    iconView.layout(0, 0, 0, 0);
                }
            }
            // Same rule as in the measurement: the stack width is consumed when icons are shown or
            // spacing is preserved.
            if (shouldLayout(mIconViews) || mPreserveIconStackSpacing) {
                if (mIsRtl) {
                    mRight -= mIconStackWidthWithMargin;
                } else {
                    mLeft = mLeft + mIconStackWidthWithMargin;
                }
            }
            return this;
        }
    }

    public ObjectCell(Context context) {
        this(context, null);
    }

    public ObjectCell(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.objectCellStyle);
    }

    public ObjectCell(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, R.style.ObjectCell);
    }

    public ObjectCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mStatusViews = new ArrayList<>();
        mRemovedStatusViews = new ArrayList<>();
        mStatusLabelViews = new ArrayList<>();
        // Colors and leading-icon flags start with one slot per status the layout can show.
        // setGroupItemColor can only replace an entry or append at the end, and
        // setStatusLeadingIcon only replaces.
        mStatusColors = new ArrayList<>(Arrays.asList(0, 0));
        mStatusIconsPlacements = new ArrayList<>(Arrays.asList(false, false));
        mAttributeIconViews = new ArrayList<>();
        mRemovedAttributeIconViews = new ArrayList<>();
        mAttributeIconColors = new ArrayList<>(Arrays.asList(0, 0));
        mTagViews = new ArrayList<>();
        mTagTints = new ArrayList<>();
        mTagColors = new ArrayList<>();
        // XML attributes are read into cached fields first. initObjectCell then applies them, and
        // resetCell applies them again.
        initializeStylizedObjectCellAttributes(attrs, defStyleAttr, defStyleRes);
        initObjectCell();

    }

    /**
     * <p>
     * Use the ObjectCell (or ObjectCell subclass) defStyle attribute, typically defined in your app's theme, when no style attribute Theme values are available.
     * </p>
     * @param attrs A collection of attributes, as found associated with a tag in an XML document, often used with a View Constructor.
     * @param defStyleAttr An attribute in the theme that has a style resource containing default values for this view.
     * @param defStyleRes A resource id of a style that contains default attribute values for this view, used only if
     *   nothing is specified in <var>attrs</var> or <var>defStyleAttr</var> (usually the default style specified by <var>defStyleAttr<var/>).
     */
    private void initializeStylizedObjectCellAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Context context = getContext();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ObjectCell, defStyleAttr, defStyleRes);
        // Footnote lines default to 1, and status width defaults to the object_cell_status_width
        // dimension when not set in XML.
        mCachedFootnoteLines = a.getInt(R.styleable.ObjectCell_footnoteLines, 1);
        mCachedFootnoteTextAppearance = a.getResourceId(R.styleable.ObjectCell_footnoteTextAppearance, 0);
        mCachedStatusWidth = a.getDimensionPixelSize(R.styleable.ObjectCell_statusWidth, (int) getResources().getDimension(R.dimen.object_cell_status_width));
        mCachedPreserveIconStackSpacing = a.getBoolean(R.styleable.ObjectCell_preserveIconStackSpacing, false);
        mCachedPreserveIconImageContainer = a.getBoolean(R.styleable.ObjectCell_preserveIconImageContainer, false);
        mCachedDynamicStatusWidth = a.getBoolean(R.styleable.ObjectCell_dynamicStatusWidth, false);
        mCachedActionTopAlign = a.getBoolean(R.styleable.ObjectCell_actionTopAlign, false);
        mCachedFootnote = a.getString(R.styleable.ObjectCell_footnote);
        mCachedActionImage = a.getDrawable(R.styleable.ObjectCell_secondaryActionIcon);
        mCachedSecondaryActionDescription = a.getString(R.styleable.ObjectCell_secondaryActionDescription);
        mCachedUnreadIcon = a.getDrawable(R.styleable.ObjectCell_unreadIcon);
        // Recycling returns the TypedArray to the shared pool; nothing may be read from it
        // afterwards.
        a.recycle();
    }

    /*
     * Initialize ObjectCell. Load the attributes and settings.
     */
    private void initObjectCell() {

        mMaxStatusSize = (int) getResources().getDimension(R.dimen.object_cell_status_max_size);

        setFootnoteTextAppearance(mCachedFootnoteTextAppearance);
        mStatusWidth = mCachedStatusWidth;

        mStatusTextSize = getResources().getDimension(R.dimen.object_cell_status_font_size);
        mStatusLineHeight = (int) getResources().getDimension(R.dimen.object_cell_status_line_height);
        mCheckBoxWidth = (int) getResources().getDimension(R.dimen.object_cell_checkbox_width);

        mIconStackWidth = (int) getResources().getDimension(R.dimen.object_cell_icon_stack_width);
        // The stack width with margin is what measurement and layout reserve for the icon column.
        mIconStackWidthWithMargin = mIconStackWidth + mMediumMargin;
        mIconTextSize = getResources().getDimension(R.dimen.object_cell_icon_stack_font_size);
        mIconLineHeight = (int) getResources().getDimension(R.dimen.object_cell_icon_stack_line_height);
        mIconVerticalPadding = (int) getResources().getDimension(R.dimen.object_cell_icon_vertical_padding);
        mStatusVerticalPadding = (int) getResources().getDimension(R.dimen.object_cell_status_vertical_padding);
        mTextVerticalPadding = (int) getResources().getDimension(R.dimen.object_cell_icon_vertical_padding);

        mTagLineHeight = (int) getResources().getDimension(R.dimen.object_header_tag_line_height);
        mTagTextSize = getResources().getDimension(R.dimen.object_header_tag_font_size);
        mDefaultTagTextColor = MaterialColors.getColor(this, R.attr.sap_fiori_color_t2, getResources().getColor((R.color.tagTextColor), getContext().getTheme()));

        mDefaultIconLabelColor = MaterialColors.getColor(getContext(), R.attr.sap_fiori_color_t2,
                getResources().getColor(R.color.sap_ui_content_label_color, null));
        mDefaultIconColor = MaterialColors.getColor(getContext(), R.attr.sap_fiori_color_t2,
                getResources().getColor(R.color.sap_ui_content_non_interactive_icon_color, null));
        mDefaultStatusTextColor = MaterialColors.getColor(getContext(), R.attr.sap_fiori_color_t2,
                getResources().getColor(R.color.sap_ui_neutral_text, null));

        mPreserveIconStackSpacing = mCachedPreserveIconStackSpacing;
        mPreserveIconImageContainer = mCachedPreserveIconImageContainer;
        mDynamicStatusWidth = mCachedDynamicStatusWidth;
        mActionTopAlign = mCachedActionTopAlign;

        // Set footnote line limit before setting the footnote
        CharSequence footnote = mCachedFootnote;
        setFootnoteLines(mCachedFootnoteLines);
        // Only show the footnote if the headline has fewer than two lines.
        if (mHeadlineLines < 2 && !TextUtils.isEmpty(footnote)) {
            setFootnote(footnote);
        }
        Drawable actionImage = mCachedActionImage;
        if (actionImage != null) {
            setSecondaryActionIcon(actionImage);
        }
        if (!TextUtils.isEmpty(mCachedSecondaryActionDescription)) {
            setSecondaryActionIconDescription(mCachedSecondaryActionDescription);
        }

        // Created before updateUiOnRead, which changes visibility only when the view exists.
        mUnreadIcon = new ImageView(getContext());
        Drawable unreadIcon = mCachedUnreadIcon;
        if (unreadIcon != null) {
            setUnreadIcon(unreadIcon);
        }
        updateUiOnRead();

        // Initial keylines. retrieveKeylineIndent recomputes both on every call, so later image
        // width changes are picked up.
        mKeylineIndentOne = mImageWidthWithMargin;
        mKeylineIndentTwo = mKeylineIndentOne + mIconStackWidthWithMargin;

        mCheckBox = new AppCompatCheckBox(getContext());
        // The check box cannot take focus, so focus stays with the cell.
        mCheckBox.setFocusable(false);
        mCheckBox.setFocusableInTouchMode(false);
        mCheckBox.setButtonTintList(getResources().getColorStateList(R.color.fiori_check_box, getContext().getTheme()));
        addSystemView(mCheckBox);
    }

    /**
     * Reset the content of each component in the ObjectCell.
     */
    @Override
    public void resetCell() {
        // Clear own content, reset the parent, then rebuild the ObjectCell
        setHeadline(null);
        setSubheadline(null);
        setDescription(null);
        setDetailImage(null);
        clearStatuses();
        clearAttributeIcons();
        clearIcons();
        setFootnote(null);
        clearTags();
        mTagTints.clear();
        mTagColors.clear();
        super.resetCell();
        // Re-applies the values cached from XML, so runtime changes such as setStatusWidth or
        // setDynamicStatusWidth go back to their XML values.
        initObjectCell();
    }

    /**
     * Shows the unread icon when read state is enabled and the cell is unread.
     */
    @Override
    public void updateUiOnRead() {
        // INVISIBLE rather than GONE; onLayout positions the icon and advances past its slot
        // either way.
        if (mUnreadIcon != null) {
            if (mIsReadStateEnabled && !mIsRead) {
                mUnreadIcon.setVisibility(View.VISIBLE);
            } else {
                mUnreadIcon.setVisibility(View.INVISIBLE);
            }
        }
        super.updateUiOnRead();
    }

    @Override
    public void updateUiOnSelected() {
        // Outside selection mode, a selected cell swaps the detail image for the check icon. The
        // original drawable is saved only once, so selecting twice does not save the check icon as
        // the original.
        if (mIsSelected) {
            if (!mIsSelectable && (shouldLayout(mAvatarStack) || mPreserveDetailImageSpacing)) {
                mOriginalDetailImageDrawable = mOriginalDetailImageDrawable == null ? getDetailImage() : mOriginalDetailImageDrawable;
                setDetailImage(mCheckIconDrawable);
            }
        } else {
            if (!mIsSelectable && (shouldLayout(mAvatarStack) || mPreserveDetailImageSpacing)) {
                // Restores the saved drawable. When the image was a character instead, it clears
                // the image and sets the character again.
                if (mOriginalDetailImageDrawable != null) {
                    setDetailImage(mOriginalDetailImageDrawable);
                    mOriginalDetailImageDrawable = null;
                } else if (mDetailImageCharacter != null) {
                    setDetailImage(null);
                    setDetailImageCharacter(mDetailImageCharacter);
                }
            }
        }
        super.updateUiOnSelected();
    }

    /*
     * Set text appearance of the footnote.
     */
    public void setFootnoteTextAppearance(int appearanceId) {
        // A new paint replaces the old one, so a font, size or color set earlier through the
        // setters below is dropped.
        mFootnoteTextAppearance = appearanceId;
        mFootnotePaint = createTextPaint(mFootnoteTextAppearance);
        // A StaticLayout is fixed once created, so any paint change needs a new layout. Without
        // footnote text there is nothing to rebuild.
        if (mFootnote != null) {
            configureFootnoteLayout();
            mFootnoteTextView.invalidate();
        }
    }

    /**
     * Sets the text font for the footnote from a font resource.
     *
     * @see Typeface#create(String, int)
     */
    public void setFootnoteFont(@FontRes int fontId) {
        setFootnoteFont(ResourcesCompat.getFont(getContext(), fontId));
    }

    /**
     * Sets the text font for the footnote from a given Typeface object.
     *
     * @see Typeface#create(String, int)
     */
    public void setFootnoteFont(Typeface typeFace) {
        mFootnotePaint.setTypeface(typeFace);
        if (mFootnote != null) {
            configureFootnoteLayout();
            mFootnoteTextView.invalidate();
        }
    }

    /**
     * Set the text size of the footnote.
     *
     * @param size The size to set.
     *
     * @see TextPaint#setTextSize(float)
     */
    public void setFootnoteSize(float size) {
        mFootnotePaint.setTextSize(size);
        if (mFootnote != null) {
            configureFootnoteLayout();
            mFootnoteTextView.invalidate();
        }
    }

    /*
     * Set text color of the footnote.
     */
    public void setFootnoteColor(int color) {
        mFootnotePaint.setColor(color);
        if (mFootnote != null) {
            configureFootnoteLayout();
            mFootnoteTextView.invalidate();
        }
    }

    /*
     * Get footnote text.
     */
    public CharSequence getFootnote() {
        return mFootnote;
    }

    /*
     * Set footnote text.
     */
    public void setFootnote(int resId) {
        setFootnote(getContext().getText(resId));
    }

    /*
     * Set footnote text.
     */
    public void setFootnote(CharSequence text) {
        // The same text returns early, so no layout is rebuilt.
        if (TextUtils.equals(mFootnote, text)) {
            return;
        }
        mFootnote = text;
        configureFootnoteLayout();
        mFootnoteTextView.invalidate();
    }

    /*
     * Set number of lines for footnote text.
     */
    public void setFootnoteLines(int count) {
        // Negative counts become 1. Counts above a fixed line count mLines become mLines, and
        // counts above getMaxLines() become that maximum. For example, with mLines of 2, a count
        // of 3 gives 2.
        int preFootnoteLines = mFootnoteLines;
        if (count < 0) {
            logger.warn("footnoteLines: " + count + " cannot be less than 0.");
            mFootnoteLines = 1;
        } else if ((count > mLines) && (mLines > 0)) {
            logger.warn("footnoteLines: " + count + " cannot be greater than " + mLines + ".");
            mFootnoteLines = mLines;
        } else if (count > getMaxLines()) {
            logger.warn("footnoteLines: " + count + " cannot be greater than " + getMaxLines() + ".");
            mFootnoteLines = getMaxLines();
        } else {
            mFootnoteLines = count;
        }

        // The layout is rebuilt only when the view exists and the clamped value actually changed.
        if (mFootnoteTextView != null && preFootnoteLines != mFootnoteLines) {
            configureFootnoteLayout();
            mFootnoteTextView.requestLayout();
            requestLayout();
        }
    }

    /**
     * A footnote line count of 0 means up to getMaxLines() lines; the width follows the title
     * width.
     */
    protected void configureFootnoteLayout() {
        mFootnoteLayout = obtainStaticLayout(mFootnote, mFootnotePaint, getFootnoteWidth(), mFootnoteLines > 0 ? mFootnoteLines : getMaxLines(), mFootnoteHeight);
        mFootnoteTextView = setTextView(mFootnoteTextView, mFootnoteLayout);
        mFootnoteTextView.setGravity(Gravity.CENTER_VERTICAL);
    }

    /*
     * Get number of lines for footnote text.
     */
    public int getFootnoteLines() {
        return mFootnoteLines;
    }

    /*
     * Count the lines needed by text, tags, statuses and attribute icons.
     */
    @Override
    protected int retrieveLines() {
        // Footnote and tags each add a line. Statuses force at least one line per shown status, at
        // most two, plus one for an attribute icon row. For example, a one-line headline with two
        // statuses and attribute icons needs 3, before the getMaxLines() cap.
        int lines = super.retrieveLines();
        if (!TextUtils.isEmpty(mFootnote)) {
            lines++;
        }
        if (mTagViews != null && mTagViews.size() > 0) {
            lines++;
        }
        if (mStatusViews != null) {
            lines = Math.max(lines, Math.min(MAX_STATUS_NUMBER, mStatusViews.size()) + (getNonNullAttributeIconCount() > 0 ? 1 : 0));
        }
        lines = Math.min(lines, getMaxLines());
        return lines;
    }

    /**
     * Counts lines from measured heights against each text's line height, rounding at half a line.
     * With a line height of 20, heights from 10, 30 and 50 count as 1, 2 and 3. Each text counts
     * at most 3, and a tag row adds 1.
     */
    protected int retrieveTotalLines() {
        int total = 0 ;
        if (shouldLayout(mHeadlineTextView)) {
            int height = mHeadlineTextView.getMeasuredHeight();
            if (height >= (int) (mHeadlineHeight*THREE_LINE_MULT)) {
                total = 3;
            } else if (height >= (int) (mHeadlineHeight*TWO_LINE_MULT)) {
                total = 2;
            } else if (height >= (int) (mHeadlineHeight*ONE_LINE_MULT)) {
                total = 1;
            }
        }
        if (shouldLayout(mSubheadlineTextView)) {
            int height = mSubheadlineTextView.getMeasuredHeight();
            if (height >= (int) (mSubHeadlineHeight * THREE_LINE_MULT)) {
                total += 3;
            } else if (height >= (int) (mSubHeadlineHeight *TWO_LINE_MULT)) {
                total += 2;
            } else if (height >= (int) (mSubHeadlineHeight *ONE_LINE_MULT)) {
                total += 1;
            }
        }
        if (shouldLayout(mFootnoteTextView)) {
            int height = mFootnoteTextView.getMeasuredHeight();
            if (height >= (int) (mFootnoteHeight * THREE_LINE_MULT)) {
                total += 3;
            } else if (height >= (int) (mFootnoteHeight * TWO_LINE_MULT)) {
                total += 2;
            } else if (height >= (int) (mFootnoteHeight * ONE_LINE_MULT)) {
                total += 1;
            }
        }
        if (shouldLayout(mTagViews)) {
            total += 1;
        }
        return total;
    }

    /*
     * Configure the layout of description.
     */
    @Override
    protected void configureDescriptionLayout() {
        super.configureDescriptionLayout();

        // Center a multi-line description vertically when the headline is center aligned
        if (mDescriptionTextView != null && mDescriptionLayout != null) {
            if (verticalCenterAlignHeadline()
                    && mDescriptionLayout.getLineCount() > 1) {
                mDescriptionTextView.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                mDescriptionTextView.setGravity(Gravity.TOP);
            }
        }
        // In async rendering, the description's line count comes from a layout built here with the
        // cell's line count as limit. onMeasure uses it for the tablet description height.
        if (mAsyncRendering) {
            StaticLayout layout = obtainStaticLayout(mDescription, mDescriptionPaint, getDescriptionWidth(), getLayoutLines(), mDescriptionHeight);
            if (layout != null) {
                mDescLineCount = layout.getLineCount();
            }
        }
    }

    /**
     * A listener creates the action view if needed, but only setSecondaryActionIcon attaches it as
     * a child. A null listener is passed on to an existing view.
     */
    public void setSecondaryActionOnClickListener(View.OnClickListener listener) {
        mSecondaryActionOnClickListener = listener;
        if (mSecondaryActionOnClickListener != null && mSecondaryActionView == null) {
            ensureSecondaryActionView();
        }
        if (mSecondaryActionView != null) {
            mSecondaryActionView.setOnClickListener(mSecondaryActionOnClickListener);
        }
    }

    public void setSecondaryActionIcon(int resId) {
        Drawable drawable = AppCompatResources.getDrawable(getContext(), resId);
        setSecondaryActionIcon(drawable);
    }

    /**
     * A null drawable detaches the view but keeps it, with its listener and description, for a
     * later icon.
     */
    public void setSecondaryActionIcon(Drawable drawable) {
        if (drawable != null) {
            ensureSecondaryActionView();
            if (!isChild(mSecondaryActionView)) {
                addSystemView(mSecondaryActionView);
            }
        } else {
            if (mSecondaryActionView != null && isChild(mSecondaryActionView)) {
                removeView(mSecondaryActionView);
            }
        }
        if (mSecondaryActionView != null) {
            mSecondaryActionView.setImageDrawable(drawable);
        }
    }

    public Drawable getSecondaryActionIcon() {
        Drawable drawable = null;
        if (mSecondaryActionView != null) {
            drawable = mSecondaryActionView.getDrawable();
        }
        return drawable;
    }

    public void setSecondaryActionIconDescription(@StringRes int resId) {
        setSecondaryActionIconDescription(getContext().getText(resId));
    }

    /**
     * An empty description does not create the view, but it is still set on an existing one.
     */
    public void setSecondaryActionIconDescription(CharSequence description) {
        if (!TextUtils.isEmpty(description)) {
            ensureSecondaryActionView();
        }

        if (mSecondaryActionView != null) {
            mSecondaryActionView.setContentDescription(description);
        }
    }

    public CharSequence getSecondaryActionIconDescription() {
        CharSequence description = null;
        if (mSecondaryActionView != null) {
            description = mSecondaryActionView.getContentDescription();
        }
        return description;
    }

    /**
     * Uses the toolbar navigation button style. Padding is cleared so the icon fills the fixed
     * size given in onMeasure.
     */
    private void ensureSecondaryActionView() {
        if (mSecondaryActionView == null) {
            mSecondaryActionView = new AppCompatImageButton(getContext(), null, R.attr.toolbarNavigationButtonStyle);
            mSecondaryActionView.setPadding(0, 0, 0, 0);
            mSecondaryActionView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    /**
     * This function hides Secondary Action View.
     */
    public void hideSecondaryActionView() {
        // INVISIBLE keeps the view attached.
        if (mSecondaryActionView != null) {
            mSecondaryActionView.setVisibility(View.INVISIBLE);
        }
        requestLayout();
    }

    /**
     * This function shows Secondary Action View.
     */
    public void showSecondaryActionView() {
        ensureSecondaryActionView();
        mSecondaryActionView.setVisibility(View.VISIBLE);
        requestLayout();
    }

    /**
     * mUnreadIcon exists from initObjectCell on. A null drawable detaches it.
     */
    public void setUnreadIcon(Drawable drawable) {
        if (drawable != null) {
            if (!isChild(mUnreadIcon)) {
                addSystemView(mUnreadIcon);
            }
        } else {
            if (mUnreadIcon != null && isChild(mUnreadIcon)) {
                removeView(mUnreadIcon);
            }
        }
        mUnreadIcon.setImageDrawable(drawable);
    }

    /**
     * Returns whether secondary action is set to top align.
     *
     * @return the top align flag of secondary action.
     */
    public boolean isActionTopAlign() {
        return mActionTopAlign;
    }

    /**
     * Sets secondary action top/center alignment.
     *
     * @param actionTopAlign true if want to set secondary action aligning to topHeadline, and false if want to align to center.
     */
    @Deprecated
    public void setActionTopAlign(boolean actionTopAlign) {
        // Layout is requested only when there is an action view to move.
        if (actionTopAlign != mActionTopAlign) {
            mActionTopAlign = actionTopAlign;
            if (mSecondaryActionView != null) {
                requestLayout();
            }
        }
    }

    /**
     * Returns whether status width is dynamic or not.
     *
     * @return the dynamic width flag of status.
     */
    public boolean isDynamicStatusWidth() {
        return mDynamicStatusWidth;
    }

    /**
     * Sets status width as dynamic value. Dynamic width lets the status width follow its content.
     *
     * @param dynamicStatusWidth true if want to set dynamic flag, and false if aren't.
     */
    public void setDynamicStatusWidth(boolean dynamicStatusWidth) {
        // Status text gravity is chosen in addView, so views added before this call keep their
        // earlier gravity.
        mDynamicStatusWidth = dynamicStatusWidth;
        requestLayout();
    }

    public void setStatus(int resId, int index) {
        setStatus(getContext().getText(resId), index);
    }

    public void setStatus(CharSequence text, int index) {
        setGroupItem(text, index, LayoutParams.LAYOUT_GROUP_STATUS, mStatusViews, mRemovedStatusViews, MAX_STATUS_NUMBER, getStatusColor(index));
    }

    /**
     * Shared by text statuses and text icons. The index must be below maxItemNumber; an
     * out-of-range index is logged and ignored.
     */
    void setGroupItem(CharSequence text, int index, int layoutGroup, List<View> viewList, List<View> viewListRemoved, int maxItemNumber, int color) {
        if (!assertItemInBounds(index, maxItemNumber)) {
            return;
        }
        TextView textView = null;
        if (viewList.size() > index) {
            // A non-text view in the slot is moved to the reuse pool, and the slot is cleared.
            View item = viewList.get(index);
            if (item instanceof TextView) {
                textView = (TextView) item;
            } else {
                if (isReusingGroupItems()) {
                    viewListRemoved.add(item);
                }
                viewList.set(index, null);
            }
        } else {
            // Expand array size for temporary usage
            for (int i = viewList.size(); i <= index; i++) {
                viewList.add(null);
            }
        }

        if (!TextUtils.isEmpty(text)) {
            if (textView == null && isReusingGroupItems()) {
                // reuse a removed view
                for (View removed : viewListRemoved) {
                    if (removed instanceof TextView) {
                        textView = (TextView) removed;
                        break;
                    }
                }
            }
            if (textView == null) {
                Context context = getContext();
                textView = new AppCompatTextView(context);
                // Status text is one line and ellipsized
                textView.setLines(1);
                textView.setEllipsize(TextUtils.TruncateAt.END);
            }
            // The slot is filled before the view is added, so addView finds it in the list and
            // does not append it a second time.
            viewList.set(index, textView);
            if (!isChild(textView)) {
                addViewToGroup(textView, layoutGroup);
            }
        } else if (textView != null) {
            // removeView also drops the view from its group list, so later entries move down one
            // index.
            removeView(textView);
        }
        if (textView != null) {
            // A color of 0 means none was set, so the default status color is used.
            if (color != 0) {
                textView.setTextColor(color);
            } else {
                textView.setTextColor(getDefaultStatusColor());
            }
            textView.setText(text);
        }
    }

    /*
     * Set general status label
     */
    public void setStatusLabel(CharSequence text, int index) {
        // A new label view replaces the one at the index. The list is padded with nulls up to
        // the index.
        removeView(getStatusLabelView(index));
        Context context = getContext();
        TextView textView = new AppCompatTextView(context);
        // Status label text is one line and ellipsized
        textView.setLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setText(text);
        int statusColor = getStatusColor(index);
        if (statusColor != 0) {
            textView.setTextColor(statusColor);
        } else {
            textView.setTextColor(getDefaultStatusColor());
        }
        addStatusLabelView(textView);
        for (int i = mStatusLabelViews.size(); i <= index; i++) {
            mStatusLabelViews.add(null);
        }
        mStatusLabelViews.set(index, textView);
    }

    protected void addStatusLabelView(View child) {
        addView(child);
    }

    /*
     * Set a built-in status icon in the ObjectCell. The alt text passed for the icon is used for accessibility.
     */
    public void setStatus(int imageResource, int index, @StringRes int altText) {
        // Only the three built-in icon ids get a semantic color; other drawables keep the color
        // already stored for the index.
        setStatus(AppCompatResources.getDrawable(getContext(), imageResource), index, getContext().getText(altText));
        // Tint built-in status icons with their semantic color
        if (imageResource == NEGATIVE) {
            setStatusColor(MaterialColors.getColor(this, R.attr.sap_fiori_color_semantic_negative,
                    getResources().getColor(R.color.sap_ui_negative_text, null)),
                    index);
        } else if (imageResource == CRITICAL) {
            setStatusColor(MaterialColors.getColor(this, R.attr.sap_fiori_color_semantic_critical,
                    getResources().getColor(R.color.sap_ui_critical_text, null)),
                    index);
        } else if (imageResource == POSITIVE) {
            setStatusColor(MaterialColors.getColor(this, R.attr.sap_fiori_color_semantic_positive,
                    getResources().getColor(R.color.sap_ui_positive_text, null)),
                    index);
        }
    }

    /*
     * Set status icon(s) in the ObjectCell. The index parameter says which item to set. The internal layout currently limits the count to 2 items. The alt text
     * passed for the icon is used for accessibility. It can be null if no text is needed for accessibility.
     */
    public void setStatus(Drawable icon, int index, CharSequence altText) {
        setGroupItem(icon, index, altText, MAX_STATUS_NUMBER, mStatusViews, mRemovedStatusViews, LayoutParams.LAYOUT_GROUP_STATUS, getStatusColor(index));
    }

    /*
     * Set whether the status icon is placed before its status label. Supports the first two statuses.
     */
    public void setStatusLeadingIcon(int index, boolean isLeading) {
        // Indices other than 0 and 1 are ignored, as the placement list holds two entries.
        int statusIconPlacementSize = 2;
        if (index >= 0 && index <= statusIconPlacementSize - 1) {
            mStatusIconsPlacements.set(index, isLeading);
        }
    }

    /**
     * Attribute icons have no upper index bound; status and icon slots must be below
     * maxItemNumber.
     */
    void setGroupItem(Drawable icon, int index, CharSequence altText, int maxItemNumber, List<View> viewList, List<View> viewListRemoved, int layoutGroup, int color) {
        if (layoutGroup != LayoutParams.LAYOUT_GROUP_ATTRIBUTE_ICON && !assertItemInBounds(index, maxItemNumber)) {
            return;
        }
        ImageView imageView = null;
        if (viewList.size() > index) {
            View item = viewList.get(index);
            if (item instanceof ImageView) {
                imageView = (ImageView) item;
            } else {
                if (isReusingGroupItems()) {
                    viewListRemoved.add(item);
                }
                viewList.set(index, null);     // empty array entry.
            }
        } else {
            // Expand array size for temporary usage
            for (int i = viewList.size(); i <= index; i++) {
                viewList.add(null);
            }
        }
        if (icon != null) {
            if (imageView == null && isReusingGroupItems()) {
                // reuse a removed view
                for (View removed : viewListRemoved) {
                    if (removed instanceof ImageView) {
                        imageView = (ImageView) removed;
                        break;
                    }
                }
            }
            if (imageView == null) {
                Context context = getContext();
                imageView = new ImageView(context);
            }
            viewList.set(index, imageView);
            if (!isChild(imageView)) {
                addViewToGroup(imageView, layoutGroup);
            }
        } else if (imageView != null) {
            removeView(imageView);
        }
        if (imageView != null) {
            imageView.setImageDrawable(icon);
            imageView.setContentDescription(altText);
            // The stored color tints the drawable itself; a color of 0 leaves the drawable as
            // given.
            if (color != 0) {
                if (icon != null) {
                    icon.setTint(color);
                }
            }
        }
    }

    /*
     * Set status color in the ObjectCell. The index parameter says which item to set. The internal layout currently limits the count to 2 items.
     */
    public void setStatusColor(int color, int index) {
        // Status and label share mStatusColors, so the second call stores the same entry again and
        // then colors the label.
        setGroupItemColor(color, index, MAX_STATUS_NUMBER, mStatusViews, mStatusColors);
        setGroupItemColor(color, index, MAX_STATUS_NUMBER, mStatusLabelViews, mStatusColors);
    }

    /**
     * A negative maxItems means no upper bound. Colors must be added in order: an index equal to
     * the list size appends, and a larger index throws.
     */
    void setGroupItemColor(int color, int index, int maxItems, List<View> viewList, List<Integer> colorList) {
        if (maxItems < 0 || assertItemInBounds(index, maxItems)) {
            if (colorList.size() < index) {
                throw new IndexOutOfBoundsException("Index out of bound");
            } else if (colorList.size() == index) {
                colorList.add(color);
            } else {
                colorList.set(index, color);
            }
            // 0 is stored as "no color" and leaves the current view color in place.
            if (color == 0) {
                return;
            }
            if (viewList.size() > index) {
                View view = viewList.get(index);
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(color);
                } else if (view instanceof ImageView) {
                    setImageViewTint(color, view);
                }
            }
        }
    }

    /**
    * Set status text appearance of the ObjectCell. The id passed in references a TextAppearance style definition. The index parameter says which item to set. The
     * internal layout currently limits the count to 2 items.
     *
     * @see #setStatusTextFont(int, int)
     */
    public void setStatusTextAppearance(int id, int index) {
        // Only text statuses and labels change; an image status at the index is skipped.
        if (!assertItemInBounds(index, MAX_STATUS_NUMBER)) {
            return;
        }

        if (mStatusViews.size() > index) {
            View view = mStatusViews.get(index);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setTextAppearance(id);
                textView.invalidate();
            }
        }

        if (mStatusLabelViews.size() > index) {
            View view = mStatusLabelViews.get(index);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setTextAppearance(id);
                textView.invalidate();
            }
        }
    }

    /**
     * Set status text font of the ObjectCell from a font resource. The index parameter says which item to set. The internal layout currently limits the
     * count to 2 items.
     *
     * @see #setStatusTextAppearance(int, int)
     */
    public void setStatusTextFont(int fontId, int index) {
        setStatusTextFont(ResourcesCompat.getFont(getContext(), fontId), index);
    }

    /**
     * Sets the text font for the status from a given Typeface object.
     *
     * @see Typeface#create(String, int)
     */
    public void setStatusTextFont(Typeface typeFace, int index) {
        if (!assertItemInBounds(index, MAX_STATUS_NUMBER)) {
            return;
        }
        if (mStatusViews.size() > index) {
            View view = mStatusViews.get(index);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setTypeface(typeFace);
                textView.invalidate();
            }
        }
        if (mStatusLabelViews.size() > index) {
            View view = mStatusLabelViews.get(index);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setTypeface(typeFace);
                textView.invalidate();
            }
        }
    }

    /*
     * Set text size of the status.
     */
    public void setStatusTextSize(float size, int index) {
        if (!assertItemInBounds(index, MAX_STATUS_NUMBER)) {
            return;
        }
        if (mStatusViews.size() > index) {
            View view = mStatusViews.get(index);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setTextSize(size);
                textView.invalidate();
            }
        }

        if (mStatusLabelViews.size() > index) {
            View view = mStatusLabelViews.get(index);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setTextSize(size);
                textView.invalidate();
            }
        }
    }

    /**
     * SRC_ATOP keeps the drawable's alpha and replaces its colors with the given one.
     */
    private void setImageViewTint(int color, View view) {
        ((ImageView) view).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public int getDefaultStatusColor() {
        return mDefaultStatusTextColor;
    }

    public int getDefaultIconLabelColor() {
        return mDefaultIconLabelColor;
    }

    public int getDefaultIconColor() {return mDefaultIconColor;}
    /**
     * Get status color in the ObjectCell. The index parameter says which item to get.
     */
    public int getStatusColor(int index) {
        return getGroupItemColor(index, MAX_STATUS_NUMBER, mStatusColors);
    }

    /**
     * Returns 0 for an out-of-range index or a slot never colored. For bounded groups, an
     * out-of-range index is also logged.
     */
    int getGroupItemColor(int index, int maxItems, List<Integer> colorList) {
        if (maxItems >= 0 && !assertItemInBounds(index, maxItems) || colorList.size() <= index) {
            return 0;
        }
        return colorList.get(index);
    }

    /**
     * Valid indices run from 0 to maxItems - 1; for maxItems 2 that is 0 and 1.
     */
    private boolean assertItemInBounds(int index, int maxItems) {
        if (index >= 0 && index + 1 <= maxItems) {
            return true;
        }
        logger.error("Wrong index " + index + ". Only 0 to " + (maxItems - 1) + " is allowed.");
        return false;
    }

    /*
     * Clear all status icon(s) and set the list to empty.
     */
    public void clearStatuses() {
        clearGroupItems(mRemovedStatusViews, mStatusViews, mStatusColors, MAX_STATUS_NUMBER);
        // Labels are removed through the parent removeView, so they are not put in the status
        // reuse pool. Their color is reset to the default.
        for (View view : mStatusLabelViews) {
            super.removeView(view);
            if (view != null) {
                ((TextView) view).setTextColor(getDefaultStatusColor());
            }
        }
        mStatusLabelViews.clear();
    }

    /**
     * The pool is emptied first and then refilled by removeView, so the cleared views become the
     * reusable ones. The list is copied and cleared before the loop, so removeView finds nothing
     * left to remove from it.
     */
    void clearGroupItems(List<View> viewListRemoved, List<View> viewList, List<Integer> colorList, int maxItemNumber) {
        viewListRemoved.clear();
        List<View> viewListCopy = new ArrayList<>(viewList);
        viewList.clear();
        for (View view : viewListCopy) {
            removeView(view);
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(getDefaultStatusColor());
            } else if (view instanceof ImageView) {
                ((ImageView) view).setColorFilter(null);
            }
        }
        // Colors go back to maxItemNumber zero entries. Attribute icons pass their current color
        // count, so their list keeps its length.
        colorList.clear();
        for (int i = 0; i < maxItemNumber; ++i) {
            colorList.add(0);
        }
    }

    /*
     * Get status width.
     */
    public int getStatusWidth() {
        return mStatusWidth;
    }

    /*
     * Set status width.
     */
    public void setStatusWidth(int width) {
        // Has no effect while dynamic width is on; the measurement then ignores mStatusWidth.
        mStatusWidth = width;
        requestLayout();
    }

    /*
     * Set attributeIcon for the ObjectCell. The index parameter says which item to set. The count of attribute icons is not limited.
     */
    public void setAttributeIcon(int resId, int index, @StringRes int altText) {
        setAttributeIcon(AppCompatResources.getDrawable(getContext(), resId), index, getContext().getText(altText));
    }

    /**
     * -1 as the maximum removes the upper index bound for attribute icons.
     */
    public void setAttributeIcon(Drawable drawable, int index, CharSequence altText) {
        setGroupItem(drawable, index, altText, -1, mAttributeIconViews, mRemovedAttributeIconViews, LayoutParams.LAYOUT_GROUP_ATTRIBUTE_ICON, getAttributeIconColor(index));
    }

    /**
     * Set attribute icon color of the ObjectCell.
     *
     * @param color AttributeIcon icon color
     * @param index position of the icon
     */
    public void setAttributeIconColor(int color, int index) {
        setGroupItemColor(color, index, -1, mAttributeIconViews, mAttributeIconColors);
    }

    /**
     * Get attribute icon color in the ObjectCell. The index parameter says which item to get.
     */
    public int getAttributeIconColor(int index) {
        return getGroupItemColor(index, -1, mAttributeIconColors);
    }

    /**
     * Clear all attribute icon image views
     */
    public void clearAttributeIcons() {
        clearGroupItems(mRemovedAttributeIconViews, mAttributeIconViews, mAttributeIconColors, mAttributeIconColors.size());
    }

    /*
     * Set icon-label(s) in the ObjectCell. The index parameter says which item to set. The internal layout currently limits the count to 2 items.
     */
    public void setIcon(int resId, int index) {
        setIcon(getContext().getText(resId), index);
    }

    public void setIcon(CharSequence text, int index) {
        setGroupItem(text, index, LayoutParams.LAYOUT_GROUP_ICON_STACK, mIconViews, mRemovedIconViews, MAX_ICON_NUMBER, getIconColor(index));
    }

    /*
     * Set icon(s) in the ObjectCell. The index parameter says which item to set. The internal layout currently limits the count to 2 items. The alt text passed for
     * the icon is used for accessibility. It can be null if no text is needed for accessibility.
     */
    public void setIcon(int imageResource, int index, @StringRes int altText) {
        setIcon(AppCompatResources.getDrawable(getContext(), imageResource), index, getContext().getText(altText));
    }

    public void setIcon(Drawable icon, int index, CharSequence altText) {
        setGroupItem(icon, index, altText, MAX_ICON_NUMBER, mIconViews, mRemovedIconViews, LayoutParams.LAYOUT_GROUP_ICON_STACK, getIconColor(index));
    }

    /**
     * Set icon color of the ObjectCell.
     *
     * @param color Icon color
     * @param index Position of the icon
     */
    public void setIconColor(int color, int index) {
        setGroupItemColor(color, index, MAX_ICON_NUMBER, mIconViews, mIconColors);
    }

    /**
     * Get icon color in the ObjectCell. The index parameter says which item to get.
     */
    public int getIconColor(int index) {
        return getGroupItemColor(index, MAX_ICON_NUMBER, mIconColors);
    }


    /*
     * Clear all icon views and set the list to empty.
     */
    public void clearIcons() {
        clearGroupItems(mRemovedIconViews, mIconViews, mIconColors, MAX_ICON_NUMBER);
    }

    /**
     * Tags must be set in order. An index may be at most the current tag count; a larger or
     * negative one throws.
     */
    protected void checkTagIndexInOrder(int index) {
        if (index < 0) {
            throw new IndexOutOfBoundsException("Wrong index " + index + ". Only an integer 0 or greater is allowed for tag index.");
        } else if (mTagViews.size() < index) {
            throw new IndexOutOfBoundsException("Index out of bound");
        }
    }

    /**
     * Set tag text.
     *
     * @param tagStringId Tag text String Id
     * @param index Tag index
     */
    public void setTag(int tagStringId, int index) {
        setTag(getResources().getString(tagStringId), index);
    }

    /**
     * Set tag text.
     *
     * @param text Tag text
     * @param index Tag index
     */
    public void setTag(CharSequence text, int index) {
        checkTagIndexInOrder(index);
        Tag tagView = null;
        if (mTagViews.size() > index) {
            View view = mTagViews.get(index);
            if (view instanceof Tag) {
                tagView = (Tag) view;
            }
        }

        if (!TextUtils.isEmpty(text)) {
            if (tagView == null) {
                Context context = getContext();
                tagView = new Tag(context);
                // Tags are one line and ellipsized
                tagView.setLines(1);
                tagView.setEllipsize(TextUtils.TruncateAt.END);
            }
            // addView appends a new tag with a 0 tint and a 0 text color, so the lookups below
            // find an entry for it.
            if (!isChild(tagView)) {
                addViewToGroup(tagView, LayoutParams.LAYOUT_GROUP_TAG);
            }
        } else if (tagView != null) {
            removeView(tagView);
            if (mTagTints.size() > index) {
                mTagTints.remove(index);
            }
            if (mTagColors.size() > index) {
                mTagColors.remove(index);
            }
            return;
        }
        if (tagView != null) {

            int tint = getTagTint(index);
            if (tint != 0) {
                tagView.setTint(tint);
            } else {
                // With no tint set, the theme's s4 color is stored as the tag's tint.
                setTagTint(MaterialColors.getColor(tagView, R.attr.sap_fiori_color_s4), index);
            }

            int tagTextColor = getTagTextColor(index);
            if (tagTextColor != 0) {
                tagView.setTextColor(tagTextColor);
            } else {
                setTagTextColor(mDefaultTagTextColor, index);
            }
            tagView.setText(text);
            tagView.setTextAppearance(R.style.TextAppearance_Fiori_Body2);
        }
    }

    /**
     * Set tag tint of the ObjectCell. The index parameter says which item to set. The internal layout currently has no limit for tag count.
     *
     * @param tint Tag tint
     * @param index Tag index
     */
    public void setTagTint(int tint, int index) {
        // Same ordering rule as tags: the index may be at most the tint count, and an equal index
        // appends.
        if (index < 0) {
            throw new IndexOutOfBoundsException("Wrong index " + index + ". Only an integer 0 or greater is allowed for tag index.");
        } else if (mTagTints.size() < index) {
            throw new IndexOutOfBoundsException("Index out of bound");
        } else if (mTagTints.size() == index) {
            mTagTints.add(tint);
        } else {
            mTagTints.set(index, tint);
        }

        if (mTagViews.size() > index) {
            View view = mTagViews.get(index);
            if (view instanceof Tag) {
                ((Tag) view).setTint(tint);
            }
        }
    }

    /**
     * Set tag text color of the ObjectCell.
     *
     * @param textColor Tag text color
     * @param index Tag index
     */
    public void setTagTextColor(int textColor, int index) {
        if (index < 0) {
            throw new IndexOutOfBoundsException("Wrong index " + index + ". Only an integer 0 or greater is allowed for tag index.");
        } else if (mTagColors.size() < index) {
            throw new IndexOutOfBoundsException("Index out of bound");
        } else if (mTagColors.size() == index) {
            mTagColors.add(textColor);
        } else {
            mTagColors.set(index, textColor);
        }

        if (mTagViews.size() > index) {
            View view = mTagViews.get(index);
            if (view instanceof Tag) {
                ((Tag) view).setTextColor(textColor);
            }
        }
    }

    /**
     * 0 means no tint was set; a negative index throws.
     */
    public int getTagTint(int index) {
        if (index < 0) {
            throw new IndexOutOfBoundsException("Wrong index " + index + ". Only an integer 0 or greater is allowed for tag index.");
        } else if (mTagTints.size() <= index) {
            return 0;
        } else {
            return mTagTints.get(index);
        }
    }

    public int getTagTextColor(int index) {
        if (index < 0) {
            throw new IndexOutOfBoundsException("Wrong index " + index + ". Only an integer 0 or greater is allowed for tag index.");
        } else if (mTagColors.size() <= index) {
            return 0;
        } else {
            return mTagColors.get(index);
        }
    }

    public void clearTags() {
        // Walks backwards because each setTag(null) removes a view from mTagViews. Walking
        // forwards would skip every other tag.
        for (int i = mTagViews.size() -1; i >= 0; --i) {
            setTag(null, i);
        }
    }

    /**
     * Per-child layout information associated with ObjectCell.
     */
    public static class LayoutParams extends AbstractEntityCell.GroupLayoutParams {

        /**
         * @hide
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({ LAYOUT_GROUP_STATUS, LAYOUT_GROUP_ICON_STACK, LAYOUT_GROUP_ATTRIBUTE_ICON, LAYOUT_GROUP_TAG})
        public @interface LayoutGroup {}

        /**
         * Items in this group are the statuses at the trailing side of a ObjectCell.
         *
         */
        public static final int LAYOUT_GROUP_STATUS = 1;

        /**
         * Items in this group are stacked vertically.
         *
         */
        public static final int LAYOUT_GROUP_ICON_STACK = 2;

        /**
         * Items in this group will be placed horizontally in right to left.
         *
         */
        public static final int LAYOUT_GROUP_ATTRIBUTE_ICON = 3;

        /**
         * Items in this group will be placed horizontally in left to right.
         *
         */
        public static final int LAYOUT_GROUP_TAG = 4;

        /**
         * Creates a new set of layout parameters. The values are extracted from
         * the supplied attributes set and context. The XML attribute mapped
         * to this set of layout parameters is <code>layout_group</code>: a layout grouping.
         *
         * @param c the application environment
         * @param attrs the set of attributes from which to extract the
         * layout parameters' values
         */
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);

            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.ObjectCell_Layout);
            // Children declared in XML without layout_group become statuses.
            setLayoutGroup(a.getInt(R.styleable.ObjectCell_Layout_layout_group, LAYOUT_GROUP_STATUS));
            a.recycle();
        }

        /**
         * {@inheritDoc}
         */
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        /**
         * {@inheritDoc}
         */
        public LayoutParams(ViewGroup.LayoutParams params) {
            super(params);
        }

        /**
         * {@inheritDoc}
         */
        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        /**
         * Copy constructor. Clones the width, height, margin values, and
         * layout group of the source.
         *
         * @param source The layout params to copy from.
         */
        public LayoutParams(AbstractEntityCell.GroupLayoutParams source) {
            // Keeps the layout group of the source.
            super(source);
        }

        @Override
        protected @LayoutGroup int getDefaultGroup() {
            return LAYOUT_GROUP_STATUS;
        }
    }

    /**
     * Generate default ObjectCell layout parameters.
     *
     * @return Default ObjectCell layout parameters.
     * @see ViewGroup#generateDefaultLayoutParams()
     */
    @Override
    protected ObjectCell.LayoutParams generateDefaultLayoutParams() {
        return new ObjectCell.LayoutParams(super.generateDefaultLayoutParams());
    }

    /**
     * Generate ObjectCell layout parameters from AbstractEntityCell layout parameters.
     *
     * @see ViewGroup#generateLayoutParams(ViewGroup.LayoutParams)
     */
    @Override
    protected ObjectCell.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Group params keep their layout group; other params get the default status group.
        if (p instanceof GroupLayoutParams) {
            return new LayoutParams((AbstractEntityCell.GroupLayoutParams) p);
        } else if (p instanceof ViewGroup.MarginLayoutParams) {
            return new LayoutParams((ViewGroup.MarginLayoutParams) p);
        } else {
            return new LayoutParams(p);
        }
    }

    @Override
    public ObjectCell.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * Check layout parameters.
     *
     * @see ViewGroup#checkLayoutParams(ViewGroup.LayoutParams)
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Params that are not ObjectCell.LayoutParams fail this check, so ViewGroup converts them
        // through generateLayoutParams when the child is added.
        return super.checkLayoutParams(p) && p instanceof ObjectCell.LayoutParams;
    }

    /**
     * Insert or collect views in each group.
     *
     * @see ViewGroup#addView(View, int, ViewGroup.LayoutParams)
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (params instanceof GroupLayoutParams) {
            GroupLayoutParams lp = (GroupLayoutParams) params;
            if (lp.getLayoutGroup() == LayoutParams.LAYOUT_GROUP_STATUS) {
                if (child instanceof TextView) {
                    // Dynamic-width status text starts at the start edge; in a fixed-width column
                    // it is aligned to the end edge.
                    if (isDynamicStatusWidth()) {
                        ((TextView) child).setGravity(Gravity.START);
                    } else {
                        ((TextView) child).setGravity(Gravity.END);
                    }
                    TextView tv = (TextView) child;
                    // Sizes are given in pixels because they come from dimension resources. The
                    // added spacing is derived from the paint, so each line takes the status line
                    // height.
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mStatusTextSize);
                    tv.setLineSpacing(Utility.getSpacingAdd(tv.getPaint(), mStatusLineHeight), 1);
                    tv.setLetterSpacing(Utility.getFloat(getResources(), R.string.body2_letter_spacing));
                }
                // A view already placed in its slot by setGroupItem is not appended again, and a
                // reused view leaves the pool.
                if (!mStatusViews.contains(child)) {
                    mStatusViews.add(child);
                }
                if (isReusingGroupItems() && mRemovedStatusViews.contains(child)) {
                    mRemovedStatusViews.remove(child);
                }
            } else if (lp.getLayoutGroup() == LayoutParams.LAYOUT_GROUP_ICON_STACK) {
                if (child instanceof TextView) {
                    TextView tv = (TextView) child;
                    tv.setGravity(Gravity.CENTER);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mIconTextSize);
                    tv.setLetterSpacing(0.1f);
                    tv.setLineSpacing(Utility.getSpacingAdd(tv.getPaint(), mIconLineHeight), 1);
                }
                if (!mIconViews.contains(child)) {
                    mIconViews.add(child);
                }
                if (isReusingGroupItems() && mRemovedIconViews.contains(child)) {
                    mRemovedIconViews.remove(child);
                }
            } else if (lp.getLayoutGroup() == LayoutParams.LAYOUT_GROUP_ATTRIBUTE_ICON) {
                if (!mAttributeIconViews.contains(child)) {
                    mAttributeIconViews.add(child);
                }
                if (isReusingGroupItems() && mRemovedAttributeIconViews.contains(child)) {
                    mRemovedAttributeIconViews.remove(child);
                }
            } else if (lp.getLayoutGroup() == LayoutParams.LAYOUT_GROUP_TAG) {
                // Tag children must be TextViews; any other view throws here.
                TextView textView = (TextView) child;
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTagTextSize);
                textView.setLineSpacing(Utility.getSpacingAdd(textView.getPaint(), mTagLineHeight), 1);
                textView.setLetterSpacing(Utility.getFloat(getResources(), R.string.caption_letter_spacing));
                textView.setGravity(Gravity.CENTER_VERTICAL);
                // Each new tag gets 0 tint and text color entries, so the color lists stay indexed
                // like mTagViews.
                if (!mTagViews.contains(child)) {
                    mTagViews.add(child);
                    mTagTints.add(0);
                    mTagColors.add(0);
                }
            }
        }

        super.addView(child, index, params);
    }

    /**
     * Removes the specified child view and remove it from the layout group.
     *
     */
    @Override
    public void removeView(View child) {
        // A null child is ignored.
        if (child == null) {
            return;
        }

        // The child's params must be GroupLayoutParams; a child with null params skips the group
        // bookkeeping.
        GroupLayoutParams lp = (GroupLayoutParams) child.getLayoutParams();
        if (lp != null) {
            if (lp.getLayoutGroup() == LayoutParams.LAYOUT_GROUP_STATUS) {
                mStatusViews.remove(child);
                if (isReusingGroupItems()) {
                    mRemovedStatusViews.add(child);
                }
            } else if (lp.getLayoutGroup() == LayoutParams.LAYOUT_GROUP_ICON_STACK) {
                mIconViews.remove(child);
                if (isReusingGroupItems()) {
                    mRemovedIconViews.add(child);
                }
            } else if (lp.getLayoutGroup() == LayoutParams.LAYOUT_GROUP_ATTRIBUTE_ICON) {
                mAttributeIconViews.remove(child);
                if (isReusingGroupItems()) {
                    mRemovedAttributeIconViews.add(child);
                }
            } else if (lp.getLayoutGroup() == LayoutParams.LAYOUT_GROUP_TAG) {
                mTagViews.remove(child);
                // Do not put into reuse set.
            }
        }

        super.removeView(child);
    }

    public boolean getPreserveIconImageContainer() {
        return mPreserveIconImageContainer;
    }

    public void setPreserveIconImageContainer(boolean preserve) {
        mPreserveIconImageContainer = preserve;
    }

    /**
     * Returns how far text is indented for the leading columns. Preserving the icon and image
     * container always indents by keyline two. Otherwise, zero, one or two present leading columns
     * give 0, keyline one or keyline two; a single column counts as keyline one whether it is the
     * icon stack or the image.
     */
    private int retrieveKeylineIndent() {
        //Keyline one is the detail image width, keyline two adds the icon stack width
        mKeylineIndentOne = mImageWidthWithMargin;
        mKeylineIndentTwo = mKeylineIndentOne + mIconStackWidthWithMargin;
        int keyline = mKeylineIndentTwo;

        if (mPreserveIconImageContainer) {
            return keyline;
        }
        int indentFactor = 0;
        if (shouldLayout(mIconViews) || mPreserveIconStackSpacing) {
            ++indentFactor;
        }
        if (shouldLayout(mAvatarStack) || mPreserveDetailImageSpacing) {
            ++indentFactor;
        }
        if (indentFactor == 1) {
            keyline = mKeylineIndentOne;
        } else if (indentFactor == 2) {
            keyline = mKeylineIndentTwo;
        } else {
            keyline = 0;
        }
        return keyline;
    }

    /*
     * Re-configure the footnote layout when the title width was changed by the super class.
     */
    @Override
    protected void checkTextWidth(int totalWidth, int descriptionWidth) {
        // The footnote width follows the title width, so the footnote layout is rebuilt only when
        // the title width changes.
        int preWidth = mTitleWidth;

        super.checkTextWidth(totalWidth, descriptionWidth);

        if (mTitleWidth != preWidth) {
            configureFootnoteLayout();
        }
    }

    /*
     * Returns icon limit under various dynamic conditions
     */
    private int getIconLimit() {
        // A single-line cell without a detail image or preserved image spacing shows one icon;
        // every other cell shows up to two.
        int iconLimit = (getLayoutLines() == 1 && !shouldLayout(mAvatarStack) && !mPreserveDetailImageSpacing) ? 1 : MAX_ICON_NUMBER;
        if (getLayoutLines() > 2) {
            iconLimit = MAX_ICON_NUMBER;
        }
        return iconLimit;
    }

    /*
     * Sets whether the ObjectCell shows a selection check box.
     */
    public void setIsSelectable(boolean isSelectable) {
        mIsSelectable = isSelectable;
    }

    /**
     * Gets the flag which specifies whether ObjectCell is selectable.
     *
     * @return true: when ObjectCell is selectable.
     */
    public boolean getIsSelectable() {
        return mIsSelectable;
    }

    /**
     * Gets the selection check box.
     *
     * @return A checkbox.
     */
    public CheckBox getCheckBox() {
        return mCheckBox;
    }

    /**
     * Set whether this item is checked.
     *
     * @param isChecked Whether this item is checked.
     */
    public void setIsChecked(boolean isChecked) {
        mCheckBox.setChecked(isChecked);
    }

    /**
     * Gets a boolean that indicates whether this item is checked.
     *
     * @return True: if this item is checked.
     */
    public boolean getIsChecked() {
        return mCheckBox.isChecked();
    }

    /**
     * Set a listener for the checkbox in the ObjectCell.
     *
     * @param listener A listener associated with the checkbox in the ObjectCell.
     */
    public void setCheckBoxListener(OnClickListener listener) {
        mCheckBox.setOnClickListener(listener);
    }

    /**
     * Gets a flag which specifies whether or not the ObjectCell is animating.
     *
     * @return True: if the ObjectCell is animating.
     */
    public boolean getIsAnimating() {
        return mIsAnimating;
    }

    /**
     * Sets a flag which specifies whether or not the ObjectCell is showed.
     *
     * @param isShow A flag which specifies whether or not the ObjectCell is showed.
     */
    public void setIsShown(boolean isShow) {
        mIsShown = isShow;
    }

    /**
     * Gets a flag which specifies whether or not the ObjectCell is showed.
     *
     * @return True: if the ObjectCell is showed.
     */
    public boolean getIsShown() {
        return mIsShown;
    }

    /**
     * Gets a flag which specifies whether or not the ObjectCell is dismissing.
     *
     * @return True: if the ObjectCell is dismissing.
     */
    public boolean getIsDismissing() {
        return mIsDismissing;
    }

    // Tracks the show and dismiss animations and restores padding after dismissing.
    private AnimatorListenerAdapter mAnimatorListener = new AnimatorListenerAdapter() {

        // This listener is attached to every animator set, so each callback runs once per animated
        // view. It only sets flags and padding, so repeated calls give the same result.
        @Override
        public void onAnimationStart(Animator animation) {
            mIsAnimating = true;
            if (!mIsDismissing) {
                // On show, the start padding is zeroed; onMeasure and onLayout use
                // mCachedPaddingStart instead.
                setPaddingRelative(0, getPaddingTop(), getPaddingEnd(), getPaddingBottom());
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            mIsAnimating = false;
            if (mIsDismissing) {
                mIsDismissing = false;
                setIsShown(false);
                // After dismissing, the cached start padding is restored.
                setPaddingRelative(mCachedPaddingStart, getPaddingTop(), getPaddingEnd(), getPaddingBottom());
            }
        }
    };

    /**
     * Shows the selection check box.
     */
    public void show() {
        show(SHOW_DURATION, 0);
    }

    /**
     * Shows the selection check box with specific animation duration and start delay time.
     *
     * @param duration The duration of the animation, in milliseconds.
     * @param startDelay The delay in milliseconds before the animation runs.
     */
    public void show(int duration, int startDelay) {
        if (!mIsAnimating) {
            setIsShown(true);
            // Views start shifted by the check box width plus margin and slide to their place; in
            // LTR the shift is negative. For example, a 48 wide box with a 16 margin gives -64.
            // Calls made during an animation are ignored.
            initAnimate(((!Utility.isRTL()) ? -1 : 1) * (mCheckBoxWidth + ((mIsTablet) ? mLargeMargin : mMediumMargin)), duration, startDelay);
        }
    }

    /**
     * Dismisses the selection check box.
     */
    public void dismiss() {
        dismiss(DISMISS_DURATION, 0);
    }

    /**
     * Dismisses the selection check box with specific animation duration and start delay time.
     *
     * @param duration The duration of the animation, in milliseconds.
     * @param startDelay The delay in milliseconds before the animation runs.
     */
    public void dismiss(int duration, int startDelay) {
        if (!mIsAnimating) {
            // A non-positive duration becomes 1 ms. The shift has the opposite sign to show().
            if (duration <= 0) {
                duration = 1;
            }
            // Set before starting, so measure and layout keep the check box space while it slides
            // out.
            mIsDismissing = true;
            initAnimate(((Utility.isRTL()) ? -1 : 1) * (mCheckBoxWidth + ((mIsTablet) ? mLargeMargin : mMediumMargin)), duration, startDelay);
        }
    }

    /**
     * Each view slides by translationX and by its left margin together, from the shift to 0, with
     * layout requested on every frame.
     */
    private void initAnimate(int translation, int duration, int startDelay) {
        ViewGroup.MarginLayoutParams layoutParams = (mCheckBox == null) ? null : (ViewGroup.MarginLayoutParams) mCheckBox.getLayoutParams();
        ViewGroup.MarginLayoutParams imageParams = (mAvatarStack == null) ? null : (ViewGroup.MarginLayoutParams) mAvatarStack.getLayoutParams();
        ViewGroup.MarginLayoutParams gridParams = (mAvatarGrid == null) ? null : (ViewGroup.MarginLayoutParams) mAvatarGrid.getLayoutParams();
        ViewGroup.MarginLayoutParams headlineParams = (mHeadlineTextView == null) ? null : (ViewGroup.MarginLayoutParams) mHeadlineTextView.getLayoutParams();
        ViewGroup.MarginLayoutParams subHeadlineParams = (mSubheadlineTextView == null) ? null : (ViewGroup.MarginLayoutParams) mSubheadlineTextView.getLayoutParams();
        ViewGroup.MarginLayoutParams footnoteParams = (mFootnoteTextView == null) ? null : (ViewGroup.MarginLayoutParams) mFootnoteTextView.getLayoutParams();
        ViewGroup.MarginLayoutParams unreadParams = (mUnreadIcon == null) ? null : (ViewGroup.MarginLayoutParams)
                mUnreadIcon.getLayoutParams();
        ViewGroup.MarginLayoutParams descParams = (mDescriptionTextView == null) ? null : (ViewGroup.MarginLayoutParams) mDescriptionTextView.getLayoutParams();

        ObjectAnimator checkBoxAnimator = ObjectAnimator.ofFloat(mCheckBox, View.TRANSLATION_X, translation, 0);
        ObjectAnimator imageAnimator = ObjectAnimator.ofFloat(mAvatarStack, View.TRANSLATION_X, translation, 0);
        ObjectAnimator gridAnimator = ObjectAnimator.ofFloat(mAvatarGrid, View.TRANSLATION_X, translation, 0);
        ObjectAnimator headlineAnimator = ObjectAnimator.ofFloat(mHeadlineTextView, View.TRANSLATION_X, translation, 0);
        ObjectAnimator subHeadlineAnimator = ObjectAnimator.ofFloat(mSubheadlineTextView, View.TRANSLATION_X, translation, 0);
        ObjectAnimator footnoteAnimator = ObjectAnimator.ofFloat(mFootnoteTextView, View.TRANSLATION_X, translation, 0);
        ObjectAnimator unreadAnimator = ObjectAnimator.ofFloat(mUnreadIcon, View.TRANSLATION_X, translation, 0);
        ObjectAnimator descAnimator = ObjectAnimator.ofFloat(mDescriptionTextView, View.TRANSLATION_X, translation, 0);
        final ValueAnimator valAnimator = ValueAnimator.ofInt(translation, 0);
        valAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (layoutParams != null) {
                    layoutParams.leftMargin = (int) valAnimator.getAnimatedValue();
                }
                if (imageParams != null) {
                    imageParams.leftMargin = (int) valAnimator.getAnimatedValue();
                }
                if (gridParams != null) {
                    gridParams.leftMargin = (int) valAnimator.getAnimatedValue();
                }
                if (headlineParams != null) {
                    headlineParams.leftMargin = (int) valAnimator.getAnimatedValue();
                }
                if (subHeadlineParams != null) {
                    subHeadlineParams.leftMargin = (int) valAnimator.getAnimatedValue();
                }
                if (footnoteParams != null) {
                    footnoteParams.leftMargin = (int) valAnimator.getAnimatedValue();
                }
                if (unreadParams != null) {
                    unreadParams.leftMargin = (int) valAnimator.getAnimatedValue();
                }
                // The description moves only on phones; on tablets it is a separate column placed
                // in onLayout.
                if (!mIsTablet && descParams != null) {
                    descParams.leftMargin = (int) valAnimator.getAnimatedValue();
                }
                requestLayout();
            }
        });
        if (mCheckBox != null) {
            startAnimate(checkBoxAnimator, valAnimator, duration, startDelay);
        }
        if (mAvatarStack != null) {
            startAnimate(imageAnimator, valAnimator, duration, startDelay);
        }
        if (mAvatarGrid != null) {
            startAnimate(gridAnimator, valAnimator, duration, startDelay);
        }
        if (mHeadlineTextView != null) {
            startAnimate(headlineAnimator, valAnimator, duration, startDelay);
        }
        if (mSubheadlineTextView != null) {
            startAnimate(subHeadlineAnimator, valAnimator, duration, startDelay);
        }
        if (mFootnoteTextView != null) {
            startAnimate(footnoteAnimator, valAnimator, duration, startDelay);
        }
        if (mUnreadIcon != null) {
            startAnimate(unreadAnimator, valAnimator, duration, startDelay);
        }
        if (!mIsTablet&& mDescriptionTextView != null) {
            startAnimate(descAnimator, valAnimator, duration, startDelay);
        }
        // Icons and tags each get their own value animator for the margin.
        for (int i = 0; i < mIconViews.size(); i++) {
            View iconView = mIconViews.get(i);
            ViewGroup.MarginLayoutParams iconParams = (iconView == null) ? null : (ViewGroup.MarginLayoutParams) iconView.getLayoutParams();
            ObjectAnimator iconAnimator = ObjectAnimator.ofFloat(iconView, View.TRANSLATION_X, translation, 0);
            final ValueAnimator iconValAnimator = ValueAnimator.ofInt(translation, 0);
            iconValAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (iconParams != null) {
                        iconParams.leftMargin = (int) iconValAnimator.getAnimatedValue();
                        requestLayout();
                    }
                }
            });
            startAnimate(iconAnimator, iconValAnimator, duration, startDelay);
        }
        for (int i = 0; i < mTagViews.size(); i++) {
            View tagView = mTagViews.get(i);
            ViewGroup.MarginLayoutParams tagParams = (tagView == null) ? null : (ViewGroup.MarginLayoutParams) tagView.getLayoutParams();
            ObjectAnimator tagAnimator = ObjectAnimator.ofFloat(tagView, View.TRANSLATION_X, translation, 0);
            final ValueAnimator tagValAnimator = ValueAnimator.ofInt(translation, 0);
            tagValAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (tagParams != null) {
                        tagParams.leftMargin = (int) tagValAnimator.getAnimatedValue();
                        requestLayout();
                    }
                }
            });
            startAnimate(tagAnimator, tagValAnimator, duration, startDelay);
        }
    }

    /**
     * Runs the translation and the margin animation with the same timing and easing.
     */
    private void startAnimate(ObjectAnimator animator, ValueAnimator valueAnimator, int duration, int startDelay) {
        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(animator, valueAnimator);
        animSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animSet.setDuration(duration);
        animSet.setStartDelay(startDelay);
        animSet.addListener(mAnimatorListener);
        animSet.start();
    }

    /**
     * Measure the view and its content to determine the measured width and the measured height.
     *
     * @see View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Uses the cached start padding, not getPaddingStart(). The show animation sets the real
        // start padding to 0 while the check box is shown, so measuring with the cached value
        // keeps the width the same in both states.
        int horizontalPadding = mCachedPaddingStart + getPaddingEnd();

        // Add icon stack
        int iconLimit = getIconLimit();
        // Measured first so the icon views have sizes for layout. Only the child state and the
        // stack height are used here; the width comes from the keyline indent below.
        IconStackMeasurement iconStackResult = new IconStackMeasurement(0, 0, iconLimit).invoke();
        int childState = iconStackResult.getChildState();

        DetailImageMeasurement detailImageMeasurement = new DetailImageMeasurement(0, childState).invoke();
        childState = detailImageMeasurement.getChildState();
        // Width for the leading columns comes from the keyline indent, not from the measured icon
        // stack or image. Every cell with the same set of leading columns therefore starts its
        // text at the same x.
        int widthUsed = retrieveKeylineIndent();

        // Add secondary action view
        int actionWidth = 0;
        if (shouldLayout(mSecondaryActionView)) {
            measureChildFixed(mSecondaryActionView, mIconSize, mIconSize);
            actionWidth = mSecondaryActionView.getMeasuredWidth() + getHorizontalMargins(mSecondaryActionView);
            childState = combineMeasuredStates(childState, mSecondaryActionView.getMeasuredState());
            widthUsed += actionWidth;
        }

        int statusLimit = getStatusLimit();
        StatusMeasurement statusMeasurement = new StatusMeasurement(widthMeasureSpec, heightMeasureSpec, widthUsed, childState, statusLimit, horizontalPadding, verticalPadding, mMediumMargin).invoke();

        // Whether statuses take any width
        boolean statusTakesWidth = widthUsed != statusMeasurement.getWidthUsed();

        // Add attribute icon measurement to height and width calculations
        for (int i = 0; i < mAttributeIconViews.size(); i++) {
            View iconView = mAttributeIconViews.get(i);
            if (iconView != null) {
                measureChildFixed(iconView, mSmallIconSize, mSmallIconSize);
            }
        }

        int nonNullAttributeIconCount = getNonNullAttributeIconCount();

        // Attribute icons sit in one row, with small margins between them and a medium margin on
        // the inner side. For example, 3 icons of 16 with margins 4 and 8 take 3*16 + 2*4 + 8 =
        // 64. With no icons the formula would leave a stray margin, hence the reset below.
        int attributeIconWidth = (nonNullAttributeIconCount * mSmallIconSize + mSmallMargin * (nonNullAttributeIconCount - 1)) + mMediumMargin;
        if (nonNullAttributeIconCount <= 0) {
            attributeIconWidth = 0;
        }

        // Trailing width is the wider of the statuses and the attribute icons, plus the secondary action
        int endWidth = actionWidth + Math.max(statusMeasurement.getWidthUsed() - widthUsed, attributeIconWidth);
        // Total fixed width is the larger of two paths. One is the indent, action and statuses;
        // the other is the indent, action and attribute icons.
        int largerSpaceUsed = Math.max(statusMeasurement.getWidthUsed(), retrieveKeylineIndent() + actionWidth + attributeIconWidth);

        childState = statusMeasurement.getChildState();
        int actionMargin = 0;
        if (shouldLayout(mSecondaryActionView)) {
            // The gap to the action is small when a status column sits next to it and medium when
            // the action borders the text.
            actionMargin = statusTakesWidth ? mSmallMargin : mMediumMargin;
            largerSpaceUsed += actionMargin;
            endWidth += actionMargin;
        }
        // Kept for onLayout, which subtracts it from the width available to tags.
        mEndWidth = endWidth;

        // The check box still takes space while it slides out, so a dismissing cell is sized like
        // a selectable one until the animation ends.
        if (mIsSelectable || mIsDismissing) {
            largerSpaceUsed += mCheckBoxWidth + (mIsTablet ? mLargeMargin : mMediumMargin);
        }

        int remainedWidth = getRemainedWidth(widthMeasureSpec, largerSpaceUsed);
        // On phones the description runs under the statuses, so the trailing columns are taken
        // back out of the used width. Tablets size the description by the trailing width instead.
        int descriptionWidth = getRemainedDescriptionWidth(widthMeasureSpec, endWidth, largerSpaceUsed - Math.max(attributeIconWidth, statusMeasurement.getStatusWidth() + (statusMeasurement.getStatusWidth() > 0 ? mMediumMargin : 0)) - actionWidth - actionMargin);
        checkTextWidth(remainedWidth, descriptionWidth);

        // Measure headline, subheadline and footnote
        int topHeight = 0;
        int lines = 0;
        int totalLines = getLayoutLines();
        // With no fixed line count, the cell height follows the number of lines actually laid out.
        if (getLines() == 0) {
            int dynamicHeight = calculateDynamicHeight(totalLines);
            if (mHeight != dynamicHeight) {
                mHeight = dynamicHeight;
            }
        }
        if (shouldLayout(mHeadlineTextView)) {
            measureTextLayout(mHeadlineTextView, getTitleWidth());
            childState = combineMeasuredStates(childState, mHeadlineTextView.getMeasuredState());
            topHeight += mHeadlineTextView.getMeasuredHeight();
            ++lines;
        }
        // A subheadline or footnote is measured only while a line is still free, so with a fixed
        // line count of 1 only the headline is measured.
        if (shouldLayout(mSubheadlineTextView) && hasRoomUnderHeadline(lines)) {
            measureTextLayout(mSubheadlineTextView, getTitleWidth());
            childState = combineMeasuredStates(childState, mSubheadlineTextView.getMeasuredState());
            topHeight += mSubheadlineTextView.getMeasuredHeight() + mTextVerticalPadding;
            ++lines;
        }
        if (shouldLayout(mFootnoteTextView) && hasRoomUnderHeadline(lines)) {
            // Natural width of the footnote text. onLayout narrows the footnote box to it, so a
            // short footnote does not span the whole title width.
            mFootnoteWidth = (int) mFootnotePaint.measureText(mFootnote.toString());
            measureTextLayout(mFootnoteTextView, getTitleWidth());
            childState = combineMeasuredStates(childState, mFootnoteTextView.getMeasuredState());
            topHeight += mFootnoteTextView.getMeasuredHeight() + mTextVerticalPadding;
            ++lines;
        }
        TagMeasurement tagMeasurement = new TagMeasurement(topHeight, childState,  lines).invoke();
        int heightUsed = tagMeasurement.getHeightUsed();
        childState = tagMeasurement.getChildState();

        int descHeight = 0;
        if (mIsTablet && mDescriptionWidthPercent > 0 && shouldLayout(mDescriptionTextView) && !TextUtils.isEmpty(getDescription())) {
            // On tablets the description is a separate column next to the text
            int statusOffset = (int) getResources().getDimension(R.dimen.object_cell_status_offset);

            int descLineCount = mDescriptionTextView.getStaticLayout().getLineCount();

            // The description layout is rebuilt when its line count differs from the cell's line
            // count, except while its content is still loading.
            if (descLineCount != totalLines && !loadingDescription()) {
                configureDescriptionLayout();
            }

            measureTextLayout(mDescriptionTextView, getDescriptionWidth());
            largerSpaceUsed += mDescriptionTextView.getMeasuredWidth() + getHorizontalMargins(mDescriptionTextView) + mMediumMargin;
            // The description column is as tall as the text block, or as its own lines plus the
            // status offset, whichever is more. For example, 3 lines of 20 with an offset of 4 and
            // no margins give 64. With async rendering, the line count computed in
            // configureDescriptionLayout is used.
            descHeight = Math.max(heightUsed, (int) ((mAsyncRendering ? mDescLineCount : descLineCount) * mDescriptionHeight) + statusOffset + getVerticalMargins(mDescriptionTextView));
            childState = combineMeasuredStates(childState, mDescriptionTextView.getMeasuredState());
        } else if (!mIsTablet && shouldLayout(mDescriptionTextView) && !TextUtils.isEmpty(mDescription)) {
            // On phones the description goes below the text and statuses
            if (mDescriptionTextView.getStaticLayout().getLineCount() != totalLines && !loadingDescription()) {
                configureDescriptionLayout();
            }
            measureTextLayout(mDescriptionTextView, getDescriptionWidth());
            // The phone description starts below whichever is taller, the text block or the status
            // column, with a small margin after any text lines.
            if (heightUsed >= statusMeasurement.getStatusHeight()) {
                if (lines > 0) {
                    heightUsed += mSmallMargin;
                }
                heightUsed += mDescriptionTextView.getMeasuredHeight() + getVerticalMargins(mDescriptionTextView);
            } else {
                heightUsed = statusMeasurement.getStatusHeight() + mSmallMargin + mDescriptionTextView.getMeasuredHeight() + getVerticalMargins(mDescriptionTextView);
            }
        }
        if (shouldLayout(mAvatarGrid)) {
            measureTextWrapped(mAvatarGrid, LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.object_cell_grid_image_size));
            if (!mIsTablet && (!shouldLayout(mDescriptionTextView) || TextUtils.isEmpty(mDescription))) {
                if (heightUsed < statusMeasurement.getStatusHeight()) {
                    heightUsed = statusMeasurement.getStatusHeight();
                }
            } else if (!mIsTablet && shouldLayout(mDescriptionTextView) && !TextUtils.isEmpty(mDescription)) {
                // With a phone description above it, one text padding is taken back before the
                // avatar grid.
                heightUsed -= mTextVerticalPadding;
            } else if (mIsTablet && heightUsed < statusMeasurement.getStatusHeight()) {
                heightUsed = statusMeasurement.getStatusHeight();
            }
            heightUsed += mAvatarGrid.getMeasuredHeight() + mSmallerMargin;
        }
        // The cell is as tall as its tallest column: text with description, icon stack, detail
        // image or statuses.
        heightUsed = Math.max(heightUsed, descHeight);
        heightUsed = Math.max(heightUsed, iconStackResult.getHeightUsed());
        heightUsed = Math.max(heightUsed, detailImageMeasurement.getImageHeight());
        heightUsed = Math.max(heightUsed, statusMeasurement.getStatusHeight());
        heightUsed += verticalPadding;
        int widthSize = Math.max(largerSpaceUsed + remainedWidth + horizontalPadding, getSuggestedMinimumWidth());
        // Width is resolved against the parent's spec. The height is always exactly the computed
        // content height, whatever the height spec asked for.
        setMeasuredDimension(resolveSizeAndState(widthSize, widthMeasureSpec, childState & MEASURED_STATE_MASK), MeasureSpec.makeMeasureSpec(heightUsed, MeasureSpec.EXACTLY));
    }

    protected int getRemainedDescriptionWidth(int widthMeasureSpec, int trailingWidth, int usedWidth) {
        if (mIsTablet) {
            return getRemainedDescriptionWidth(widthMeasureSpec, trailingWidth);
        }
        return getRemainedWidth(widthMeasureSpec, usedWidth);
    }

    /**
     * A single-line cell shows one status; any other cell shows up to two.
     */
    private int getStatusLimit() {
        return getLayoutLines() == 1 ? 1 : MAX_STATUS_NUMBER;
    }

    protected int getFootnoteWidth() {
        return mTitleWidth;
    }

    public boolean getPreserveIconStackSpacing() {
        return mPreserveIconStackSpacing;
    }

    public void setPreserveIconStackSpacing(boolean preserve) {
        mPreserveIconStackSpacing = preserve;
        requestLayout();
    }

    /**
     * Without a fixed line count, lines may be added until getMaxLines(); with one, only while
     * below it. For example, with getLines() of 2, one used line leaves room and two do not.
     */
    protected boolean hasRoomUnderHeadline(int lines) {
        return (getLines() == 0 && lines < getMaxLines()) || getLines() > lines;
    }

    /**
     * Positions the check box, unread icon, icon stack, detail image, texts, tags, secondary action,
     * statuses, attribute icons, description and avatar grid.
     *
     * @see View#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        boolean isRtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int width = right - left;
        int height = getHeight();
        // Cached start padding, matching onMeasure, since the real one is zeroed while the check
        // box is shown.
        int paddingStart = mCachedPaddingStart;
        int paddingEnd = getPaddingEnd();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int nextLeft = isRtl ? paddingEnd : paddingStart;
        int nextRight = width - (isRtl ? paddingStart : paddingEnd);
        boolean verticalCenterAlignHeadline = verticalCenterAlignHeadline();
        int headlineTop;
        if (verticalCenterAlignHeadline) {
            headlineTop = (height - mHeadlineTextView.getLineHeight()) / 2;
        } else {
            headlineTop = paddingTop;
        }
        // The headline baseline aligns the first text icon and the text statuses; a value of 0
        // turns that alignment off.
        int baseline = shouldLayout(mHeadlineTextView) ? mHeadlineTextView.getBaseline() : 0;

        // Selection check box
        if (mIsSelectable) {
            mCheckBox.setVisibility(View.VISIBLE);
            if (isRtl) {
                int checkBoxEnd = nextRight - (int) getResources().getDimension(R.dimen.object_cell_padding_left);
                mCheckBox.layout(checkBoxEnd - mCheckBoxWidth, paddingTop, mTinyMargin + checkBoxEnd,
                        mCheckBoxWidth + paddingTop);
                nextRight = checkBoxEnd - mCheckBoxWidth;
            } else {
                int checkBoxStart = nextLeft + (int) getResources().getDimension(R.dimen.object_cell_padding_left);
                mCheckBox.layout(checkBoxStart - mTinyMargin, paddingTop, checkBoxStart + mCheckBoxWidth,
                        mCheckBoxWidth + paddingTop);
                nextLeft = checkBoxStart + mCheckBoxWidth;
            }
        } else if (mIsDismissing) {
            // While dismissing, the check box is laid out one check box space toward the start so
            // it slides out of view. The content starts a margin before the check box's normal
            // place.
            int checkBoxSpace = mCheckBoxWidth + (mIsTablet ? mLargeMargin : mMediumMargin);
            mCheckBox.setVisibility(View.VISIBLE);
            if (isRtl) {
                int checkBoxEnd = nextRight - (int) getResources().getDimension(R.dimen.object_cell_padding_left);
                mCheckBox.layout(checkBoxEnd - mCheckBoxWidth + checkBoxSpace, paddingTop, mTinyMargin + checkBoxEnd + checkBoxSpace,
                        mCheckBoxWidth + paddingTop);
                nextRight = checkBoxEnd + (mIsTablet ? mLargeMargin : mMediumMargin);
            } else {
                int checkBoxStart = nextLeft + (int) getResources().getDimension(R.dimen.object_cell_padding_left);
                mCheckBox.layout(checkBoxStart - mTinyMargin - checkBoxSpace, paddingTop, checkBoxStart + mCheckBoxWidth - checkBoxSpace,
                        mCheckBoxWidth + paddingTop);
                nextLeft = checkBoxStart - (mIsTablet ? mLargeMargin : mMediumMargin);
            }
        } else {
            mCheckBox.setVisibility(View.INVISIBLE);
        }

        // Unread icon
        int unreadOffset = (int) getResources().getDimension(R.dimen.object_cell_unread_offset);
        // The unread slot is always reserved, whether or not the icon is visible, so text does not
        // move when read state changes.
        if (isRtl) {
            int unreadEnd = nextRight - (mIsTablet ? mSmallMargin : mTinyMargin);
            mUnreadIcon.layout(unreadEnd - mSmallMargin, paddingTop, unreadOffset + unreadEnd, (int) mHeadlineHeight + paddingTop);
            nextRight = unreadEnd - (mSmallMargin + (mIsTablet ? mSmallMargin : mTinyMargin));
        } else {
            int unreadStart = nextLeft + (mIsTablet ? mSmallMargin : mTinyMargin);
            mUnreadIcon.layout(unreadStart - unreadOffset, paddingTop, mSmallMargin + unreadStart, (int) mHeadlineHeight + paddingTop);
            nextLeft = unreadStart + (mSmallMargin + (mIsTablet ? mSmallMargin : mTinyMargin));
        }
        // Preserving the container without a detail image still reserves the image width.
        if (mPreserveIconImageContainer && !shouldLayout(mAvatarStack)) {
            int imageSpace = mImageSize + mSmallMargin;
            if (isRtl) {
                nextRight -= imageSpace;
            } else {
                nextLeft += imageSpace;
            }
        }

        // Icon stack and detail image
        IconStackLayout iconStackLayout = new IconStackLayout(isRtl, headlineTop, baseline, nextLeft, nextRight, verticalCenterAlignHeadline, false)
                .invoke();
        int iconNextLeft = iconStackLayout.getNextLeft();
        int iconNextRight = iconStackLayout.getNextRight();
        if (mPreserveIconImageContainer && !shouldLayout(mIconViews)) {
            if (isRtl) {
                iconNextRight -= mIconStackWidthWithMargin;
            } else {
                iconNextLeft += mIconStackWidthWithMargin;
            }
        }
        DetailImageLayout detailImageLayout = new DetailImageLayout(isRtl, paddingTop, iconNextLeft, iconNextRight).invoke();
        int contentLeft = detailImageLayout.getNextLeft();
        int contentRight = detailImageLayout.getNextRight();
        // Text starts at the keyline indent from the start padding, not where the leading columns
        // ended, so cells align on the keyline.
        int keylineIndent = retrieveKeylineIndent();
        if (isRtl) {
            contentRight = width - paddingStart - (int) getResources().getDimension(R.dimen.object_cell_padding_left)
                    - keylineIndent;
        } else {
            contentLeft = paddingStart + (int) getResources().getDimension(R.dimen.object_cell_padding_left)
                    + keylineIndent;
        }
        // A selectable cell shifts its text by the check box width and margin.
        if (mIsSelectable) {
            if (isRtl) {
                contentRight -= mCheckBoxWidth + (mIsTablet ? mLargeMargin : mMediumMargin);
            } else {
                contentLeft += mCheckBoxWidth + (mIsTablet ? mLargeMargin : mMediumMargin);
            }
        }

        // Headline, subheadline and footnote
        int textRight = getTitleWidth() + contentLeft;
        int textLeft;
        if (isRtl) {
            textLeft = contentRight - getTitleWidth();
            textRight = contentRight;
        } else {
            textLeft = contentLeft;
        }
        int textLines;
        int textBottom;
        if (shouldLayout(mHeadlineTextView)) {
            GroupLayoutParams lp = (GroupLayoutParams) mHeadlineTextView.getLayoutParams();
            int headlineBottom = headlineTop + mHeadlineTextView.getMeasuredHeight();
            mHeadlineTextView.layout(textLeft, headlineTop, textRight, headlineBottom);
            textBottom = headlineBottom + lp.bottomMargin;
            textLines = 1;
        } else {
            textBottom = headlineTop;
            textLines = 0;
        }
        if (shouldLayout(mSubheadlineTextView)) {
            // A subheadline without room gets a zero-size layout so it does not draw.
            if (hasRoomUnderHeadline(textLines)) {
                GroupLayoutParams lp = (GroupLayoutParams) mSubheadlineTextView.getLayoutParams();
                int subheadlineTop = textBottom + mTextVerticalPadding;
                int subheadlineBottom = mSubheadlineTextView.getMeasuredHeight() + subheadlineTop;
                mSubheadlineTextView.layout(textLeft, subheadlineTop, textRight, subheadlineBottom);
                textBottom = subheadlineBottom + lp.bottomMargin;
                textLines++;
            } else {
                mSubheadlineTextView.layout(0, 0, 0, 0);
            }
        }
        // The footnote box is as wide as its text but never wider than the title, and hugs the
        // start side in both directions.
        int footnoteRight = Math.min(textRight, mFootnoteWidth + textLeft);
        int footnoteLeft;
        if (isRtl) {
            footnoteLeft = Math.max(textLeft, textRight - mFootnoteWidth);
            footnoteRight = textRight;
        } else {
            footnoteLeft = textLeft;
        }
        if (shouldLayout(mFootnoteTextView)) {
            if (hasRoomUnderHeadline(textLines)) {
                GroupLayoutParams lp = (GroupLayoutParams) mFootnoteTextView.getLayoutParams();
                int footnoteTop = textBottom + mTextVerticalPadding;
                int footnoteBottom = mFootnoteTextView.getMeasuredHeight() + footnoteTop;
                mFootnoteTextView.layout(footnoteLeft, footnoteTop, footnoteRight, footnoteBottom);
                textBottom = footnoteBottom + lp.bottomMargin;
            } else {
                mFootnoteTextView.layout(0, 0, 0, 0);
            }
        }

        // Tablet description column
        if (mIsTablet && mDescriptionWidthPercent > 0.0F && shouldLayout(mDescriptionTextView)
                && !TextUtils.isEmpty(getDescription())) {
            GroupLayoutParams lp = (GroupLayoutParams) mDescriptionTextView.getLayoutParams();
            int descRight;
            int descLeft;
            if (isRtl) {
                descRight = textLeft - mMediumMargin;
                if (mIsDismissing) {
                    descRight -= mCheckBoxWidth + (mIsTablet ? mLargeMargin : mMediumMargin);
                }
                descLeft = descRight - mDescriptionTextView.getMeasuredWidth();
            } else {
                int descStart = mMediumMargin + textRight;
                descLeft = mIsDismissing ? descStart + (mCheckBoxWidth + (mIsTablet ? mLargeMargin : mMediumMargin)) : descStart;
                descRight = mDescriptionTextView.getMeasuredWidth() + descLeft;
            }
            // The tablet description runs down to the bottom padding. Unless centered, its
            // baseline is matched to the headline baseline.
            int descBottom = height - paddingBottom + lp.bottomMargin;
            int descTop;
            if (verticalCenterAlignHeadline && getLines() > 1) {
                mDescriptionTextView.setGravity(Gravity.CENTER_VERTICAL);
                descTop = paddingTop;
            } else {
                mDescriptionTextView.setGravity(Gravity.TOP);
                if (shouldLayout(mHeadlineTextView)) {
                    descTop = mHeadlineTextView.getBaseline() - mDescriptionTextView.getBaseline() + headlineTop;
                } else {
                    descTop = paddingTop;
                }
            }
            mDescriptionTextView.layout(descLeft, descTop, descRight, descBottom);
        }

        // Tags; a tag that does not fit the remaining width is hidden
        if (shouldLayout(mTagViews)) {
            int availableWidth = (isRtl ? textRight : width - textLeft) - paddingEnd;
            // On tablets, or when the text block has no more lines than the status column
            // (statuses plus the attribute row), tags share rows with the trailing column and lose
            // its width.
            if (mIsTablet || retrieveTotalLines()
                    <= Math.min(getStatusLimit(), mStatusViews.size()) + (getNonNullAttributeIconCount() > 0 ? 1 : 0)) {
                availableWidth -= mEndWidth;
            }
            if (mIsTablet && mDescriptionWidthPercent > 0.0F && shouldLayout(mDescriptionTextView)
                    && !TextUtils.isEmpty(getDescription())) {
                availableWidth -= mDescriptionTextView.getMeasuredWidth() + mMediumMargin;
            } else if (mIsTablet && mDescriptionWidthPercent > 0.0F && getPreserveDescriptionSpacing()) {
                // A preserved, empty description column on tablets limits tags to the text width.
                availableWidth = textRight - textLeft;
            }
            int tagTop = mTinyMargin + textBottom;
            int tagRight = textRight;
            int tagLeft = textLeft;
            for (int i = 0; i < mTagViews.size(); i++) {
                View tagView = mTagViews.get(i);
                GroupLayoutParams lp = (GroupLayoutParams) tagView.getLayoutParams();
                int tagBottom = tagTop + tagView.getMeasuredHeight();
                // A tag that does not fit the remaining width gets zero size. Every tag, shown or
                // not, uses up its width plus a small margin from the budget.
                if (tagView.getMeasuredWidth() <= availableWidth) {
                    if (isRtl) {
                        tagLeft = tagRight - tagView.getMeasuredWidth();
                        tagView.layout(tagLeft, tagTop, tagRight, tagBottom);
                        tagRight = tagLeft - mSmallMargin;
                    } else {
                        tagRight = tagView.getMeasuredWidth() + tagLeft;
                        tagView.layout(tagLeft, tagTop, tagRight, tagBottom);
                        tagLeft = mSmallMargin + tagRight;
                    }
                } else {
                    tagView.layout(0, 0, 0, 0);
                }
                textBottom = Math.max(textBottom, tagBottom + lp.bottomMargin);
                availableWidth -= tagView.getMeasuredWidth() + mSmallMargin;
            }
        }

        // Secondary action
        int statusLeft = paddingEnd;
        int statusRight = width - paddingEnd;
        if (shouldLayout(mSecondaryActionView)) {
            int actionBottom = paddingTop + mSecondaryActionView.getMeasuredHeight();
            // The touch area is grown to at least mMinTouchSize; for example, a 24 pixel button
            // with a 48 minimum gets 12 on each side. The delegate is replaced only when the rect
            // changes.
            int touchPaddingHorizontal = Math.max(0, (mMinTouchSize - mSecondaryActionView.getMeasuredWidth()) / 2);
            int touchPaddingVertical = Math.max(0, (mMinTouchSize - mSecondaryActionView.getMeasuredHeight()) / 2);
            if (isRtl) {
                // In RTL the action sits at the left of the content area and statuses start after
                // it; in LTR it sits at the right and statuses end before it.
                contentRight = mSecondaryActionView.getMeasuredWidth() + contentLeft;
                mSecondaryActionView.layout(contentLeft, paddingTop, contentRight, actionBottom);
                statusLeft = contentRight + mSmallMargin;
            } else {
                contentLeft = contentRight - mSecondaryActionView.getMeasuredWidth();
                mSecondaryActionView.layout(contentLeft, paddingTop, contentRight, actionBottom);
                statusRight = contentLeft - mSmallMargin;
            }
            // Enlarge the touch area to the minimum touch size
            Rect rect = new Rect(contentLeft - touchPaddingHorizontal, paddingTop - touchPaddingVertical,
                    touchPaddingHorizontal + contentRight, touchPaddingVertical + actionBottom);
            if (!rect.equals(mSecondaryActionRect)) {
                mSecondaryActionRect = rect;
                setTouchDelegate(new TouchDelegate(mSecondaryActionRect, mSecondaryActionView));
            }
            // A shown detail progress bar takes the action's bounds.
            if (shouldLayout(mDetailProgressBar)) {
                mDetailProgressBar.layout(contentLeft, paddingTop, contentRight, actionBottom);
                ViewGroup.MarginLayoutParams progressParams = (ViewGroup.MarginLayoutParams) mDetailProgressBar.getLayoutParams();
                progressParams.setMargins(0, Utility.dpToPx(24), 0, 0);
                progressParams.setMarginEnd(Utility.dpToPx(8));
                mDetailProgressBar.setLayoutParams(progressParams);
            }
        } else {
            setTouchDelegate(null);
        }

        // Statuses
        int statusLimit = getStatusLimit();
        int statusTop = paddingTop;
        // Without an action the statuses start at the headline top; with one they start at the top
        // padding.
        if (!shouldLayout(mSecondaryActionView)) {
            if (verticalCenterAlignHeadline && statusLimit > 1 && mStatusViews.size() > 1) {
                baseline = 0;
            } else {
                statusTop = headlineTop;
            }
        }
        int statusBottom = layoutStatus(isRtl, height, false, statusLeft, statusRight, statusTop, statusLimit, baseline);

        // Attribute icons go on the line below the statuses
        if (mLines != 0 && getLayoutLines() - Math.min(statusLimit, mStatusViews.size()) <= 0) {
            // With a fixed line count that the statuses already fill, attribute icons get zero
            // size. Otherwise they sit in one row directly below the statuses, with the last index
            // nearest the trailing edge.
            for (int i = mAttributeIconViews.size() - 1; i >= 0; i--) {
                View view = mAttributeIconViews.get(i);
                if (view != null) {
                    view.layout(0, 0, 0, 0);
                }
            }
        } else {
            for (int i = mAttributeIconViews.size() - 1; i >= 0; i--) {
                View view = mAttributeIconViews.get(i);
                if (view != null && view.getVisibility() != View.GONE) {
                    if (isRtl) {
                        statusRight = mSmallIconSize + statusLeft;
                        view.layout(statusLeft, statusBottom, statusRight, mSmallIconSize + statusBottom);
                        statusLeft = mSmallMargin + statusRight;
                    } else {
                        statusLeft = statusRight - mSmallIconSize;
                        view.layout(statusLeft, statusBottom, statusRight, mSmallIconSize + statusBottom);
                        statusRight = statusLeft - mSmallMargin;
                    }
                }
            }
        }

        // Phone description and avatar grid go below the text and statuses
        int contentTop;
        if (textBottom >= (getNonNullAttributeIconCount() > 0
                && getLayoutLines() - Math.min(statusLimit, mStatusViews.size()) > 0 ? mSmallIconSize : 0)
                + statusBottom) {
            // Description and grid start below whichever ends lower: the text and tags, or the
            // status column with its attribute row.
            contentTop = textBottom + mSmallMargin;
        } else {
            contentTop = statusBottom + (getNonNullAttributeIconCount() > 0
                    && getLayoutLines() - Math.min(statusLimit, mStatusViews.size()) > 0 ? mSmallIconSize : 0)
                    + mSmallMargin;
        }
        if (!mIsTablet && shouldLayout(mDescriptionTextView) && !TextUtils.isEmpty(getDescription())) {
            int descBottom = mDescriptionTextView.getMeasuredHeight() + contentTop;
            if (isRtl) {
                mDescriptionTextView.layout(textRight - mDescriptionTextView.getMeasuredWidth(), contentTop, textRight, descBottom);
            } else {
                mDescriptionTextView.layout(textLeft, contentTop, textLeft + mDescriptionTextView.getMeasuredWidth(), descBottom);
            }
            contentTop = descBottom + mTinyMargin;
        }
        if (shouldLayout(mAvatarGrid)) {
            if (!mIsTablet && (!shouldLayout(mDescriptionTextView) || TextUtils.isEmpty(mDescription))) {
                // Without a phone description, the small margin is replaced by a smaller one under
                // tags or a tiny one otherwise.
                contentTop = contentTop - mSmallMargin + (shouldLayout(mTagViews) ? mSmallerMargin : mTinyMargin);
            }
            if (mIsTablet) {
                contentTop -= mTextVerticalPadding;
            }
            int gridBottom = mAvatarGrid.getMeasuredHeight() + contentTop;
            if (isRtl) {
                mAvatarGrid.layout(textRight - mAvatarGrid.getMeasuredWidth(), contentTop, textRight, gridBottom);
            } else {
                mAvatarGrid.layout(textLeft, contentTop, textLeft + mAvatarGrid.getMeasuredWidth(), gridBottom);
            }
        }
    }

    /**
     * Lays out the status views with their labels and returns the top for the next item.
     */
    protected int layoutStatus(boolean isRtl, int height, boolean useCenteredLayout, int leadingIndent, int maxTrailingLimit, int headlinePaddingTop, int statusLimit, int baseline) {
        // Places up to statusLimit statuses at the trailing edge, top to bottom, and returns the y
        // below the last one.
        int top = headlinePaddingTop;
        int statusCount = Math.min(statusLimit, mStatusViews.size());

        for (int i = 0; i < statusCount; i++) {
            View statusView = mStatusViews.get(i);
            if (statusView != null && statusView.getVisibility() != View.GONE) {

                GroupLayoutParams lp = (GroupLayoutParams) statusView.getLayoutParams();

                top = adjustStatusTop(top, baseline, statusView);
                int left = 0, right = 0;
                if (isRtl) {
                    left = leadingIndent;
                    right = left + statusView.getMeasuredWidth();
                } else {
                    right = maxTrailingLimit;
                    left = right - statusView.getMeasuredWidth();
                }
                int bottom = top + statusView.getMeasuredHeight();

                if (statusView instanceof TextView) {
                    statusView.layout(left, top, right, bottom);
                    // A text status advances by its line height, not its measured height.
                    top += lp.bottomMargin + ((TextView) statusView).getLineHeight();

                    // No padding after the last status unless attribute icons follow
                    if (i == statusCount - 1 && (getLayoutLines() - Math.min(statusLimit, mStatusViews.size()) <= 0 || getNonNullAttributeIconCount() <= 0)) {
                        top -= mStatusVerticalPadding;
                    }

                } else {
                    View labelView = null;
                    if (i < mStatusLabelViews.size()) {
                        labelView = mStatusLabelViews.get(i);
                    }
                    int mediumMargin = (int)getResources().getDimension(R.dimen.object_cell_status_label_padding);
                    if (labelView != null) {
                        // For an image status with a label, the icon stays at the trailing edge
                        // and the label goes inward, unless the leading flag puts the icon inward
                        // of the label.
                        if (isRtl) {  // For RTL
                            if (!mStatusIconsPlacements.get(i)) {   //Icon left and label right
                                statusView.layout(left, top, right, bottom);
                                int tempMargin = right + mediumMargin;
                                labelView.layout(tempMargin, top, tempMargin + labelView.getMeasuredWidth(), top + labelView.getMeasuredHeight());
                            } else { //Label left and icon right
                                statusView.layout(left + (labelView.getMeasuredWidth() + mediumMargin) , top,  labelView.getMeasuredWidth()+ left + statusView.getMeasuredWidth() + mediumMargin, bottom);
                                labelView.layout(left, top, left +  labelView.getMeasuredWidth(), top + labelView.getMeasuredHeight());
                            }
                        } else { // For LTR
                            if (!mStatusIconsPlacements.get(i)) { // label at left and icon at right
                                statusView.layout(left, top, right, bottom);
                                int tempMargin = left - mediumMargin;
                                labelView.layout(tempMargin - labelView.getMeasuredWidth(), top, tempMargin, top + labelView.getMeasuredHeight());
                            } else { // icon at left and label at right
                                statusView.layout(right - labelView.getMeasuredWidth() - mediumMargin - statusView.getMeasuredWidth(), top,  right - labelView.getMeasuredWidth() - mediumMargin, bottom);
                                labelView.layout(right - labelView.getMeasuredWidth(), top, right, top + labelView.getMeasuredHeight());
                            }
                        }
                    } else {
                        statusView.layout(left, top, right, bottom);
                    }
                    // An image status advances by its height, its bottom margin and the status
                    // padding.
                    top = bottom + lp.bottomMargin + mStatusVerticalPadding;

                    if (i == statusCount - 1 && (getLayoutLines() - Math.min(statusLimit, mStatusViews.size()) <= 0 || getNonNullAttributeIconCount() <= 0)) {
                        top -= mStatusVerticalPadding;
                    }
                }
            }
        }
        // Hide status views beyond the limit
        for (int i = statusCount; i < mStatusViews.size(); i++) {
            View statusView = mStatusViews.get(i);
            if (statusView != null) {
                statusView.layout(0, 0, 0, 0);
            }
        }
        return top;
    }

    /**
     * Text statuses align their baseline with the headline. Otherwise the view is centered in the
     * headline line height; for example, a 16 icon in a 24 line moves down 4.
     */
    protected int adjustStatusTop(int top, int baseline, View statusView) {
        if (statusView instanceof TextView && baseline > 0) {
            top += baseline - statusView.getBaseline();
        } else if (statusView != null) {
            top = (int) (top + (mHeadlineHeight - statusView.getMeasuredHeight()) / 2.0F);
        }
        return top;
    }

    /**
     * Get non null attribute icon count
     *
     * @return Count of attribute icon that are not null
     */
    private int getNonNullAttributeIconCount() {
        // Counts the attribute icons that are set. With a fixed line count it returns 0 when the
        // statuses already fill every line; for example, 2 lines with 2 statuses show no attribute
        // icons.
        int count = 0;
        if (mLines == 0) {
            for (int i = 0; i < mAttributeIconViews.size(); ++i) {
                if (mAttributeIconViews.get(i) != null) {
                    ++count;
                }
            }
        } else {
            int statusLimit = Math.min(MAX_STATUS_NUMBER, getStatusLimit());
            int statusCount = Math.min(mStatusViews.size(), statusLimit);
            int totalLines = getLayoutLines();
            if (totalLines - statusCount <= 0) {
                return count;
            }
            for (int i = 0; i < mAttributeIconViews.size(); ++i) {
                if (mAttributeIconViews.get(i) != null) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Dynamic width measures the status up to maxWidth regardless of widthUsed, so it takes only
     * the width its text needs. Height follows the parent spec minus padding and margins.
     */
    static protected void measureDynamicStatus(View child, int widthMeasureSpec, int widthUsed, int maxWidth, int heightMeasureSpec, int heightUsed, int parentHeightSize, int horizontalPadding, int verticalPadding) {
        ViewGroup.MarginLayoutParams lp =
                (ViewGroup.MarginLayoutParams) child.getLayoutParams();

        final int maxChildWidth = maxWidth;
        final int childWidthMeasureSpec =
                MeasureSpec.makeMeasureSpec(maxChildWidth, MeasureSpec.AT_MOST);
        final int childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
                verticalPadding + lp.topMargin + lp.bottomMargin + heightUsed, lp.height);
        child.measure(childWidthMeasureSpec, adjustMeasureSpec(childHeightMeasureSpec, parentHeightSize));
    }

    /*
    * Get the status view at a certain index
    */
    public View getStatusView(int i) {
        if (mStatusViews.isEmpty() || mStatusViews.size() <= i || i < 0) {
            return null;
        }
        View statusView = mStatusViews.get(i);
        return statusView;
    }

    /**
     * Returns a copy, so changes to it do not affect the cell.
     */
    public List<View> getStatusViews() {
        return new ArrayList<>(mStatusViews);
    }
    /*
    * Get the status label view at a certain index
    */
    public View getStatusLabelView(int i) {
        if (mStatusLabelViews.isEmpty() || mStatusLabelViews.size() <= i || i < 0) {
            return null;
        }
        View statusView = mStatusLabelViews.get(i);
        return statusView;
    }

    public List<View> getStatusLabelViews() {
        return new ArrayList<>(mStatusLabelViews);
    }

    /*
    * Get the icon view at a certain index
    */
    public View getIconView(int i) {
        if (mIconViews.isEmpty() || mIconViews.size() <= i || i < 0) {
            return null;
        }
        View iconView = mIconViews.get(i);
        return iconView;
    }

    public List<View> getIconViews() {
        return new ArrayList<>(mIconViews);
    }

    /*
    * Get the attribute icon at a certain index
     */
    public View getAttributeIconView(int i) {
        if (mAttributeIconViews.isEmpty() || mAttributeIconViews.size() <= i || i < 0) {
            return null;
        }
        View view = mAttributeIconViews.get(i);
        return view;
    }

    protected View getFootnoteView() {
        return mFootnoteTextView;
    }

    /*
    * Get the secondary action button
    */
    public View getSecondaryActionView() {
        return mSecondaryActionView;
    }

    public TextPaint getFootnotePaint() {
        return mFootnotePaint;
    }

    public ImageView getUnreadIcon() {
        return mUnreadIcon;
    }

    /**
     * Width is at most maxWidth; height is forced to maxHeight.
     */
    protected void measureTextWrapped(View child, int maxWidth, int maxHeight) {
        child.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
    }

    /**
     * The headline is always top aligned in this class.
     */
    private boolean verticalCenterAlignHeadline() {
        return false;
    }

    /**
     * Removed status, icon and attribute icon views are kept in the pools for reuse.
     */
    protected boolean isReusingGroupItems() {
        return true;
    }
}
