package com.sap.cloud.mobile.fiori.object;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;

import com.google.android.material.color.MaterialColors;
import com.sap.cloud.mobile.fiori.R;
import com.sap.cloud.mobile.fiori.common.StaticLayoutTextView;
import com.sap.cloud.mobile.fiori.common.Utility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>CollectionViewItem is a cell in {@link CollectionView} with internal layout requirements different to other
 * {@link AbstractEntityCell}.</p>
 *
 * <p>There are 3 main areas in CollectionViewItem: headline TextView, subheadline TextView and 
 * detail image. These sub views are arranged from top to bottom in order: detail image, headline and subheadline.</p>
 *
 * <p>It supports only single line for headline, sub-headline and description. CollectionViewItem considers different
 * width configurations when laying the detail image and three text views from top to bottom. It also has text alignment 
 * that is different from AbstractEntityCell.</p>
 */
public class CollectionViewItem extends AbstractEntityCell {

    /**
     * Shared by all instances; setLines and setHeadlineLines use it to warn when a value other
     * than 1 is requested.
     */
    private static Logger sLogger = LoggerFactory.getLogger(CollectionViewItem.class);

    /*
        The CollectionViewItem class supports the following custom  attributes when they are applied in third party
        layout files.

        headlineTextAppearance:
            android:headlineTextAppearance="@style/TextAppearance_Fiori_Subtitle1"
        subheadineTextAppearance:
            android:subheadlineTextAppearance="@style/TextAppearance_Fiori_Body1"
        attributeTextAppearance:
            android:attributeTextAppearance="@style/TextAppearance_Fiori_Body2"
        attribute:
            android:attribute="@string/attribute.place.holder"
        detailImageShape
            android:detailImageShape

        The enumeration values for detailImageShape are
            Oval
            Rectangle
     */

    //Whether log messages are output
    private boolean mLogMsgEnabled = true;

    //Width the subheadline layout was last built for
    private int mSubTitleWidth;


    /**
     * Constructs a collectionViewItem
     *
     * @param context the context
     */
    public CollectionViewItem(Context context) {
        this(context, null);
    }

    /**
     * Constructs a collectionViewItem
     *
     * @param context the context
     * @param attrs the attribute set
     */
    public CollectionViewItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructs a collectionViewItem
     *
     * @param context the context
     * @param attrs the attribute set
     * @param defStyleAttr the default theme attribute for style
     */
    public CollectionViewItem(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Reads the text appearances, attribute text and image shape from XML. A missing attribute
     * falls back to Subtitle2 for the headline, Subtitle1 for the subheadline and Body2 for the
     * attribute.
     */
    @SuppressWarnings({"initialization"})
    public CollectionViewItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CollectionViewItem, defStyleAttr, defStyleRes);
        mHeadlineTextAppearance = a.getResourceId(R.styleable.CollectionViewItem_headlineTextAppearance,
                R.style.TextAppearance_Fiori_Subtitle2);
        setHeadlineTextAppearance(mHeadlineTextAppearance);
        mSubheadlineTextAppearance = a.getResourceId(R.styleable.CollectionViewItem_subheadlineTextAppearance,
                R.style.TextAppearance_Fiori_Subtitle1);
        setSubheadlineTextAppearance(mSubheadlineTextAppearance);
        //The appearance of attribute view uses the attributeTextAppearance setting if it exists
        mDescriptionTextAppearance = a.getResourceId(R.styleable.CollectionViewItem_attributeTextAppearance,
                R.style.TextAppearance_Fiori_Body2);
        setAttributeTextAppearance(mDescriptionTextAppearance);
        setAttribute(a.getString(R.styleable.CollectionViewItem_attribute));

        // Shape defaults to 1. Elsewhere in this class, shape 1 selects the profile bottom margin
        // and the fixed rounded image width.
        setImageOutlineShape(a.getInt(R.styleable.CollectionViewItem_detailImageShape, 1));
        // The TypedArray must be recycled once read, so nothing after this line may read from it.
        a.recycle();

        //The number of lines of headline, subheadline and attribute is not configurable
        setLines(1);
        // Both overrides always pass 1 to the parent. Calling them with 1 makes the single-line
        // rule explicit without logging a warning.
        setHeadlineLines(1);
    }

    /**
     * Stacks the detail image, then the headline, subheadline and attribute, each centred
     * horizontally. Relies on mImageSize and the children's measured sizes from the last
     * onMeasure, so it must follow a measure pass.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        final boolean isRtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        final int childLeft = getPaddingStart();
        final int childRight = getWidth() - getPaddingEnd();
        int childTop = getPaddingTop();
        // Content width between the start and end paddings. The image is inset by half the spare
        // width on each side; for example, a width of 300 and an image of 100 leave 100 px on
        // either side.
        final int myWidth = childRight - childLeft;

        //Layout detail image
        final DetailImageLayout detailImageLayout = new DetailImageLayout(isRtl, childTop,
                childLeft + (myWidth - mImageSize)/2, childRight - (myWidth - mImageSize)/2);
        detailImageLayout.invoke();

        // Text starts directly below the image. mImageSize is set in onMeasure from the outline
        // shape, not from the image's measured height.
        childTop += mImageSize;

        // The gap is added only when at least one text view is shown. This mirrors the hasText
        // margin in onMeasure, so measured and laid-out heights agree.
        if(shouldLayout(mHeadlineTextView) || shouldLayout(mSubheadlineTextView) || shouldLayout(mDescriptionTextView)) {
            if(shouldLayout(mAvatarStack)) {
                // Margin differs between object collection and profile collection
                int margin = (int)(mImageOutlineShape == 1 ? getResources().getDimension(R.dimen.collection_view_item_profile_margin_bottom)
                        : getResources().getDimension(R.dimen.collection_view_item_object_margin_bottom));
                childTop += margin;
            }
        }
        //Layout headline TextView
        if (shouldLayout(mHeadlineTextView)) {
            int childBottom = childTop + mHeadlineTextView.getMeasuredHeight();

            // Center the text horizontally within the available width.
            // A CollectionViewItem can still have a headline text view even if one has not been set.
            // This will be the case when initializing the view with a resource Id from an xml file.
            int xPadding = Math.max(myWidth - mHeadlineTextView.getMeasuredWidth(), 0);
            // xPadding is clamped at 0, so text wider than the content spans the full width
            // instead of getting negative insets. For example, a width of 300 and text of 200 give
            // 50 px on each side.
            mHeadlineTextView.layout(childLeft + xPadding / 2, childTop,
                    childRight - xPadding / 2, childBottom);
            // The next view starts exactly where this one ends; there is no spacing between text
            // rows.
            childTop = childBottom;
        }

        //Layout subheadline TextView
        if (shouldLayout(mSubheadlineTextView)) {
            int childBottom = childTop + mSubheadlineTextView.getMeasuredHeight();

            // Center the text horizontally within the available width.
            // A CollectionViewItem can still have a subheadline text view even if one has not been set.
            // This will be the case when initializing the view with a resource Id from an xml file.
            int xPadding = Math.max(myWidth - mSubheadlineTextView.getMeasuredWidth(), 0);
            // Same centring rule as the headline.
            mSubheadlineTextView.layout(childLeft + xPadding / 2, childTop,
                    childRight - xPadding / 2, childBottom);
            childTop = childBottom;
        }

        //Layout description view
        if (shouldLayout(mDescriptionTextView)) {
            int childBottom = childTop + mDescriptionTextView.getMeasuredHeight();

            // Center the text horizontally within the available width.
            // A CollectionViewItem can still have a attribute text view even if one has not been set.
            // This will be the case when initializing the view with a resource Id from an xml file.
            int xPadding = Math.max(myWidth - mDescriptionTextView.getMeasuredWidth(), 0);
            mDescriptionTextView.layout(childLeft + xPadding / 2, childTop,
                    childRight - xPadding / 2, childBottom);
        }

    }

    /**
     * Measured width is the image width plus horizontal padding. Measured height is padding, plus
     * the image, plus an optional margin, plus the height of each text view shown.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingStart() + getPaddingEnd();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Both margins are read up front; the outline shape decides below which one applies.
        int margin = (int) getResources().getDimension(R.dimen.collection_view_item_object_margin_bottom);
        int margin_profile = (int) getResources().getDimension(R.dimen.collection_view_item_profile_margin_bottom);

        // Available view width
        int childViewWidth = MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding, MeasureSpec.getMode(widthMeasureSpec));

        // Available view height
        int childViewHeight = MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(heightMeasureSpec) - verticalPadding, MeasureSpec.getMode(heightMeasureSpec));

        // Measure detail image
        if (!shouldLayout(mAvatarStack)) {
            prepareDetailImageView();
        }
        mAvatarStack.measure(childViewWidth, childViewHeight);
        int imageWidth = mAvatarStack.getMeasuredWidth();

        // Measure and record title width
        int mTitleWidth = horizontalPadding + imageWidth;
        // Update layouts
        if (getHeadline() != null) {
            // Layouts are rebuilt only for text that is set. Each check skips the rebuild when its
            // width is unchanged and a layout already exists.
            checkTitleWidth(mTitleWidth);
        }
        if (getSubheadline() != null) {
            checkSubTitleWidth(mTitleWidth);
        }
        if (getDescription() != null) {
            checkAttributeWidth(mTitleWidth);
        }

        // Reduce the available height by the space needed for the TextViews
        boolean hasText = shouldLayout(mHeadlineTextView) ||
                shouldLayout(mSubheadlineTextView) || shouldLayout(mDescriptionTextView);
        // Despite its name, this accumulates the height used so far and becomes the measured
        // height.
        int remainingVerticalSpace;

        // For shapes other than 1 the image side equals the measured stack width. Shape 1 uses the
        // fixed rounded image dimension instead.
        if(mImageOutlineShape != 1) {
            mImageSize = imageWidth;
            remainingVerticalSpace = verticalPadding + mImageSize + (hasText ? margin : 0);
        } else {
            // Read the width dimension for the rounded image cell.
            mImageSize = (int)getResources().getDimension(R.dimen.collection_view_item_rounded_image_width);
            remainingVerticalSpace = verticalPadding + mImageSize + (hasText ? margin_profile : 0);
        }

        // Passes the resolved size to the avatar stack so its content matches the space onLayout
        // reserves.
        mAvatarStack.setImageSize(mImageSize);

        // Text views get the parent height minus what is already used. For example, a 400 spec
        // with 32 padding, a 200 image and a 16 margin leaves 152.
        final int heightlimitedHeightSpec = MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(heightMeasureSpec) - remainingVerticalSpace,
                MeasureSpec.getMode(heightMeasureSpec));

        // Measure headline TextView
        if (shouldLayout(mHeadlineTextView)) {
            // Text width is mTitleWidth (padding plus image width), measured with the parent's
            // width mode.
            final int lineCountWidthSpec = MeasureSpec.makeMeasureSpec(mTitleWidth,
                    MeasureSpec.getMode(widthMeasureSpec));
            mHeadlineTextView.measure(lineCountWidthSpec, heightlimitedHeightSpec);
            remainingVerticalSpace += mHeadlineTextView.getMeasuredHeight();
        }

        // Measure subheadline TextView
        if (shouldLayout(mSubheadlineTextView)) {
            final int lineCountWidthSpec = MeasureSpec.makeMeasureSpec(mTitleWidth,
                    MeasureSpec.getMode(widthMeasureSpec));
            mSubheadlineTextView.measure(lineCountWidthSpec, heightlimitedHeightSpec);
            remainingVerticalSpace += mSubheadlineTextView.getMeasuredHeight();
        }

        // Measure description view
        if (shouldLayout(mDescriptionTextView)) {
            final int lineCountWidthSpec = MeasureSpec.makeMeasureSpec(mTitleWidth,
                    MeasureSpec.getMode(widthMeasureSpec));
            mDescriptionTextView.measure(lineCountWidthSpec, heightlimitedHeightSpec);
            remainingVerticalSpace += mDescriptionTextView.getMeasuredHeight();
        }

        // Set measured dimensions. Only height can change. This must be called.
        final int heightSpec =  MeasureSpec.makeMeasureSpec(remainingVerticalSpace, MeasureSpec.AT_MOST);
        final int widthSpec =  MeasureSpec.makeMeasureSpec(imageWidth + horizontalPadding, MeasureSpec.AT_MOST);
        setMeasuredDimension(widthSpec, heightSpec);
    }

    /**
     * Check title width value and update as required. If width has changed it will be necessary to recalculate
     * the text layout.
     *
     * @param titleWidth the calculated suggested title width
     */
    protected void checkTitleWidth(final int titleWidth) {
        // Rebuilds only when the width changed or no layout exists yet.
        if (mTitleWidth != titleWidth || mHeadlineLayout == null) {
            mTitleWidth = titleWidth;
            // The text layout will only be valid if a text string has been set.
            if (getHeadline() != null) {
                // Methods available in super class remove need to configure HeadlineLayout
                configureHeadlineLayout();
            }
        }
    }

    /**
     * Check title width value and update as required. If width has changed it will be necessary to recalculate
     * the text layout.
     *
     * @param titleWidth the calculated suggested title width
     */
    protected void checkSubTitleWidth(final int titleWidth) {
        // Tracks its own width in mSubTitleWidth, so it is unaffected by checkTitleWidth.
        if (mSubTitleWidth != titleWidth || mSubheadlineLayout == null) {
            mSubTitleWidth = titleWidth;
            mTitleWidth = titleWidth;
            // The text layout will only be valid if a text string has been set.
            if (getSubheadline() != null) {
                // Methods available in super class remove need to configure mSubheadlineLayout
                configureSubheadlineLayout();
            }
        }
    }

    /**
     * Check attribute width value and update as required. If width has changed it will be necessary to recalculate
     * the text layout.
     *
     * @param descriptionWidth the calculated suggested attribute width
     */
    protected void checkAttributeWidth(final int descriptionWidth) {
        // Uses its own mDescriptionWidth, so it is unaffected by the title checks.
        if (mDescriptionWidth != descriptionWidth || mDescriptionLayout == null) {
            mDescriptionWidth = descriptionWidth;
            // The text layout will only be valid if a text string has been set.
            if (getDescription() != null) {
                // Methods available in super class remove need to configure mDescriptionLayout
                configureDescriptionLayout();
            }
        }
    }

    /**
     * Set the CharSequence for the attribute view of the object collection layout.
     *
     * @param attribute the CharSequence for attribute view's cell title.
     */
    public void setAttribute(final @Nullable CharSequence attribute) {
        // The attribute is stored as the parent's description; getAttribute and getAttributeView
        // read it back from there.
        doSetDescription(attribute);
    }

    /**
     * Set string resource for the cell's attribute.
     *
     * @param resourceId the string resource for attribute view.
     */
    public void setAttribute(final @StringRes int resourceId) {
        setAttribute(getContext().getText(resourceId));
    }

    /**
     * Set the appearance for the object collection attribute view.
     *
     * @param resourceId the resource id of the attribute text appearance.
     */
    public void setAttributeTextAppearance(final @StyleRes int resourceId) {
        setDescriptionTextAppearance(resourceId);
    }

    /**
     * Set the detail image's character. Only one char will be set as the image's character when more than one char is set.
     *
     **/
    @Override
    public void setDetailImageCharacter(final CharSequence c) {
        // Checked before calling super, so the styling below applies only when the character text
        // view is first created. Later calls leave its styling unchanged.
        boolean newImageText = false;
        if (mAvatarStack == null || mAvatarStack.getAvatar(0) == null || mAvatarStack.getAvatar(0).getImageTextView() == null) {
            newImageText = true;
        }
        super.setDetailImageCharacter(c);

        TextView tv = mAvatarStack.getAvatar(0).getImageTextView();
        if (tv != null && newImageText) {
            // setLineHeight is available only from API 28. Older versions approximate the same
            // line height through extra line spacing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // line height equals to the layout height for character
                tv.setLineHeight((int)getResources().getDimension(R.dimen.collection_view_detail_char_line_height));
            } else {
                tv.setLineSpacing(Utility.getSpacingAdd(tv.getPaint(), (int)getResources().getDimension(R.dimen.collection_view_detail_char_line_height)), 1.0f);
            }
            // Tablets use the larger H2 appearance; phones use H3L.
            if (mIsTablet) {
                tv.setTextAppearance(R.style.TextAppearance_Fiori_H2);
            } else {
                tv.setTextAppearance(R.style.TextAppearance_Fiori_H3L);
            }
            // The fallback colour is used when the theme does not resolve sap_fiori_color_t5.
            tv.setTextColor(MaterialColors.getColor(getContext(), R.attr.sap_fiori_color_t5,
                    getContext().getResources().getColor(R.color.sap_ui_background_color, null)));
        }
    }

    /**
     * <p>Apply a resource to the background of detail image, which only applies to tiled image.</p>
     *
     * <p>If a view already has a background, it will be replaced with the drawable resource specified in parameter.</p>
     *
     * @param resourceId  the resource ID to be applied
     *
     * @see TextView#setBackgroundResource(int)
     */
    public void setDetailCharacterBackgroundResource(@DrawableRes final int resourceId) {
        // This setter and the next two do nothing until a character text view exists, so
        // setDetailImageCharacter must be called first.
        if (mAvatarStack != null && mAvatarStack.getAvatar(0) != null && mAvatarStack.getAvatar(0).getImageTextView() != null) {
            mAvatarStack.getAvatar(0).getImageTextView().setBackgroundResource(resourceId);
        }
    }

    /**
     * Sets the background drawable of detail image. May override other background properties depending on Drawable
     * used. This applies only to tiled image.
     *
     * @param background The Drawable to use as the background, or null to remove the background
     *
     * @see TextView#setBackground(Drawable)
     */
    public void setDetailCharacterBackground(final Drawable background) {
        if (mAvatarStack != null && mAvatarStack.getAvatar(0) != null && mAvatarStack.getAvatar(0).getImageTextView() != null) {
            mAvatarStack.getAvatar(0).getImageTextView().setBackground(background);
        }
    }
    /**
     * Applies a tint to the background of the object cell's detail character. Only applicable to tiled image.
     * Requires the object cell's detail image view's background to have already been set to something non-null,
     * which won't occur if either {@link #setDetailImageCharacter(CharSequence)} or {@link #setDetailCharacterBackground(Drawable)}
     * haven't been called on this object cell.
     *
     * @param tint Tint to apply, may be null to clear tint
     *
     * @see TextView#setBackgroundTintList(ColorStateList)
     */
    public void setDetailCharacterBackgroundTintList(final ColorStateList tint) {
        if (mAvatarStack != null && mAvatarStack.getAvatar(0) != null && mAvatarStack.getAvatar(0).getImageTextView() != null) {
            mAvatarStack.getAvatar(0).getImageTextView().setBackgroundTintList(tint);
        }
    }
    /**
     * Applies a tint color to the background of the object cell's detail character. Only applicable to tiled
     * image. Requires the object cell's detail image view's background to have already been set to something
     * non-null, which won't occur if either {@link #setDetailImageCharacter(CharSequence)} or
     * {@link #setDetailCharacterBackground(Drawable)} haven't been called on this object cell.
     *
     * @param tintRes the color resource used to tint the drawable.
     * @see #setDetailCharacterBackgroundTintList(ColorStateList)
     */
    public void setDetailCharacterBackgroundTintList(@ColorRes final int tintRes) {
        setDetailCharacterBackgroundTintList(getContext().getColorStateList(tintRes));
    }

    /**
     * Always stores 1. The requested value only decides whether a warning is logged.
     */
    @Override
    public void setLines(final int lines) {
        super.setLines(1);
        if (mLogMsgEnabled && lines != 1) {
            sLogger.warn("CollectionViewItem can only have single line");
        }
    }

    @Override
    public void setHeadlineLines(final int headlineLines) {
        super.setHeadlineLines(1);
        if (mLogMsgEnabled && headlineLines != 1) {
            sLogger.warn("CollectionViewItem can only have single line headlines");
        }
    }

    /**
     * Prepare {@link StaticLayout} to display headline. Override so that we can align center
     */
    protected void configureHeadlineLayout() {
        // Gravity centres the text view's own content, complementing the ALIGN_CENTER returned by
        // getTextLayoutAlignment.
        super.configureHeadlineLayout();

        if (mHeadlineTextView != null) {
            mHeadlineTextView.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Prepare {@link StaticLayout} to display subheadline. Override so that we can align center
     */
    @Override
    protected void configureSubheadlineLayout() {
        super.configureSubheadlineLayout();

        if (mSubheadlineTextView != null) {
            mSubheadlineTextView.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Prepare {@link StaticLayout} to display attribute. Override so that we can align center
     */
    @Override
    protected void configureDescriptionLayout() {
        super.configureDescriptionLayout();

        if (mDescriptionTextView != null) {
            mDescriptionTextView.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Get the set attribute.
     *
     * @return attribute the text for attribute view
     */
    public @Nullable CharSequence getAttribute() {
        return super.getDescription();
    }

    /**
     * Get the {@link StaticLayoutTextView} to display attribute.
     *
     * @return attribute view
     */
    public @Nullable View getAttributeView() {
        return super.getDescriptionView();
    }

    @Override
    protected Layout.Alignment getTextLayoutAlignment() {
        return Layout.Alignment.ALIGN_CENTER;
    }

    ViewOutlineProvider getOvalProvider() {
        return sOvalOutlineProvider;
    }

    ViewOutlineProvider getRoundRectProvider() {
        return sRoundRectOutlineProvider;
    }

    /**
     * Kept at 1 to match the forced single-line setters.
     */
    @Override
    protected int getMaxLines() {
        return 1;
    }

}
