/*
 * Customizes a Material toolbar so it keeps a fixed height and places its logo, title, subtitle,
 * action items and overflow button by its own rules, mirroring positions in right-to-left layouts.
 * Dimensions are read from resources once in init and shared by onMeasure and onLayout. onMeasure
 * hides the navigation icon while a logo is set, styles each action item and pins the toolbar
 * inside a collapsing parent. onLayout lets the superclass place children first and then moves
 * them, using layoutMenuItems to pack items from the end edge. Menu positions marked through
 * setItemIsAvatar get a FioriAvatar that layoutMenuItems adds as a child and draws over the
 * matching item.
 */
package com.sap.cloud.mobile.fiori.toolbar;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.color.MaterialColors;
import com.sap.cloud.mobile.fiori.R;
import com.sap.cloud.mobile.fiori.common.FioriAvatar;

import java.util.ArrayList;

public class FioriToolbar extends MaterialToolbar {
    /*--------------------------------------------------------------------
     * Fields
     *-------------------------------------------------------------------*/
    protected int mToolbarHeight;
    /**
     * Gap between the toolbar edge and the logo or the end-most item. It is also the overflow
     * button's end padding and the title start margin while a logo is shown.
     */
    protected int mToolbarMargin;
    protected int mTitleStartPadding;
    protected int mTitleEndPadding;
    protected int mIconWidth;
    protected int mIconSize;
    /**
     * Kept as a float from the dimension and cast to int where used. It is the horizontal padding
     * on both sides of each action item and the avatar's inset from its item's left edge.
     */
    protected float mIconPadding;
    /**
     * Extra width added only to the end item, and only when no overflow button is shown, so that
     * item does not sit flush against the edge.
     */
    protected float mIconEdgePadding;
    /**
     * A text item whose computed width reaches this value keeps its measured width. A narrower one
     * is sized to the computed width instead.
     */
    protected int mIconThreshold;
    /**
     * In the non-collapsing layout the title's top is raised by this amount and the subtitle is
     * moved down by it.
     */
    protected int mTitleOffset;
    protected int mSubtitleOffset;
    /**
     * AppBarLayout scroll flags last computed by setIsPinned.
     */
    protected int mScrollMode;
    /**
     * Taken off the bottom of the collapsed title view in onLayout.
     */
    protected int mCollapsedTitleOffset;

    /**
     * Starts true, so the first onMeasure applies the exit-until-collapsed flags.
     */
    protected boolean mIsPinned = true;
    protected boolean mIsCentered;
    /**
     * Set by setLogo. While it is true, setIsTextCentered refuses to turn centering off.
     */
    protected boolean mIsLogoDisplayed;

    /**
     * Indexed like the menu: entry i holds the avatar for menu item i, or null when that item is
     * not an avatar. setItemIsAvatar pads it with nulls as needed.
     */
    protected ArrayList<FioriAvatar> mAvatarList = new ArrayList<>();
    protected boolean mShowOverflow = true;

    /**
     * Navigation icon held aside while a logo hides it in onMeasure, and put back once the logo is
     * gone.
     */
    protected Drawable mNavIcon;

    /*--------------------------------------------------------------------
     * Constructors
     *-------------------------------------------------------------------*/
    public FioriToolbar(@NonNull Context context) {
        // Delegates with no attributes, so the toolbar style attribute supplies the defaults.
        this(context, null);
    }

    public FioriToolbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        // Uses the theme's toolbar style as the default style attribute.
        this(context, attrs, R.attr.toolbarStyle);
    }

    /**
     * init must run first because the last step reads mToolbarHeight from it.
     */
    public FioriToolbar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();

        // Replaces any title and subtitle appearance that came from the style attribute.
        setTitleTextAppearance(context, R.style.TextAppearance_Fiori_Toolbar_Headline_Collapsed);
        setSubtitleTextAppearance(context, R.style.TextAppearance_Fiori_Subtitle3);
        // Takes the color from the theme attribute and falls back to the resource color when the
        // theme does not define it.
        setSubtitleTextColor(
                MaterialColors.getColor(
                        this,
                        R.attr.sap_fiori_color_t1,
                        getResources().getColor(R.color.sap_ui_field_text_color)));

        // Removes the extra inset, so the title starts right after the navigation icon.
        setContentInsetStartWithNavigation(0);

        setBackgroundColor(
                MaterialColors.getColor(
                        this,
                        R.attr.sap_fiori_color_s1,
                        getResources().getColor(R.color.sap_ui_list_background, null)));

        // onMeasure later forces this same height exactly.
        setMinimumHeight(mToolbarHeight);
    }

    /**
     * getDimension returns pixels as a float. Most values are truncated to int here; the two icon
     * paddings stay floats.
     */
    private void init() {
        mToolbarHeight = (int) getResources().getDimension(R.dimen.toolbar_height);
        mToolbarMargin = (int) getResources().getDimension(R.dimen.toolbar_margin);
        mTitleStartPadding = (int) getResources().getDimension(R.dimen.toolbar_title_start_padding);
        mTitleEndPadding = (int) getResources().getDimension(R.dimen.toolbar_title_end_padding);
        mIconWidth = (int) getResources().getDimension(R.dimen.toolbar_icon_width);
        mIconSize = (int) getResources().getDimension(R.dimen.toolbar_icon_size);
        mIconPadding = getResources().getDimension(R.dimen.toolbar_icon_padding);
        mIconEdgePadding = getResources().getDimension(R.dimen.toolbar_icon_edge_padding);
        mIconThreshold = (int) getResources().getDimension(R.dimen.toolbar_icon_threshold);
        mTitleOffset = (int) getResources().getDimension(R.dimen.toolbar_title_offset);
        mSubtitleOffset = (int) getResources().getDimension(R.dimen.toolbar_subtitle_offset);
        mCollapsedTitleOffset =
                (int) getResources().getDimension(R.dimen.toolbar_collapsed_title_offset);
    }

    /*--------------------------------------------------------------------
     * Public Methods
     *-------------------------------------------------------------------*/
    @Override
    public void setLogo(int resId) {
        // Routes through the Drawable overload, so resource logos also update centering and the
        // logo flag.
        setLogo(
                AppCompatResources.getDrawable(
                        getContext(), resId)); // Use the updated API to set logo from resId
    }

    /**
     * A non-null logo forces centered title and subtitle and records that a logo is shown. Null
     * only clears the flag and leaves centering as it was.
     */
    @Override
    public void setLogo(@Nullable Drawable drawable) {
        super.setLogo(drawable);
        if (drawable != null) {
            setIsTextCentered(true);
            mIsLogoDisplayed = true;
        } else {
            mIsLogoDisplayed = false;
        }
    }

    /**
     * Returns whether the logo is displayed
     *
     * @return True if the logo is displayed
     */
    public boolean isLogoDisplayed() {
        return mIsLogoDisplayed;
    }

    /**
     * Acts only on a change. While a logo is shown, a request to un-center is ignored, but
     * centering is always accepted. Example: logo shown, text centered, call with false: the inner
     * check fails and nothing changes.
     */
    public void setIsTextCentered(boolean isCentered) {
        if (mIsCentered != isCentered) {
            if (!mIsLogoDisplayed || isCentered) {
                mIsCentered = isCentered;
                setTitleCentered(mIsCentered);
                setSubtitleCentered(mIsCentered);
            }
        }
    }

    /**
     * Returns whether the title is centered
     *
     * @return True if the title is centered
     */
    public boolean isTextCentered() {
        return mIsCentered;
    }

    /**
     * Set whether the overflow button is shown
     *
     * @param showOverflow True if the overflow button is shown
     */
    public void setShowOverflowButton(boolean showOverflow) {
        // GONE removes the button's space as well as hiding it. If the overflow view does not
        // exist yet, only the flag is stored, and onMeasure applies it on the next pass.
        if (mShowOverflow != showOverflow) {
            mShowOverflow = showOverflow;

            View overflowButton = getOverflowMenuButton();
            if (overflowButton != null) {
                overflowButton.setVisibility(mShowOverflow ? View.VISIBLE : View.GONE);
                requestLayout();
            }
        }
    }

    /**
     * Returns whether the overflow button is shown
     *
     * @return True if the overflow button is shown
     */
    public boolean isOverflowButtonShown() {
        return mShowOverflow;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reapplies the scroll flags on every measure, since the layout params may have been
        // assigned after setIsPinned was last called.
        setIsPinned(mIsPinned);

        // The logo takes the navigation icon's place. The icon is kept in mNavIcon and cleared,
        // then restored on a pass where no logo is set and no other icon has been given.
        if (getLogo() != null) {
            if (getNavigationIcon() != null) {
                mNavIcon = getNavigationIcon();
            }
            setNavigationIcon(null);

            setTitleMarginStart(mToolbarMargin);
        } else {
            if (getNavigationIcon() == null) {
                setNavigationIcon(mNavIcon);
            }

            setTitleMarginStart(0);
        }

        // The height is always forced to mToolbarHeight exactly, whatever the parent offered.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(mToolbarHeight, MeasureSpec.EXACTLY);

        // Visibility is set before super.onMeasure, so a hidden overflow button is measured as
        // GONE.
        View overflowButton = getOverflowMenuButton();
        if (overflowButton != null) {
            overflowButton.setVisibility(mShowOverflow ? View.VISIBLE : View.GONE);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        ArrayList<ActionMenuItemView> items = getActionMenuItemList();
        ActionMenuView actionMenuView = getActionMenuView();
        View overflowMenuButton = getOverflowMenuButton();

        // With the overflow button shown, it gets the toolbar margin as its end padding and is
        // re-measured to icon padding plus icon size plus margin. Example: padding 8, size 24 and
        // margin 16 give a 48-pixel-wide button. Every item then gets icon padding on both sides.
        if (overflowMenuButton != null && mShowOverflow) {
            overflowMenuButton.setPaddingRelative(
                    (int) mIconPadding,
                    overflowMenuButton.getPaddingTop(),
                    mToolbarMargin,
                    overflowMenuButton.getPaddingBottom());

            measureChildFixed(
                    overflowMenuButton,
                    (int) (mIconPadding + mIconSize + mToolbarMargin),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            if (items != null) {
                for (int i = 0; i < items.size(); ++i) {
                    ActionMenuItemView item = items.get(i);
                    item.setPadding(
                            (int) mIconPadding,
                            item.getPaddingTop(),
                            (int) mIconPadding,
                            item.getPaddingBottom());
                    item.setGravity(Gravity.CENTER_VERTICAL);
                    item.setTextAppearance(R.style.TextAppearance_Fiori_Button_Flat);
                    item.setBackgroundResource(R.drawable.fiori_toolbar_ripple_rectangle);
                    item.setAllCaps(false);

                    // Each item view is matched to its menu item through its item data. The
                    // overflow button is excluded from items.
                    Drawable drawable = item.getItemData().getIcon();

                    // An item backed by an avatar drops its own icon, since the avatar is drawn
                    // over it, and gets a circular ripple. A bitmap icon is swapped for the
                    // colored drawable.
                    if (getItemAvatar(actionMenuView, item) != null) {
                        item.setIcon(null);
                        item.setBackgroundResource(R.drawable.fiori_toolbar_ripple_circle);
                    } else if (drawable instanceof BitmapDrawable) {
                        item.setIcon(convertToColoredImage((BitmapDrawable) drawable));
                    }
                }
            }
        } else {
            // Without a visible overflow button, the last item takes the toolbar margin as its end
            // padding instead, so it keeps the same gap to the edge.
            if (items != null) {
                for (int i = 0; i < items.size(); ++i) {
                    ActionMenuItemView item = items.get(i);
                    item.setPadding(
                            (int) mIconPadding,
                            item.getPaddingTop(),
                            i == items.size() - 1 ? mToolbarMargin : (int) mIconPadding,
                            item.getPaddingBottom());
                    item.setGravity(Gravity.CENTER_VERTICAL);
                    item.setTextAppearance(R.style.TextAppearance_Fiori_Button_Flat);
                    item.setBackgroundResource(R.drawable.fiori_toolbar_ripple_rectangle);
                    item.setAllCaps(false);

                    Drawable drawable = item.getItemData().getIcon();

                    if (getItemAvatar(actionMenuView, item) != null) {
                        item.setIcon(null);
                        item.setBackgroundResource(R.drawable.fiori_toolbar_ripple_circle);
                    } else if (drawable instanceof BitmapDrawable) {
                        item.setIcon(convertToColoredImage((BitmapDrawable) drawable));
                    }
                }
            }
        }

        // Inside a CollapsingToolbarLayout the toolbar is pinned, so it stays in place while the
        // layout collapses.
        if (getLayoutParams() instanceof CollapsingToolbarLayout.LayoutParams) {
            CollapsingToolbarLayout.LayoutParams layoutParams =
                    (CollapsingToolbarLayout.LayoutParams) getLayoutParams();
            if (layoutParams != null) {
                layoutParams.setCollapseMode(
                        CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN);
            }
        }

        // Switches the parent AppBarLayout, if any, to lift on scroll on every measure.
        forceLiftOnScroll();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Everything below moves children that the superclass has already positioned. Vertical
        // positions are mostly kept from that pass.
        super.onLayout(changed, left, top, right, bottom);

        boolean isRTL = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        ImageButton navigationButton = getNavigationButton();
        ImageView logoView = getLogoView(getLogo());

        // The logo is placed mToolbarMargin from the start edge, mirrored to the right edge in
        // RTL. Its top and bottom are kept.
        if (logoView != null) {
            if (isRTL) {
                logoView.layout(
                        getWidth() - mToolbarMargin - logoView.getWidth(),
                        logoView.getTop(),
                        getWidth() - mToolbarMargin,
                        logoView.getBottom());
            } else {
                logoView.layout(
                        mToolbarMargin,
                        logoView.getTop(),
                        mToolbarMargin + logoView.getWidth(),
                        logoView.getBottom());
            }
        }

        ArrayList<ActionMenuItemView> items = getActionMenuItemList();
        ActionMenuView actionMenuView = getActionMenuView();
        View overflowButton = getOverflowMenuButton();
        View collapsedTextView = getCollapsedTextView();

        // menuItemsEdge is the total width of the items, their gaps and the overflow button. The
        // action menu view is resized to exactly that width against the end edge. Example: toolbar
        // width 400 and edge 120 in LTR give a menu spanning 280 to 400.
        if (items != null) {
            int menuItemsEdge =
                    layoutMenuItems(overflowButton, items, actionMenuView, mShowOverflow, isRTL);

            if (isRTL) {
                actionMenuView.layout(
                        0,
                        actionMenuView.getTop(),
                        menuItemsEdge,
                        actionMenuView.getBottom());
            } else {
                actionMenuView.layout(
                        getWidth() - menuItemsEdge,
                        actionMenuView.getTop(),
                        getWidth(),
                        actionMenuView.getBottom());
            }

            // In LTR the overflow button's right edge is put at menuItemsEdge, which is the menu
            // view's width, so it ends the menu. In RTL it starts at the menu's left edge.
            if (overflowButton != null && mShowOverflow) {
                int overflowButtonLeft;
                if (isRTL) overflowButtonLeft = 0;
                else overflowButtonLeft = menuItemsEdge - overflowButton.getMeasuredWidth();

                overflowButton.layout(
                        overflowButtonLeft,
                        overflowButton.getTop(),
                        overflowButtonLeft + overflowButton.getMeasuredWidth(),
                        overflowButton.getBottom());
            }

            // The collapsed title spans from the logo, or else the navigation button, to the menu
            // less mTitleEndPadding. Its bottom is raised by mCollapsedTitleOffset. With neither
            // start view present, its current start edge is kept.
            if (collapsedTextView != null) {
                int textViewLeftEdge = collapsedTextView.getLeft();
                int textViewRightEdge = collapsedTextView.getRight();
                if (logoView != null) {
                    textViewLeftEdge = logoView.getRight();
                    textViewRightEdge = logoView.getLeft();
                } else if (navigationButton != null) {
                    textViewLeftEdge = navigationButton.getRight();
                    textViewRightEdge = navigationButton.getLeft();
                }

                if (isRTL) {
                    collapsedTextView.layout(
                            actionMenuView.getRight() + mTitleEndPadding,
                            collapsedTextView.getTop(),
                            textViewRightEdge,
                            collapsedTextView.getBottom() - mCollapsedTitleOffset);
                } else {
                    collapsedTextView.layout(
                            textViewLeftEdge,
                            collapsedTextView.getTop(),
                            actionMenuView.getLeft() - mTitleEndPadding,
                            collapsedTextView.getBottom() - mCollapsedTitleOffset);
                }
            }

            // Repeated after the menu view has moved. Avatar positions add
            // actionMenuView.getLeft(), which holds its final value only now.
            layoutMenuItems(overflowButton, items, actionMenuView, mShowOverflow, isRTL);
        }

        // Title and subtitle views are found by matching their displayed text against getTitle and
        // getSubtitle. Each is null when no child's text matches.
        TextView titleTextView = getTitleView(getTitle());
        TextView subtitleTextView = getSubtitleView(getSubtitle());
        // The height is left unspecified so the text views keep their natural height; only the
        // width is fixed.
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        // regular toolbar
        if (actionMenuView != null && !(getParent() instanceof FioriCollapsingToolbar)) {
            // Text space runs from the start side to the menu's left edge less mTitleEndPadding.
            // The start side is 0 in LTR; in RTL the space begins just past the menu.
            int textRightEdge = actionMenuView.getLeft() - mTitleEndPadding;
            int textLeftEdge = isRTL ? actionMenuView.getRight() + mTitleEndPadding : 0;

            if (titleTextView != null) {
                // Start-aligned text keeps the start edge the superclass gave it, and only the end
                // edge is bounded by the menu.
                if (!mIsCentered) {
                    if (isRTL) {
                        textRightEdge = titleTextView.getRight();
                    } else {
                        textLeftEdge = titleTextView.getLeft();
                    }

                    titleTextView.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
                } else {
                    // Centered text gets a span mirrored about the screen width, so its box is
                    // symmetric on screen. Example: screen width 1080 and right edge 900 give a
                    // left edge of 180.
                    if (isRTL) {
                        textRightEdge = getResources().getDisplayMetrics().widthPixels - textLeftEdge;
                    } else {
                        textLeftEdge = getResources().getDisplayMetrics().widthPixels - textRightEdge;
                    }

                    titleTextView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
                }

                // Re-measured to the new span before layout, so its measured width matches the box
                // it is given.
                measureChildFixed(titleTextView, textRightEdge - textLeftEdge, heightMeasureSpec);

                // Only the top moves up by mTitleOffset, so the title view grows taller rather
                // than shifting.
                titleTextView.layout(
                        textLeftEdge,
                        titleTextView.getTop() - mTitleOffset,
                        textRightEdge,
                        titleTextView.getBottom());
            }

            // The edges carry over from the title computation and are recomputed the same way.
            // With both texts centered, title and subtitle therefore get the same span.
            if (subtitleTextView != null) {
                if (!mIsCentered) {
                    if (isRTL) {
                        textRightEdge = subtitleTextView.getRight();
                    } else {
                        textLeftEdge = subtitleTextView.getLeft();
                    }

                    subtitleTextView.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
                } else {
                    if (isRTL) {
                        textRightEdge = getResources().getDisplayMetrics().widthPixels - textLeftEdge;
                    } else {
                        textLeftEdge = getResources().getDisplayMetrics().widthPixels - textRightEdge;
                    }

                    subtitleTextView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
                }

                measureChildFixed(subtitleTextView, textRightEdge - textLeftEdge, heightMeasureSpec);

                // The subtitle is moved down whole by mTitleOffset, away from the raised title.
                subtitleTextView.layout(
                        textLeftEdge,
                        subtitleTextView.getTop() + mTitleOffset,
                        textRightEdge,
                        subtitleTextView.getBottom() + mTitleOffset);
            }
        } else if ((actionMenuView != null)
                && (getParent() instanceof FioriCollapsingToolbar)
                && (collapsedTextView == null)) {
            // collapsing parent without a collapsed title view
            int textRightEdge = actionMenuView.getLeft() - mTitleEndPadding;
            // In this branch only the title is repositioned; the subtitle stays where the
            // superclass placed it.
            int textLeftEdge = isRTL ? actionMenuView.getRight() + mTitleEndPadding : 0;

            if (titleTextView != null) {
                if (!mIsCentered) {
                    if (isRTL) {
                        textRightEdge = titleTextView.getRight();
                    } else {
                        textLeftEdge = titleTextView.getLeft();
                    }

                    titleTextView.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
                } else {
                    if (isRTL) {
                        textRightEdge = getResources().getDisplayMetrics().widthPixels - textLeftEdge;
                    } else {
                        textLeftEdge = getResources().getDisplayMetrics().widthPixels - textRightEdge;
                    }

                    titleTextView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
                }

                measureChildFixed(titleTextView, textRightEdge - textLeftEdge, heightMeasureSpec);

                titleTextView.layout(
                        textLeftEdge,
                        titleTextView.getTop() - mTitleOffset,
                        textRightEdge,
                        titleTextView.getBottom());
            }
        }
    }

    /**
     * Packs items from the end edge toward the start, with coordinates relative to the action menu
     * view. In LTR, currentRight walks left from the overflow button's left or from the menu's
     * width. In RTL, currentLeft walks right from past the overflow button. It returns the total
     * width used, and onLayout sizes the menu view to that.
     */
    private int layoutMenuItems(
            View overflowButton,
            @NonNull ArrayList<ActionMenuItemView> items,
            @NonNull ActionMenuView actionMenuView,
            boolean showOverflowButton,
            boolean isRTL) {
        // A hidden overflow button counts as absent.
        boolean showOverflow = overflowButton != null && showOverflowButton;
        // left and right edges of the item currently being laid out
        int currentRight = showOverflow ? overflowButton.getLeft() : actionMenuView.getWidth();
        int currentLeft = showOverflow ? overflowButton.getMeasuredWidth() : 0;
        int menuItemsEdge = showOverflow ? overflowButton.getMeasuredWidth() : 0;

        // Starts true when the overflow button is present, so a text item next to it gets the
        // text-to-icon gap.
        boolean previousItemHasIcon =
                showOverflow; // used for setting padding depending on previous item

        boolean itemHasIcon;
        // Runs backwards so the last menu item sits next to the end edge or the overflow button.
        // Each item view is matched to its menu item through its item data.
        for (int i = items.size() - 1; i >= 0; --i) {
            ActionMenuItemView item = items.get(i);
            int itemTop = item.getTop();
            int itemBottom = item.getBottom();

            Drawable drawable = item.getItemData().getIcon();
            FioriAvatar avatar = getItemAvatar(actionMenuView, item);
            // An avatar item takes the icon width, plus mIconEdgePadding when it is the end item
            // and no overflow button is shown. Example: icon width 48, edge padding 8, last item,
            // no overflow gives an LTR left edge of right minus 56.
            if (avatar != null) {
                itemHasIcon = true;
                if (isRTL) {
                    currentRight =
                            currentLeft
                                    + mIconWidth
                                    + ((showOverflow || (i != items.size() - 1))
                                    ? 0
                                    : (int) mIconEdgePadding);
                } else {
                    currentLeft =
                            currentRight
                                    - mIconWidth
                                    - ((showOverflow || (i != items.size() - 1))
                                    ? 0
                                    : (int) mIconEdgePadding);
                }
                item.layout(currentLeft, itemTop, currentRight, itemBottom);

                // The avatar is a direct child of the toolbar, so its left edge adds the menu's
                // left to the item's left and then insets by the icon padding. It is centered
                // vertically in the toolbar height.
                int avatarLeft = actionMenuView.getLeft() + item.getLeft() + (int) mIconPadding;
                int avatarTop = (mToolbarHeight - mIconSize) / 2;

                // Added only on the first pass; later passes find it already attached.
                if (avatar.getParent() == null) {
                    addView(avatar);
                }

                avatar.layout(avatarLeft, avatarTop, avatarLeft + mIconSize, avatarTop + mIconSize);

                // A bitmap icon becomes the avatar image, and the item text is cleared so only the
                // avatar shows.
                if (drawable instanceof BitmapDrawable) {
                    item.setText(null);
                    avatar.setImage(convertToColoredImage((BitmapDrawable) drawable));
                } else {
                    // Any other drawable, including null, is handed to the avatar when it already
                    // shows an image or a text view. When it shows neither, the item falls back to
                    // its menu title, but only if the item has no text.
                    if (avatar.getImage() != null || avatar.getImageTextView() != null) {
                        item.setText(null);

                        avatar.setImage(drawable);

                        if (avatar.getAvatarImage() != null) {
                            // refresh so the new drawable is shown
                            avatar.getAvatarImage().refreshViews();
                        }
                    } else if (avatar.getImage() != null || avatar.getImageTextView() != null || item.getText() != null) {
                        // nothing to do for now
                    } else {
                        // no avatar text set so use a default
                        item.setText(item.getItemData().getTitle());
                    }
                }

                // In LTR the next item's right edge becomes this item's left edge.
                if (!isRTL) {
                    currentRight = currentLeft;
                }
            } else if (drawable == null) {
                // A text-only item is as wide as its text plus icon padding on both sides, plus
                // the edge padding when it is the end item with no overflow button. Example: text
                // 60, padding 8, end item, edge 8 gives 84.
                String buttonText = item.getText().toString();
                float textWidth =
                        (item.getPaint().measureText(buttonText) + (mIconPadding * 2))
                                + (!showOverflow && (i == items.size() - 1) ? mIconEdgePadding : 0);
                itemHasIcon = false;

                // Every text item except a bare end item gets a gap on its end side. The gap is
                // the text-to-icon or text-to-text dimension, depending on whether the previously
                // laid-out neighbour had an icon. The gap also counts toward menuItemsEdge.
                if ((i != items.size() - 1) || showOverflow) {
                    if (isRTL) {
                        if (previousItemHasIcon) {
                            currentLeft +=
                                    (int)
                                            getResources()
                                                    .getDimension(R.dimen.toolbar_text_icon_padding);

                            menuItemsEdge +=
                                    (int)
                                            getResources()
                                                    .getDimension(R.dimen.toolbar_text_icon_padding);
                        } else {
                            currentLeft +=
                                    (int)
                                            getResources()
                                                    .getDimension(R.dimen.toolbar_text_text_padding);

                            menuItemsEdge +=
                                    (int)
                                            getResources()
                                                    .getDimension(R.dimen.toolbar_text_text_padding);
                        }
                    } else {
                        if (previousItemHasIcon) {
                            currentRight -=
                                    (int)
                                            getResources()
                                                    .getDimension(R.dimen.toolbar_text_icon_padding);

                            menuItemsEdge +=
                                    (int)
                                            getResources()
                                                    .getDimension(R.dimen.toolbar_text_icon_padding);
                        } else {
                            currentRight -=
                                    (int)
                                            getResources()
                                                    .getDimension(R.dimen.toolbar_text_text_padding);

                            menuItemsEdge +=
                                    (int)
                                            getResources()
                                                    .getDimension(R.dimen.toolbar_text_text_padding);
                        }
                    }
                }

                // At or above the threshold the item keeps its measured width; below it, the item
                // gets the computed width. Example: threshold 64 and computed width 84 keep the
                // measured width.
                if (isRTL) {
                    if (textWidth >= mIconThreshold) {
                        currentRight = currentLeft + item.getMeasuredWidth();
                    } else {
                        currentRight = (int) (currentLeft + textWidth);
                    }
                } else {
                    if (textWidth >= mIconThreshold) {
                        currentLeft = currentRight - item.getMeasuredWidth();
                    } else {
                        currentLeft = (int) (currentRight - textWidth);
                    }
                }
                item.layout(currentLeft, itemTop, currentRight, itemBottom);

                if (!isRTL) {
                    currentRight = currentLeft;
                }
            } else {
                // A plain icon item is sized like an avatar item but without any avatar handling.
                itemHasIcon = true;

                if (isRTL) {
                    currentRight =
                            currentLeft
                                    + mIconWidth
                                    + ((showOverflow || (i != items.size() - 1))
                                    ? 0
                                    : (int) mIconEdgePadding);
                } else {
                    currentLeft =
                            currentRight
                                    - mIconWidth
                                    - ((showOverflow || (i != items.size() - 1))
                                    ? 0
                                    : (int) mIconEdgePadding);
                }
                item.layout(currentLeft, itemTop, currentRight, itemBottom);

                if (!isRTL) {
                    currentRight = currentLeft;
                }
            }
            // The next item uses this flag to choose its gap size.
            previousItemHasIcon = itemHasIcon;

            // Both pointers now rest on the boundary just reached, so the next item starts from
            // there in either direction.
            currentLeft = currentRight;
            // getWidth returns the width just assigned by item.layout above.
            menuItemsEdge += item.getWidth();
        }
        return menuItemsEdge;
    }

    /*--------------------------------------------------------------------
     * FioriToolbar specific functions
     *-------------------------------------------------------------------*/
    protected FioriToolbarDrawable convertToColoredImage(BitmapDrawable drawable) {
        // The bitmap reaches the new drawable only through the static field
        // FioriToolbarDrawable.mProfilePic, set just before construction. The constructor itself
        // receives only the resources.
        FioriToolbarDrawable.mProfilePic = drawable.getBitmap();
        FioriToolbarDrawable coloredImage = new FioriToolbarDrawable(getResources());

        return coloredImage;
    }

    /**
     * Pinned adds exit-until-collapsed to scroll, enter-always and snap, so the toolbar scrolls
     * off only down to its collapsed height; unpinned it scrolls fully out. The flags reach the
     * view only when its params are AppBarLayout params; otherwise just the two fields change.
     */
    public void setIsPinned(boolean isPinned) {
        mIsPinned = isPinned;

        if (mIsPinned)
            mScrollMode = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                    | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
                    | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
                    | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP;
        else
            mScrollMode = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                    | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
                    | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP;

        if (getLayoutParams() instanceof AppBarLayout.LayoutParams) {
            AppBarLayout.LayoutParams layoutParams =
                    (AppBarLayout.LayoutParams) getLayoutParams();
            if (layoutParams != null) {

                layoutParams.setScrollFlags(mScrollMode);

                // Forcing the toolbar to update the layout parameters
                setLayoutParams(layoutParams);
            }
        }
    }

    public boolean isPinned() {
        return mIsPinned;
    }

    /**
     * Holds the flags from the last setIsPinned, which onMeasure calls on every pass. It is 0
     * before any call.
     */
    public int getScrollMode() {
        return mScrollMode;
    }

    /**
     * index is a menu position, as matched by getItemAvatar. The list is padded with nulls up to
     * index, so any non-negative index works; a negative one throws from get. Example: an empty
     * list with index 2 gets three nulls, then slot 2 is filled. An existing avatar is reused.
     */
    public void setItemIsAvatar(int index, boolean isAvatar) {
        if (mAvatarList.size() <= index) {
            for (int i = mAvatarList.size(); i <= index; ++i) {
                mAvatarList.add(null);
            }
        }

        FioriAvatar avatar = mAvatarList.get(index);

        if (isAvatar) {
            if (avatar == null) {
                avatar = new FioriAvatar(getContext());
                avatar.setImageSize(mIconSize);
                avatar.setImageOutlineShape(1);
            }
            mAvatarList.set(index, avatar);
        } else {
            if (avatar != null) {
                // Detaches the avatar from the toolbar so it stops drawing over the item.
                removeView(avatar);
            }
            mAvatarList.set(index, null);
        }

        // Triggers a fresh layout pass, so layoutMenuItems adds or stops placing the avatar.
        requestLayout();
        invalidate();
    }

    /**
     * Returns the field itself, so changes made through it affect getItemAvatar.
     */
    public ArrayList<FioriAvatar> getAvatarList() {
        return mAvatarList;
    }

    /**
     * Returns null both for indexes past the end and for positions that are not avatars. A
     * negative index throws from get.
     */
    public FioriAvatar getAvatar(int index) {
        return mAvatarList.size() > index ? mAvatarList.get(index) : null;
    }


    /*--------------------------------------------------------------------
     * Toolbar child accessors
     *-------------------------------------------------------------------*/
    protected ImageButton getNavigationButton() {
        // Returns the first ImageButton child, which is taken to be the navigation button.
        for (int i = 0; i < getChildCount(); ++i) {
            View childView = getChildAt(i);
            if (childView instanceof ImageButton) {
                return (ImageButton) childView;
            }
        }

        return null;
    }

    protected ImageView getLogoView(@Nullable Drawable drawable) {
        // Matches by drawable identity. With a null argument it can match an ImageView child that
        // has no drawable.
        for (int i = 0; i < getChildCount(); ++i) {
            View childView = getChildAt(i);

            if (childView instanceof ImageView
                    && ((ImageView) childView).getDrawable() == drawable) {
                return (ImageView) childView;
            }
        }

        return null;
    }

    protected TextView getTitleView(@Nullable CharSequence title) {
        // Returns the first TextView child whose text equals the given text by content.
        for (int i = 0; i < getChildCount(); ++i) {
            View childView = getChildAt(i);

            if (childView instanceof TextView
                    && TextUtils.equals(((TextView) childView).getText(), title)) {
                return (TextView) childView;
            }
        }

        return null;
    }

    protected TextView getSubtitleView(@Nullable CharSequence subtitle) {
        // Same lookup as getTitleView. When the title and subtitle texts are equal, both lookups
        // return the same view.
        for (int i = 0; i < getChildCount(); ++i) {
            View childView = getChildAt(i);

            if (childView instanceof TextView
                    && TextUtils.equals(((TextView) childView).getText(), subtitle)) {
                return (TextView) childView;
            }
        }

        return null;
    }

    protected ActionMenuView getActionMenuView() {
        for (int i = 0; i < getChildCount(); ++i) {
            View childView = getChildAt(i);
            if (childView instanceof ActionMenuView) {
                return (ActionMenuView) childView;
            }
        }

        return null;
    }

    protected ArrayList<ActionMenuItemView> getActionMenuItemList() {
        // Collects only item views, skipping the overflow button. Returns null rather than an
        // empty list when no menu view exists, and callers check for that.
        ActionMenuView actionMenuView = getActionMenuView();

        if (actionMenuView != null) {
            ArrayList<ActionMenuItemView> items = new ArrayList<>();

            for (int i = 0; i < actionMenuView.getChildCount(); ++i) {
                View childView = actionMenuView.getChildAt(i);

                if (childView instanceof ActionMenuItemView) {
                    items.add((ActionMenuItemView) childView);
                }
            }

            return items;
        }

        return null;
    }

    /**
     * Returns the {@link MenuItem} assigned at a given position.
     *
     * @return menu item for given index, or null if there is none
     */
    public MenuItem getMenuItem(int index) {
        // The index counts all items in the menu, including those not shown as item views.
        ActionMenuView actionMenuView = getActionMenuView();

        if (actionMenuView != null) {
            Menu menu = actionMenuView.getMenu();

            if (menu != null && menu.size() > index) {
                return menu.getItem(index);
            }
        }

        return null;
    }

    private FioriAvatar getItemAvatar(
            @NonNull ActionMenuView actionMenuView, @NonNull ActionMenuItemView item) {
        // Finds the item's menu position by comparing MenuItem identity and returns the avatar
        // stored at that position. The loop stops at the shorter of the menu and the avatar list,
        // so positions past the list have no avatar.
        Menu menu = actionMenuView.getMenu();
        for (int i = 0; i < menu.size() && i < mAvatarList.size(); ++i) {
            if (menu.getItem(i) == item.getItemData()) {
                return mAvatarList.get(i);
            }
        }
        return null;
    }

    protected View getOverflowMenuButton() {
        // Returns the first child of the menu view that is not an item view.
        ActionMenuView actionMenuView = getActionMenuView();

        if (actionMenuView != null) {
            for (int i = 0; i < actionMenuView.getChildCount(); ++i) {
                View childView = actionMenuView.getChildAt(i);
                if (!(childView instanceof ActionMenuItemView)) {
                    return childView;
                }
            }
        }

        return null;
    }

    // takes a guess
    protected View getCollapsedTextView() {
        // Returns the first direct child that is not an image view, an AppCompat text view, the
        // menu view, an avatar or the overflow button.
        for (int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);
            View overflowButton = getOverflowMenuButton();
            if (!(view instanceof ImageView)
                    && !(view instanceof AppCompatTextView)
                    && !(view instanceof ActionMenuView)
                    && !(view instanceof FioriAvatar)
                    && view != overflowButton) {
                return view;
            }
        }
        return null;
    }

    /**
     * Forces the parent {@link AppBarLayout}, if any, to lift on scroll.
     */
    protected void forceLiftOnScroll() {
        ViewParent parent = getParent();

        if (parent instanceof AppBarLayout) {
            ((AppBarLayout) parent).setLiftOnScroll(true);
        }
    }

    /**
     * Measures the child with an exact width and a height spec derived from the given one.
     */
    @SuppressWarnings("JavadocDeclaration")
    protected void measureChildFixed(View child, int width, int heightMeasureSpec) {
        // The child's layout params must be MarginLayoutParams, or the cast fails.
        final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

        final int widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

        // The height spec comes from getChildMeasureSpec using the toolbar's vertical padding and
        // the child's margins. With the UNSPECIFIED spec that onLayout passes, a wrap_content
        // child is measured to its natural height.
        final int parentHeightMeasureSpec =
                getChildMeasureSpec(
                        heightMeasureSpec,
                        getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin,
                        lp.height);

        child.measure(widthMeasureSpec, parentHeightMeasureSpec);
    }
}
