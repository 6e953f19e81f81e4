package com.sap.cloud.mobile.fiori.object;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;
import androidx.appcompat.content.res.AppCompatResources;

import com.sap.cloud.mobile.fiori.R;
import com.sap.cloud.mobile.fiori.common.FioriAvatar;
import com.sap.cloud.mobile.fiori.common.FioriAvatarStack;
import com.sap.cloud.mobile.fiori.common.StaticLayoutTextView;
import com.sap.cloud.mobile.fiori.common.Utility;

import java.util.List;

/**
 * Base of the entity cells: a headline and a subheadline, each drawn from a prepared text layout
 * in a {@link StaticLayoutTextView}, and a detail image shown by an avatar stack. Subclasses
 * measure and place these views; this class builds the text layouts and keeps the views.
 * <p>
 * The constructor calls no method that a subclass overrides: subclasses read their attributes and
 * set their text appearances after it.
 */
public abstract class AbstractEntityCell extends ViewGroup {

    /** The headline; a String, as the cells compare and measure it as one. */
    protected String mHeadline;
    protected TextPaint mHeadlinePaint;
    protected StaticLayout mHeadlineLayout;
    protected StaticLayoutTextView mHeadlineTextView;
    protected float mHeadlineHeight;
    protected int mHeadlineLines = 1;
    protected int mHeadlinePaddingBottom;
    @StyleRes
    protected int mHeadlineTextAppearance;

    protected CharSequence mSubheadline;
    protected TextPaint mSubheadlinePaint;
    protected StaticLayout mSubheadlineLayout;
    protected StaticLayoutTextView mSubheadlineTextView;
    protected float mSubHeadlineHeight;
    protected int mSubHeadlinePaddingBottom;
    @StyleRes
    protected int mSubheadlineTextAppearance;

    protected CharSequence mDescription;
    protected TextPaint mDescriptionPaint;
    protected StaticLayout mDescriptionLayout;
    protected StaticLayoutTextView mDescriptionTextView;
    protected float mDescriptionHeight;
    /** Width, in pixels, that the description layout is built for; 0 fits the text. */
    protected int mDescriptionWidth;
    @StyleRes
    protected int mDescriptionTextAppearance;
    /** Share of the width that a description column takes on tablets; 0 for none. */
    protected float mDescriptionWidthPercent;
    protected boolean mPreserveDescriptionSpacing;

    /** Height of a footnote line. */
    protected float mFootnoteHeight;

    /** Width, in pixels, that the next text layout is built for; 0 fits the text. */
    protected int mTitleWidth;
    /** Text alignment last set on the cell; see {@link #setTextAlignment(int)}. */
    private int mTextAlignment = TEXT_ALIGNMENT_INHERIT;
    /** Number of lines the cell shows; 0 for as many as its content has. */
    protected int mLines;
    /** Height of the cell for its lines when it has no fixed number of lines. */
    protected int mHeight;

    protected int mTinyMargin;
    protected int mSmallerMargin;
    protected int mSmallMargin;
    protected int mMediumMargin;
    protected int mLargeMargin;
    protected boolean mIsTablet;
    protected int mIconSize;
    protected int mSmallIconSize;
    protected int mImageSize;
    protected int mImageWidthWithMargin;
    protected int mMinTouchSize;
    /** The start padding the cell was made with; subclasses lay out with it while they change the padding. */
    protected int mCachedPaddingStart;
    protected boolean mAsyncRendering;

    protected boolean mIsRead;
    protected boolean mIsReadStateEnabled;
    protected boolean mIsSelected;
    /** Shown instead of the detail image while the cell is selected. */
    protected Drawable mCheckIconDrawable;
    /** The detail image while the check icon stands in its place. */
    protected Drawable mOriginalDetailImageDrawable;
    protected CharSequence mDetailImageCharacter;

    protected FioriAvatarStack mAvatarStack;
    /** Avatars shown under the texts; none unless a subclass makes them. */
    protected View mAvatarGrid;
    /** Shown in place of the detail image while it loads; none unless a subclass makes it. */
    protected ProgressBar mDetailProgressBar;
    protected int mImageOutlineShape;
    protected boolean mPreserveDetailImageSpacing;

    protected static ViewOutlineProvider sOvalOutlineProvider = new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) {
            outline.setOval(0, 0, view.getWidth(), view.getHeight());
        }
    };

    protected static ViewOutlineProvider sRoundRectOutlineProvider = new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) {
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                    view.getResources().getDimension(R.dimen.object_cell_image_radius));
        }
    };

    public AbstractEntityCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        float density = getResources().getDisplayMetrics().density;
        mTinyMargin = Math.round(2 * density);
        mSmallerMargin = Math.round(4 * density);
        mSmallMargin = Math.round(8 * density);
        mMediumMargin = Math.round(16 * density);
        mLargeMargin = Math.round(24 * density);
        mIsTablet = Utility.isTablet(context);
        mIconSize = Math.round(24 * density);
        mSmallIconSize = Math.round(16 * density);
        mMinTouchSize = Math.round(48 * density);
        mImageSize = (int) getResources().getDimension(R.dimen.object_cell_image_size);
        mImageWidthWithMargin = mImageSize + mMediumMargin;
        mHeadlineHeight = 24 * density;
        mSubHeadlineHeight = 20 * density;
        mDescriptionHeight = 20 * density;
        mFootnoteHeight = 20 * density;
        mCachedPaddingStart = getPaddingStart();
        mLines = getDefaultLines();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AbstractEntityCell, defStyleAttr, defStyleRes);
        mImageOutlineShape = a.getInt(R.styleable.AbstractEntityCell_detailImageShape, FioriAvatar.SHAPE_OVAL);
        mPreserveDetailImageSpacing = a.getBoolean(R.styleable.AbstractEntityCell_preserveDetailImageSpacing, false);
        // the paints are made here, not through the setters, which subclasses override
        mHeadlineTextAppearance = a.getResourceId(R.styleable.AbstractEntityCell_headlineTextAppearance,
                R.style.TextAppearance_Fiori_Subtitle1);
        mSubheadlineTextAppearance = a.getResourceId(R.styleable.AbstractEntityCell_subheadlineTextAppearance,
                R.style.TextAppearance_Fiori_Subtitle3);
        mDescriptionTextAppearance = a.getResourceId(R.styleable.AbstractEntityCell_descriptionTextAppearance,
                R.style.TextAppearance_Fiori_Subtitle3);
        a.recycle();
        mHeadlinePaint = createTextPaint(mHeadlineTextAppearance);
        mSubheadlinePaint = createTextPaint(mSubheadlineTextAppearance);
        mDescriptionPaint = createTextPaint(mDescriptionTextAppearance);
        mCheckIconDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_check);
        setWillNotDraw(false);
    }

    /*--------------------------------------------------------------------
     * headline and subheadline
     *-------------------------------------------------------------------*/

    public void setHeadline(@Nullable CharSequence headline) {
        mHeadline = headline == null ? null : headline.toString();
        configureHeadlineLayout();
        requestLayout();
        invalidate();
    }

    public CharSequence getHeadline() {
        return mHeadline;
    }

    public void setSubheadline(@Nullable CharSequence subheadline) {
        mSubheadline = subheadline;
        configureSubheadlineLayout();
        requestLayout();
        invalidate();
    }

    public CharSequence getSubheadline() {
        return mSubheadline;
    }

    public void setHeadlineTextAppearance(@StyleRes int textAppearance) {
        mHeadlineTextAppearance = textAppearance;
        mHeadlinePaint = createTextPaint(textAppearance);
        if (mHeadline != null) {
            configureHeadlineLayout();
        }
    }

    public void setSubheadlineTextAppearance(@StyleRes int textAppearance) {
        mSubheadlineTextAppearance = textAppearance;
        mSubheadlinePaint = createTextPaint(textAppearance);
        if (mSubheadline != null) {
            configureSubheadlineLayout();
        }
    }

    public TextPaint getHeadlinePaint() {
        return mHeadlinePaint;
    }

    public TextPaint getSubheadlinePaint() {
        return mSubheadlinePaint;
    }

    /**
     * Builds the headline's text layout for {@link #getTitleWidth()}.
     */
    protected void configureHeadlineLayout() {
        mHeadlineLayout = obtainStaticLayout(mHeadline, mHeadlinePaint, getTitleWidth(),
                mHeadlineLines > 0 ? mHeadlineLines : getHeadlineMaxLines(), mHeadlineHeight);
        mHeadlineTextView = setTextView(mHeadlineTextView, mHeadlineLayout);
    }

    /**
     * Builds the subheadline's text layout for {@link #getTitleWidth()}.
     */
    protected void configureSubheadlineLayout() {
        mSubheadlineLayout = obtainStaticLayout(mSubheadline, mSubheadlinePaint, getTitleWidth(), 1, mSubHeadlineHeight);
        mSubheadlineTextView = setTextView(mSubheadlineTextView, mSubheadlineLayout);
    }

    public int getTitleWidth() {
        return mTitleWidth;
    }

    /*--------------------------------------------------------------------
     * description
     *-------------------------------------------------------------------*/

    public void setDescription(@StringRes int resId) {
        setDescription(getContext().getText(resId));
    }

    public void setDescription(@Nullable CharSequence description) {
        doSetDescription(description);
    }

    /**
     * Stores the description and builds its layout; subclasses that change
     * {@link #setDescription(CharSequence)} still set the text through this.
     */
    protected void doSetDescription(@Nullable CharSequence description) {
        mDescription = description;
        configureDescriptionLayout();
        requestLayout();
        invalidate();
    }

    public CharSequence getDescription() {
        return mDescription;
    }

    public View getDescriptionView() {
        return mDescriptionTextView;
    }

    public void setDescriptionTextAppearance(@StyleRes int textAppearance) {
        mDescriptionTextAppearance = textAppearance;
        mDescriptionPaint = createTextPaint(textAppearance);
        if (mDescription != null) {
            configureDescriptionLayout();
        }
    }

    /**
     * Builds the description's text layout for {@link #getDescriptionWidth()}, with the cell's
     * lines.
     */
    protected void configureDescriptionLayout() {
        mDescriptionLayout = obtainStaticLayout(mDescription, mDescriptionPaint, getDescriptionWidth(), getLayoutLines(), mDescriptionHeight);
        mDescriptionTextView = setTextView(mDescriptionTextView, mDescriptionLayout);
    }

    public int getDescriptionWidth() {
        return mDescriptionWidth;
    }

    /**
     * Sets the share of the cell's width that the description column takes on tablets.
     *
     * @param percent between 0 and 1; 0 puts no description column
     */
    public void setDescriptionWidthPercent(float percent) {
        mDescriptionWidthPercent = Math.max(0, Math.min(1, percent));
        requestLayout();
    }

    /**
     * Keeps the description column on tablets when there is no description.
     */
    public void setPreserveDescriptionSpacing(boolean preserve) {
        mPreserveDescriptionSpacing = preserve;
        requestLayout();
    }

    public boolean getPreserveDescriptionSpacing() {
        return mPreserveDescriptionSpacing;
    }

    /**
     * Counts the lines of the description layout against the cell's lines while measuring; in
     * that mode a description without its layout yet is still loading.
     */
    public void setAsyncRendering(boolean asyncRendering) {
        mAsyncRendering = asyncRendering;
    }

    /**
     * @return whether the description is set but its layout is not built yet
     */
    protected boolean loadingDescription() {
        return mAsyncRendering && mDescriptionLayout == null && !TextUtils.isEmpty(mDescription);
    }

    /**
     * Builds the text layouts again for the widths a measure pass found, where they changed.
     *
     * @param titleWidth       width of the headline and subheadline
     * @param descriptionWidth width of the description
     */
    protected void checkTextWidth(int titleWidth, int descriptionWidth) {
        if (titleWidth != mTitleWidth) {
            mTitleWidth = titleWidth;
            if (mHeadline != null) {
                configureHeadlineLayout();
            }
            if (mSubheadline != null) {
                configureSubheadlineLayout();
            }
        }
        if (descriptionWidth != mDescriptionWidth) {
            mDescriptionWidth = descriptionWidth;
            if (mDescription != null) {
                configureDescriptionLayout();
            }
        }
    }

    /*--------------------------------------------------------------------
     * lines
     *-------------------------------------------------------------------*/

    /**
     * Sets the number of lines the cell shows; 0 shows as many as its content has.
     */
    public void setLines(int lines) {
        mLines = Math.max(0, lines);
        if (mDescription != null) {
            configureDescriptionLayout();
        }
        requestLayout();
    }

    public int getLines() {
        return mLines;
    }

    /**
     * Sets the number of lines of the headline; 0 lets it take up to {@link #getHeadlineMaxLines()}.
     */
    public void setHeadlineLines(int headlineLines) {
        mHeadlineLines = Math.max(0, headlineLines);
        if (mHeadline != null) {
            configureHeadlineLayout();
        }
        requestLayout();
    }

    /**
     * @return the lines of a new cell
     */
    protected int getDefaultLines() {
        return 0;
    }

    /**
     * @return the most lines a text of the cell takes
     */
    protected int getMaxLines() {
        return 3;
    }

    protected int getHeadlineMaxLines() {
        return getMaxLines();
    }

    /**
     * @return the lines of the headline's layout, 1 for a headline not laid out yet, 0 for none
     */
    protected int getHeadlineLayoutLines() {
        if (TextUtils.isEmpty(mHeadline)) {
            return 0;
        }
        return mHeadlineLayout == null ? 1 : mHeadlineLayout.getLineCount();
    }

    /**
     * @return the lines the content takes: the headline's and the subheadline's, at least 1
     */
    protected int retrieveLines() {
        int lines = getHeadlineLayoutLines();
        if (!TextUtils.isEmpty(mSubheadline)) {
            lines++;
        }
        return Math.max(1, lines);
    }

    /**
     * @return the lines the cell is laid out with: its fixed lines, else those of its content
     */
    protected int getLayoutLines() {
        return mLines > 0 ? mLines : retrieveLines();
    }

    /**
     * @return the height of a cell with the given lines: a headline line, then a subheadline
     * line each, and the vertical padding
     */
    protected int calculateDynamicHeight(int lines) {
        return Math.round(mHeadlineHeight + Math.max(0, lines - 1) * mSubHeadlineHeight) + getPaddingTop() + getPaddingBottom();
    }

    /*--------------------------------------------------------------------
     * state
     *-------------------------------------------------------------------*/

    /**
     * Clears the cell's content and state for its next use.
     */
    public void resetCell() {
        mLines = getDefaultLines();
        mIsRead = false;
        mOriginalDetailImageDrawable = null;
        setSelected(false);
        setDetailImageCharacter(null);
        requestLayout();
    }

    public void setIsRead(boolean read) {
        mIsRead = read;
        updateUiOnRead();
    }

    /**
     * Sets whether the cell tells read from unread.
     */
    public void setIsReadStateEnabled(boolean enabled) {
        mIsReadStateEnabled = enabled;
        updateUiOnRead();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        mIsSelected = selected;
        updateUiOnSelected();
    }

    /**
     * Shows the read state; subclasses show their unread mark.
     */
    public void updateUiOnRead() {
        invalidate();
    }

    /**
     * Shows the selected state; subclasses swap their detail image.
     */
    public void updateUiOnSelected() {
        requestLayout();
        invalidate();
    }

    /*--------------------------------------------------------------------
     * detail image
     *-------------------------------------------------------------------*/

    /**
     * Shows the image in the first avatar of the detail image stack; null hides the stack.
     */
    public void setDetailImage(@Nullable Drawable image) {
        if (mAvatarStack == null && image == null) {
            return;
        }
        prepareDetailImageView();
        mAvatarStack.getAvatar(0).setImage(image);
        showOrHideDetailImageView();
        requestLayout();
        invalidate();
    }

    private FioriAvatar obtainFirstAvatar() {
        FioriAvatar avatar = new FioriAvatar(getContext());
        avatar.setImageOutlineShape(mImageOutlineShape);
        mAvatarStack.addView(avatar);
        return avatar;
    }

    public Drawable getDetailImage() {
        FioriAvatar avatar = mAvatarStack == null ? null : mAvatarStack.getAvatar(0);
        return avatar == null ? null : avatar.getImage();
    }

    public void setDetailImageDescription(@StringRes int resId) {
        setDetailImageDescription(getResources().getString(resId));
    }

    public void setDetailImageDescription(@Nullable CharSequence description) {
        if (mAvatarStack != null) {
            mAvatarStack.setContentDescription(description);
        }
    }

    public FioriAvatarStack getAvatarStack() {
        return mAvatarStack;
    }

    /**
     * Shows a character, e.g. initials, as the detail image; null removes it.
     */
    public void setDetailImageCharacter(@Nullable CharSequence character) {
        mDetailImageCharacter = character;
        if (character == null && mAvatarStack == null) {
            return;
        }
        prepareDetailImageView();
        mAvatarStack.getAvatar(0).setImageCharacter(character);
        showOrHideDetailImageView();
        requestLayout();
        invalidate();
    }

    public CharSequence getDetailImageCharacter() {
        return mDetailImageCharacter;
    }

    /**
     * @param shape {@link FioriAvatar#SHAPE_OVAL} or {@link FioriAvatar#SHAPE_ROUNDED_RECT}
     */
    public void setImageOutlineShape(int shape) {
        mImageOutlineShape = shape;
        if (mAvatarStack != null) {
            for (int i = 0; i < mAvatarStack.getChildCount(); i++) {
                mAvatarStack.getAvatar(i).setImageOutlineShape(shape);
            }
        }
    }

    public int getImageOutlineShape() {
        return mImageOutlineShape;
    }

    /**
     * Keeps the detail image's space when there is no detail image.
     */
    public void setPreserveDetailImageSpacing(boolean preserve) {
        mPreserveDetailImageSpacing = preserve;
        requestLayout();
    }

    public boolean getPreserveDetailImageSpacing() {
        return mPreserveDetailImageSpacing;
    }

    /**
     * Shows the detail image's view while it has an image or a character, and hides it otherwise.
     */
    private void showOrHideDetailImageView() {
        if (mAvatarStack.getAvatar(0).getImage() != null || mDetailImageCharacter != null) {
            showDetailImageView();
        } else {
            hideDetailImageView();
        }
    }

    public void hideDetailImageView() {
        if (mAvatarStack != null) {
            mAvatarStack.setVisibility(GONE);
            requestLayout();
        }
    }

    public void showDetailImageView() {
        prepareDetailImageView();
        requestLayout();
    }

    /**
     * Makes the detail image's view, with its first avatar, and shows it.
     */
    protected void prepareDetailImageView() {
        if (mAvatarStack == null) {
            mAvatarStack = new FioriAvatarStack(getContext());
            mAvatarStack.setImageSize(mImageSize);
            // added as a child of no group, so that a cell which places its children (the
            // header's pages) places this one too
            addView(mAvatarStack, generateDefaultLayoutParams());
        }
        if (mAvatarStack.getAvatar(0) == null) {
            obtainFirstAvatar();
        }
        mAvatarStack.setVisibility(VISIBLE);
    }

    /*--------------------------------------------------------------------
     * text layouts and their views
     *-------------------------------------------------------------------*/

    /**
     * @return a paint with the text size, colour and typeface of the text appearance; 0 gives the
     * default text style
     */
    protected TextPaint createTextPaint(@StyleRes int textAppearance) {
        TextView textView = new TextView(getContext());
        if (textAppearance != 0) {
            textView.setTextAppearance(textAppearance);
        }
        TextPaint paint = new TextPaint(textView.getPaint());
        paint.setColor(textView.getCurrentTextColor());
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * Builds a layout of at most maxLines lines, each lineHeight pixels high, ellipsized at the
     * end. A width of 0 or less fits the text on one line; a null paint is the default text
     * style.
     *
     * @return the layout, null for empty text
     */
    protected StaticLayout obtainStaticLayout(@Nullable CharSequence text, @Nullable TextPaint paint,
                                              int width, int maxLines, float lineHeight) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        TextPaint textPaint = paint != null ? paint : new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        if (width <= 0) {
            width = (int) Math.ceil(Layout.getDesiredWidth(text, textPaint));
        }
        width = Math.max(1, width);
        float spacingAdd = lineHeight > 0 ? Math.max(0, Utility.getSpacingAdd(textPaint, (int) lineHeight)) : 0;
        return StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, width)
                .setAlignment(getTextLayoutAlignment())
                .setMaxLines(Math.max(1, maxLines))
                .setEllipsize(TextUtils.TruncateAt.END)
                .setLineSpacing(spacingAdd, 1f)
                .setIncludePad(false)
                .build();
    }

    /**
     * Keeps the alignment set on the cell: the view resolves it to the gravity's when the app has
     * no right-to-left support, but the text layouts follow it.
     */
    @Override
    public void setTextAlignment(int textAlignment) {
        mTextAlignment = textAlignment;
        super.setTextAlignment(textAlignment);
    }

    /**
     * @return centred while the cell's text alignment is {@link #TEXT_ALIGNMENT_CENTER}, else the
     * normal alignment
     */
    protected Layout.Alignment getTextLayoutAlignment() {
        return mTextAlignment == TEXT_ALIGNMENT_CENTER ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL;
    }

    /**
     * Hands the layout to the view, made and added first if it is null; the view is hidden while
     * the layout is null.
     *
     * @return the view
     */
    protected StaticLayoutTextView setTextView(@Nullable StaticLayoutTextView view, @Nullable StaticLayout layout) {
        if (view == null) {
            view = new StaticLayoutTextView(getContext());
            addSystemView(view);
        }
        view.setStaticLayout(layout);
        view.setVisibility(layout == null ? GONE : VISIBLE);
        return view;
    }

    /**
     * Measures a text view for the given width; its height is that of its text.
     */
    protected void measureTextLayout(@NonNull View view, int width) {
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    /**
     * Measures the view at exactly the given size.
     */
    protected void measureChildFixed(@NonNull View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY));
    }

    /**
     * Measures a child from its layout params within the parent's specs less what is used,
     * the paddings and its margins; a bound of 0 or more sets the child's size, no larger than
     * the parent allows.
     */
    protected void measureChildConstrained(@NonNull View child, int parentWidthMeasureSpec, int widthUsed, int widthBound,
                                           int parentHeightMeasureSpec, int heightUsed, int heightBound,
                                           int horizontalPadding, int verticalPadding) {
        LayoutParams lp = child.getLayoutParams();
        int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
                horizontalPadding + getHorizontalMargins(child) + widthUsed, lp.width);
        int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec,
                verticalPadding + getVerticalMargins(child) + heightUsed, lp.height);
        child.measure(adjustMeasureSpec(childWidthMeasureSpec, widthBound), adjustMeasureSpec(childHeightMeasureSpec, heightBound));
    }

    /**
     * @param bound a size of 0 or more, or a negative value for none
     * @return the spec made exact at the bound, capped by an AT_MOST spec's size; an exact spec, or
     * one with no bound, as it is
     */
    protected static int adjustMeasureSpec(int measureSpec, int bound) {
        int mode = MeasureSpec.getMode(measureSpec);
        if (mode == MeasureSpec.EXACTLY || bound < 0) {
            return measureSpec;
        }
        int size = mode == MeasureSpec.AT_MOST ? Math.min(MeasureSpec.getSize(measureSpec), bound) : bound;
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    /**
     * @return the width of the spec less what is used and the horizontal padding, at least 0
     */
    protected int getRemainedWidth(int widthMeasureSpec, int widthUsed) {
        return Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - widthUsed - mCachedPaddingStart - getPaddingEnd());
    }

    /**
     * @return the width of the description column on tablets: its share of the width that the
     * trailing columns and the padding leave, or all of it when no share is set
     */
    protected int getRemainedDescriptionWidth(int widthMeasureSpec, int trailingWidth) {
        int available = getRemainedWidth(widthMeasureSpec, trailingWidth);
        return mDescriptionWidthPercent > 0 ? (int) (available * mDescriptionWidthPercent) : available;
    }

    protected int getHorizontalMargins(@NonNull View view) {
        LayoutParams lp = view.getLayoutParams();
        return lp instanceof MarginLayoutParams ? ((MarginLayoutParams) lp).leftMargin + ((MarginLayoutParams) lp).rightMargin : 0;
    }

    protected int getVerticalMargins(@NonNull View view) {
        LayoutParams lp = view.getLayoutParams();
        return lp instanceof MarginLayoutParams ? ((MarginLayoutParams) lp).topMargin + ((MarginLayoutParams) lp).bottomMargin : 0;
    }

    /**
     * @return whether the view takes part in the layout
     */
    protected boolean shouldLayout(@Nullable View view) {
        return isChild(view) && view.getVisibility() != GONE;
    }

    /**
     * @return whether one of the views takes part in the layout
     */
    protected boolean shouldLayout(@Nullable List<View> views) {
        if (views != null) {
            for (View view : views) {
                if (shouldLayout(view)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected boolean isChild(@Nullable View view) {
        return view != null && view.getParent() == this;
    }

    /**
     * Adds a view that the cell itself makes.
     */
    protected void addSystemView(@NonNull View view) {
        super.addView(view, -1, generateDefaultLayoutParams());
    }

    /**
     * Adds a view to a group of the cell (its statuses, icons, labels...).
     */
    protected void addViewToGroup(@NonNull View view, int group) {
        LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = generateDefaultLayoutParams();
        } else if (!checkLayoutParams(params)) {
            params = generateLayoutParams(params);
        }
        ((GroupLayoutParams) params).setLayoutGroup(group);
        addView(view, params);
    }

    /**
     * Measures the detail image, or the progress bar that stands in for it, at the image size.
     */
    protected class DetailImageMeasurement {
        private int mWidthUsed;
        private int mChildState;
        private int mImageHeight;

        public DetailImageMeasurement(int widthUsed, int childState) {
            mWidthUsed = widthUsed;
            mChildState = childState;
        }

        public int getWidthUsed() {
            return mWidthUsed;
        }

        public int getImageHeight() {
            return mImageHeight;
        }

        public int getChildState() {
            return mChildState;
        }

        /**
         * Adds the image's width and margin to the width used when an image shows or its space is
         * kept.
         */
        public DetailImageMeasurement invoke() {
            View image = shouldLayout(mAvatarStack) ? mAvatarStack : shouldLayout(mDetailProgressBar) ? mDetailProgressBar : null;
            if (image != null) {
                if (image == mAvatarStack) {
                    mAvatarStack.setImageSize(mImageSize);
                }
                measureChildFixed(image, mImageSize, mImageSize);
                mImageHeight = image.getMeasuredHeight() + getVerticalMargins(image);
                mChildState = combineMeasuredStates(mChildState, image.getMeasuredState());
            }
            if (image != null || mPreserveDetailImageSpacing) {
                mWidthUsed += mImageWidthWithMargin;
            }
            return this;
        }
    }

    /**
     * Places the detail image, or the progress bar that stands in for it, at the start of the
     * given space and reports the space left after it.
     */
    protected class DetailImageLayout {
        private final boolean mIsRtl;
        private final int mTop;
        private int mLeft;
        private int mRight;

        public DetailImageLayout(boolean isRtl, int top, int left, int right) {
            mIsRtl = isRtl;
            mTop = top;
            mLeft = left;
            mRight = right;
        }

        public int getNextLeft() {
            return mLeft;
        }

        public int getNextRight() {
            return mRight;
        }

        public DetailImageLayout invoke() {
            View image = shouldLayout(mAvatarStack) ? mAvatarStack : shouldLayout(mDetailProgressBar) ? mDetailProgressBar : null;
            if (image != null) {
                // the image takes the size the cell reserves for it
                if (mIsRtl) {
                    image.layout(mRight - mImageSize, mTop, mRight, mTop + mImageSize);
                } else {
                    image.layout(mLeft, mTop, mLeft + mImageSize, mTop + mImageSize);
                }
            }
            if (image != null || mPreserveDetailImageSpacing) {
                if (mIsRtl) {
                    mRight -= mImageWidthWithMargin;
                } else {
                    mLeft += mImageWidthWithMargin;
                }
            }
            return this;
        }
    }

    @Override
    protected GroupLayoutParams generateDefaultLayoutParams() {
        return new GroupLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new GroupLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        if (p instanceof GroupLayoutParams) {
            return new GroupLayoutParams((GroupLayoutParams) p);
        }
        return p instanceof MarginLayoutParams ? new GroupLayoutParams((MarginLayoutParams) p) : new GroupLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof GroupLayoutParams;
    }

    /**
     * Layout params of the children of a cell: margins, and the group of the cell that a child
     * belongs to (its statuses, icons, labels...). Group 0 is none: the cell's own views.
     */
    public static class GroupLayoutParams extends MarginLayoutParams {

        private int mLayoutGroup = getDefaultGroup();

        public GroupLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public GroupLayoutParams(int width, int height) {
            super(width, height);
        }

        public GroupLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public GroupLayoutParams(MarginLayoutParams source) {
            super(source);
        }

        /**
         * Copies the size, the margins and the group of the source.
         */
        public GroupLayoutParams(GroupLayoutParams source) {
            super(source);
            mLayoutGroup = source.mLayoutGroup;
        }

        public int getLayoutGroup() {
            return mLayoutGroup;
        }

        public void setLayoutGroup(int layoutGroup) {
            mLayoutGroup = layoutGroup;
        }

        /**
         * @return the group of a child that names none
         */
        protected int getDefaultGroup() {
            return 0;
        }
    }
}
