package com.sap.cloud.mobile.fiori.toolbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.color.MaterialColors;
import com.sap.cloud.mobile.fiori.R;

/** Fiori-styled version of a {@link CollapsingToolbarLayout}. */
public class FioriCollapsingToolbar extends CollapsingToolbarLayout {

  // Number of lines (max) for the toolbar title.
  private static final int MAX_LINES = 2;

  // Height of the toolbar in Collapsed mode.
  protected int mToolbarHeight;

  // Start margin for collapsable toolbar title.
  protected int mToolbarMargin;

  // Bottom margin for collapsable toolbar title.
  protected int mExpandedBottomPadding;

  // Flag for controlling Collapsible toolbar sticky feature.
  protected boolean mIsPinned = true;

  // Scroll mode.
  protected int mScrollMode;

  // Toolbar containing static header used in expanded state (optional).
  protected FioriExpandedToolbar mExpandedBar;

  // Custom expanded view currently shown instead of the default one (optional).
  private View mCustomExpandedView;

  // Collapsed title bar (optional).
  protected Toolbar mToolbar;

  // Title for toolbar.
  protected CharSequence mTitle;

  /**
   * @param context context
   */
  public FioriCollapsingToolbar(Context context) {
    this(context, null);
  }

  /**
   * @param context context
   * @param attrs attrs
   */
  public FioriCollapsingToolbar(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.collapsingToolbarLayoutStyle);
  }

  /**
   * @param context context
   * @param attrs attrs
   * @param defStyle defStyle
   */
  public FioriCollapsingToolbar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // init() must run first because the expanded title margins below read the dimensions it loads.
    init();
    // The override also forces lift-on-scroll, but there is no parent during construction, so that
    // part only takes effect from onMeasure.
    setTitleCollapseMode(TITLE_COLLAPSE_MODE_FADE);
    setMaxLines(MAX_LINES);

    // Start with collapsed bar title.
    setCollapsedTitleTextAppearance(R.style.TextAppearance_Fiori_Toolbar_Headline_Collapsed);

    // Transfer collapsing toolbar parameters.
    setExpandedTitleTextAppearance(R.style.TextAppearance_Fiori_Toolbar_Headline_Expanded);
    Typeface black = getResources().getFont(R.font.fiori72_black);
    setExpandedTitleTypeface(Typeface.create(black, Typeface.BOLD));
    setExpandedTitleMarginStart(mToolbarMargin);
    setExpandedTitleMarginBottom(mExpandedBottomPadding);

    // Collapsed and expanded states share the same background color.
    setBackgroundColor(
        MaterialColors.getColor(
            this,
            R.attr.sap_fiori_color_s1,
            getResources().getColor(R.color.sap_ui_list_background, null)));

    // Remove the content scrim.
    setContentScrimColor(Color.TRANSPARENT);

    // Always create the expanded subview.
    mExpandedBar = new FioriExpandedToolbar(context);
    // The default expanded bar is always a child, so getChildCount() is never 0 after
    // construction.
    addView(mExpandedBar);
  }

  private void init() {
    Resources resources = getResources();
    mToolbarHeight = (int) resources.getDimension(R.dimen.toolbar_height);
    mToolbarMargin = (int) resources.getDimension(R.dimen.toolbar_margin);
    mExpandedBottomPadding = (int) resources.getDimension(R.dimen.toolbar_expanded_bottom_padding);
    // These defaults match mIsPinned being true. EXIT_UNTIL_COLLAPSED keeps the collapsed bar on
    // screen.
    mScrollMode =
        AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
            | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
            | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
            | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP;
  }

  /**
   * Sets the bar subview
   *
   * @param toolbar Toolbar instance
   */
  public void setToolbar(Toolbar toolbar) {
    // Removes the current toolbar, whether it is cached or is the first Toolbar child.
    Toolbar bar = getToolbar();
    if (bar != null) {
      removeView(bar);
      mToolbar = null;
    }

    if (toolbar != null) {
      // A view can have only one parent; addView throws IllegalStateException unless it is
      // detached first.
      if (toolbar.getParent() != null) {
        ViewGroup parent = ((ViewGroup) toolbar.getParent());
        parent.removeView(toolbar);
      }
      mToolbar = toolbar;
      // Carries over a title set before the toolbar was attached.
      mToolbar.setTitle(mTitle);
      addView(mToolbar, new LayoutParams(LayoutParams.MATCH_PARENT, mToolbarHeight));
    }
  }

  /**
   * Returns the collapsed top bar sub-view
   *
   * @return {@link Toolbar} view
   */
  public Toolbar getToolbar() {
    if (mToolbar != null) {
      return mToolbar;
    }

    for (int k = 0; k < getChildCount(); ++k) {
      View child = getChildAt(k);
      if (child instanceof Toolbar) {
        // The first Toolbar child is cached and returned from then on.
        mToolbar = (Toolbar) child;
        return mToolbar;
      }
    }
    return null;
  }

  /**
   * @param expandedView view
   */
  public void setExpandedView(View expandedView) {
    if (mCustomExpandedView != null) {
      removeView(mCustomExpandedView);
    }
    mCustomExpandedView = expandedView;
    if (expandedView != null) {
      if (expandedView.getParent() != null) {
        ViewGroup parent = (ViewGroup) expandedView.getParent();
        parent.removeView(expandedView);
      }
      // A custom expanded view replaces the default one, and the built-in collapsing title is
      // turned off.
      removeView(mExpandedBar);
      addView(expandedView);
      setTitleEnabled(false);
    } else {
      // Default expanded bar is used
      if (mExpandedBar.getParent() != null) {
        ViewGroup parent = (ViewGroup) mExpandedBar.getParent();
        parent.removeView(mExpandedBar);
      }
      addView(mExpandedBar);
      setTitleEnabled(true);
    }
    // Fills mToolbar from the children if needed. Re-adding the toolbar moves it to the end of the
    // child list, so it draws above the expanded view.
    getToolbar();
    if (mToolbar != null) {
      removeView(mToolbar);
      addView(mToolbar);
    }
  }

  /**
   * Sets the toolbar title
   *
   * @param title title
   */
  @Override
  public void setTitle(CharSequence title) {
    super.setTitle(title);
    mTitle = title;
    if (mToolbar != null) {
      mToolbar.setTitle(title);
    }
  }

  /**
   * Sets the mIsPinned state
   *
   * @param isPinned state
   */
  public void setIsPinned(boolean isPinned) {
    mIsPinned = isPinned;
    if (isPinned) {
      // Pinned keeps EXIT_UNTIL_COLLAPSED. Unpinned, the whole bar scrolls away.
      mScrollMode =
          AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
              | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
              | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
              | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP;
    } else {
      mScrollMode =
          AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
              | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
              | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP;
    }

    // Flags apply only when the layout params belong to an AppBarLayout.
    if (getLayoutParams() instanceof AppBarLayout.LayoutParams) {
      AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) getLayoutParams();
      if (params != null) {
        params.setScrollFlags(mScrollMode);
        setLayoutParams(params);
      }
    }
  }

  @Override
  public void setTitleCollapseMode(int collapseMode) {
    super.setTitleCollapseMode(collapseMode);
    forceLiftOnScroll();
  }

  /**
   * Enables liftOnScroll on the parent {@link AppBarLayout}, if there is one.
   */
  protected void forceLiftOnScroll() {
    ViewParent parent = getParent();
    if (parent instanceof AppBarLayout) {
      ((AppBarLayout) parent).setLiftOnScroll(true);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Re-applies the scroll flags on every measure, because the params are AppBarLayout ones only
    // once the view is attached to one.
    setIsPinned(mIsPinned);
    forceLiftOnScroll();
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
  }
}
