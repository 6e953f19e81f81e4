package com.sap.cloud.mobile.fiori.object;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;

import com.sap.cloud.mobile.fiori.R;
import com.sap.cloud.mobile.fiori.common.FioriAvatar;
import com.sap.cloud.mobile.fiori.common.FioriAvatarStack;
import com.sap.cloud.mobile.fiori.common.StaticLayoutTextView;
import com.sap.cloud.mobile.fiori.common.Utility;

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

    /** Width, in pixels, that the next text layout is built for; 0 fits the text. */
    protected int mTitleWidth;

    protected int mTinyMargin;
    protected int mSmallerMargin;
    protected int mSmallMargin;
    protected int mMediumMargin;
    protected int mLargeMargin;
    protected boolean mIsTablet;

    protected FioriAvatarStack mAvatarStack;
    protected int mImageOutlineShape;
    protected boolean mPreserveDetailImageSpacing;

    public AbstractEntityCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        float density = getResources().getDisplayMetrics().density;
        mTinyMargin = Math.round(2 * density);
        mSmallerMargin = Math.round(4 * density);
        mSmallMargin = Math.round(8 * density);
        mMediumMargin = Math.round(16 * density);
        mLargeMargin = Math.round(24 * density);
        mIsTablet = Utility.isTablet(context);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AbstractEntityCell, defStyleAttr, defStyleRes);
        mImageOutlineShape = a.getInt(R.styleable.AbstractEntityCell_detailImageShape, FioriAvatar.SHAPE_OVAL);
        mPreserveDetailImageSpacing = a.getBoolean(R.styleable.AbstractEntityCell_preserveDetailImageSpacing, false);
        a.recycle();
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
        mHeadlineLayout = obtainStaticLayout(mHeadline, mHeadlinePaint, getTitleWidth(), mHeadlineLines, mHeadlineHeight);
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
     * detail image
     *-------------------------------------------------------------------*/

    /**
     * Shows the image in the first avatar of the detail image stack; null hides the stack.
     */
    public void setDetailImage(@Nullable Drawable image) {
        if (mAvatarStack == null) {
            if (image == null) {
                return;
            }
            mAvatarStack = new FioriAvatarStack(getContext());
            addSystemView(mAvatarStack);
        }
        FioriAvatar avatar = mAvatarStack.getAvatar(0) != null ? mAvatarStack.getAvatar(0) : obtainFirstAvatar();
        avatar.setImage(image);
        avatar.setImageOutlineShape(mImageOutlineShape);
        mAvatarStack.setVisibility(image == null ? GONE : VISIBLE);
        requestLayout();
        invalidate();
    }

    private FioriAvatar obtainFirstAvatar() {
        FioriAvatar avatar = new FioriAvatar(getContext());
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

    protected Layout.Alignment getTextLayoutAlignment() {
        return Layout.Alignment.ALIGN_NORMAL;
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
     * @return whether the view takes part in the layout
     */
    protected boolean shouldLayout(@Nullable View view) {
        return view != null && view.getParent() == this && view.getVisibility() != GONE;
    }

    /**
     * Adds a view that the cell itself makes.
     */
    protected void addSystemView(@NonNull View view) {
        super.addView(view, -1, generateDefaultLayoutParams());
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
