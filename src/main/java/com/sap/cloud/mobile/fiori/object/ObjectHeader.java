package com.sap.cloud.mobile.fiori.object;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.util.LayoutDirection;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.sap.cloud.mobile.fiori.R;
import com.sap.cloud.mobile.fiori.common.FioriOrientationListener;
import com.sap.cloud.mobile.fiori.common.StaticLayoutTextView;
import com.sap.cloud.mobile.fiori.common.Tag;
import com.sap.cloud.mobile.fiori.common.Utility;
import com.sap.cloud.mobile.fiori.kpi.KpiView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fiori ObjectHeader is a specialized view that allows displaying header information like headline, subheadline,
 * body, footnote, tags, label items, statuses, a KPI status and a detail view.
 * <p>
 * The content is distributed over up to three pages shown in a {@link ViewPager2} with a {@link TabLayout} indicator.
 *
 * @see ObjectCell
 * @see com.sap.cloud.mobile.fiori.common.Tag
 */
public class ObjectHeader extends ObjectCell {

	private static final Logger logger = LoggerFactory.getLogger(ObjectHeader.class);
	/**
	 * Upper bound checked by the tag index methods: indices 0 through 99 pass, so at most 100 tags
	 * can be addressed.
	 */
	private static final int MAX_ITEMS_PER_CATEGORY = 99;

	/**
	 * Style id applied to existing label item TextViews by setLabelTextAppearance; 0 when the XML
	 * attribute is absent.
	 */
	private int mLabelsTextAppearance;

	private int mBodyTextAppearance;

	/**
	 * Paint built from the body text appearance in setBodyTextAppearance, which initObjectHeader
	 * calls; setBodyFont, setBodySize and setBodyColor mutate this object directly and therefore
	 * depend on that call having run.
	 */
	private TextPaint mBodyPaint;

	/**
	 * Current body text; setBody compares against it with TextUtils.equals so an unchanged text
	 * does not rebuild the layout.
	 */
	private CharSequence mBody;

	/**
	 * StaticLayout for the body, rebuilt by every configureBodyLayout call with a single line.
	 */
	private StaticLayout mBodyLayout;

	/**
	 * Created lazily by the first configureBodyLayout call, so it is null until a body is set;
	 * callers that invalidate it only do so when mBody is non-null.
	 */
	private StaticLayoutTextView mBodyTextView;

	/**
	 * Detail view shown on page 2; addView also records it here when a child arrives with the
	 * detail layout group, such as one declared in XML.
	 */
	private View mDetailView;

	/**
	 * Label views in display order; addView appends a 0 to both color lists for each new label,
	 * keeping the three lists index-aligned, with 0 meaning "no color stored".
	 */
	protected List<View> mLabelItemViews = new ArrayList<>();

	protected List<Integer> mLabelItemTextColors = new ArrayList<>();

	protected List<Integer> mLabelItemBackgroundColors = new ArrayList<>();

	/**
	 * Gap inserted under the headline when content follows it: the tiny margin on tablets, the
	 * small margin on phones.
	 */
	private int mSubheadlineTopMargin;

	private int mTagBottomMargin;

	/**
	 * Passed as the column padding to the status and KPI measurements, adding space between the
	 * text area and the status column.
	 */
	private int mColumnMargin;

	private int mCenterBlockWidth;

	/**
	 * Width used for footnote, subheadline, body and the lower content column; 0 means not yet
	 * computed, and the configure methods then fill it from getFullTextWidth.
	 */
	private int mFootnoteWidth;

	/**
	 * Display width in pixels, read lazily from the system display metrics the first time any
	 * width helper sees 0, then cached; the orientation listener overwrites it.
	 */
	private int mScreenWidth;

	/**
	 * Set during page 1 measure and layout when there is no avatar or subheadline and the status
	 * column is taller than the headline; the next call to getFullTextWidthBelowTitleArea narrows
	 * its width by the status width once and resets the flag.
	 */
	private boolean mNextViewNeedsToFill;

	private HeaderPage mPage1;

	private HeaderPage mPage2;

	private HeaderPage mPage3;

	private ViewPager2 mPager;

	private TabLayout mTabLayout;

	private HeaderPagerAdapterNew mHeaderPagerAdapter;

	/**
	 * Row-by-column matrix filled by LabelItemMeasurement during page 1 measure and read by
	 * layoutLabelItems, so label layout depends on a preceding measure pass.
	 */
	private boolean[][] mLabelItemLayoutMatrix = null;

	/**
	 * Bullet separator views, one created next to each label by setLabelItem; measurement and
	 * layout look a bullet up by the same index as its label.
	 */
	private List<View> mInterpunctViews = new ArrayList<>();

	/**
	 * Holds at most one KPI view: every add path inserts at index 0 when empty and otherwise
	 * replaces index 0.
	 */
	private List<KpiItemView> mKpiViews = new ArrayList<>();

	/**
	 * While true, removeView does not call reassignViewsToPages; the page assignment methods set
	 * it around their own removeView and addView calls so moving a view does not start a nested
	 * full reassignment.
	 */
	private boolean mIsAdjustingPages = false;

	/**
	 * Keyline read from a dimension; getFullTextWidth subtracts it when detail image spacing is
	 * preserved, and pages 2 and 3 use it to inset the detail view.
	 */
	protected int mTextKeyline;

	private boolean mIsTabletLandscape = false;

	private boolean mIsLandscape = false;

	/**
	 * Height given to the TabLayout dots in onMeasure.
	 */
	private int mPaginatorDotSize;

	/**
	 * Label text size in pixels, applied by addView to each label view.
	 */
	private float mLabelItemTextSize;

	private int mAdditionalInfoTopMargin; // Inter group top margin (below statuses and kpi, in between tag, labels, notes area)

	private int mAdditionalInfoTopMarginLess; // Inter group top margin (in between tag, labels, notes area)

	/**
	 * Created once by setOrientationListener and reused; enabled on attach and disabled on detach.
	 */
	private FioriOrientationListener mOrientationListener;

	private boolean mShouldAttachOrientationListener = false;

	/**
	 * Gates dispatchConfigurationChanged, which forwards configuration changes to the listener and
	 * children only in test mode.
	 */
	private boolean mIsTest = false;

	/**
	 * True while a KPI view is set through setKpiStatusView; setStatusStackedLayout then forces
	 * the inline layout and ignores its argument.
	 */
	boolean mKpiInStatusArea = false;
	/**
	 * Stacked and inline can both be true, in which case the first status sits in the column
	 * beside the headline and the second is laid out inline below the content.
	 */
	boolean mIsStatusStackLayout = true; // The status layout is stacked vertically (2 statuses maximum)
	boolean mIsStatusInlineLayout = false; // The status layout is inline horizontally (2 statuses maximum or 1 status only)

	/**
	 * Decided during page 1 measure: when true the subheadline sits directly under the headline in
	 * the title column, narrowed to the title width minus two medium margins.
	 */
	private boolean mShouldSubheadlineFitWithHeadline = false;

	/**
	 * Set during page 1 measure when the avatar is taller than the headline; layout then centers
	 * the headline on the avatar.
	 */
	private boolean mShouldTitleBeCenterVertical = false;

	/**
	 * addView and removeView tell bullet views apart from labels by comparing the view's text with
	 * this character, so a label whose text is exactly this character would be treated as a
	 * bullet.
	 */
	private final CharSequence mInterpunctCode = "\u2022";

	/**
	 * Constructor for an {@code ObjectHeader} instance
	 * @param context the context of the view
	 * @param attrs   the attributes of the XML tag that is inflating the view
	 */
	public ObjectHeader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		// In night mode the background is replaced with the theme surface color adjusted for this
		// view's elevation before the header-specific setup runs.
		if (Utility.isNightMode(context)) {
			float elevation = getElevation();
			this.setBackgroundColor(Utility.getTrueSurfaceColor(context, elevation));
		}
		initObjectHeader(attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Constructor for an {@code ObjectHeader} instance
	 * @param context the context of the view
	 */
	public ObjectHeader(Context context) {
		this(context, null);
	}

	/**
	 * Constructor for an {@code ObjectHeader} instance
	 * @param context the context of the view
	 * @param attrs   the attributes of the XML tag that is inflating the view
	 */
	public ObjectHeader(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.objectHeaderStyle);
	}

	/**
	 * Constructor for an {@code ObjectHeader} instance
	 * @param context      the context of the view
	 * @param attrs        the attributes of the XML tag that is inflating the view
	 * @param defStyleAttr the default style to apply to this view (from current theme)
	 */
	public ObjectHeader(Context context, AttributeSet attrs, int defStyleAttr) {
		// Every shorter constructor ends here with the ObjectHeader style as the default style
		// resource.
		this(context, attrs, defStyleAttr, R.style.ObjectHeader);
	}

	/**
	 * Reads the styled attributes, derives tablet and landscape flags, applies margins and text
	 * appearances, applies XML text and status layout, and finally creates the pager; the order
	 * matters because later steps read flags and paints set by earlier ones.
	 */
	private void initObjectHeader(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		final TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.ObjectHeader, defStyleAttr, defStyleRes);
		boolean denseModeInTablet = a.getBoolean(R.styleable.ObjectHeader_denseModeInTabletLandscape, false);
		// Some extra things to initialize
		mShouldAttachOrientationListener = a.getBoolean(
				R.styleable.ObjectHeader_shouldAttachOrientationListener, false);

		Configuration configuration = getResources().getConfiguration();
		// Dense mode switches a tablet to the phone treatment, so every later branch on mIsTablet,
		// including the margins, behaves as on a phone.
		mIsTablet = mIsTablet && !denseModeInTablet;
		mIsTabletLandscape = mIsTablet && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
		mIsLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Runs after mIsTablet is final because it picks tablet or phone margins and padding from
		// that flag.
		setOrientationMarginsAndPadding();
		mSubheadlineTopMargin = mIsTablet ? mTinyMargin : mSmallMargin;
		mTagBottomMargin = mSmallMargin;

		mLabelsTextAppearance = a.getResourceId(R.styleable.ObjectHeader_labelTextAppearance, 0);
		// The appearances are applied before setBody so the body paint exists when the body layout
		// is built.
		setLabelTextAppearance(mLabelsTextAppearance);

		mBodyTextAppearance = a.getResourceId(R.styleable.ObjectHeader_bodyTextAppearance, 0);
		setBodyTextAppearance(mBodyTextAppearance);

		String body = a.getString(R.styleable.ObjectHeader_body);
		if (!TextUtils.isEmpty(body)) {
			setBody(body);
		}

		// Passes the subheadline and footnote the superclass already holds back through their
		// setters now that this class's fields are initialized.
		if (!TextUtils.isEmpty(getSubheadline())) {
			setSubheadline(getSubheadline());
		}

		if (!TextUtils.isEmpty(getFootnote())) {
			setFootnote(getFootnote());
		}
		// Goes through this class's setLines, so an XML value of 1 is turned into 0.
		setLines(a.getInt(R.styleable.ObjectHeader_descriptionLines, getLines()));

		mLabelItemTextSize = getResources().getDimension(R.dimen.object_header_label_font_size);
		mTextKeyline = (int) getResources().getDimension(R.dimen.object_cell_text_key_line_2);
		mPaginatorDotSize = (int) getResources().getDimension(R.dimen.object_header_page_dot_size);
		mDefaultStatusTextColor = MaterialColors.getColor(this, R.attr.sap_fiori_color_semantic_neutral, getResources().getColor(R.color.sap_horizon_gray_5, getContext().getTheme()));

		setShouldAttachOrientationListener(mShouldAttachOrientationListener);
		// 0 stacks statuses in a column beside the headline, 1 (the default) lays them inline
		// below the content, and 2 enables both so the first status is stacked and the second
		// inline.
		int statusLayout = a.getInt(R.styleable.ObjectHeader_statusLayout, 1);
		switch ( statusLayout) {
			case 0:
				setStatusStackedLayout(true);
				setStatusInlineLayout(false);
				break;
			case 1:
				setStatusStackedLayout(false); // default
				setStatusInlineLayout(true);
				break;
			case 2:
				setStatusStackedLayout(true);
				setStatusInlineLayout(true);
				break;
		}

		a.recycle();
		// Forced off; the override logs an error for true and passes false to the superclass.
		this.setAsyncRendering(false);
		// Runs last; until the pages exist, assignViewToPage returns early, so text views created
		// above remain direct children and are moved into page 1 by reassignViewsToPages on
		// attach.
		this.setupViewPager();
	}

	// Adjust dynamic margins for tablets vs. phones
	private void setOrientationMarginsAndPadding() {
		// Tablets get a larger gap between the status area and the groups below (small plus tiny
		// margin), a reduced gap for other groups, a medium column margin and tablet bottom
		// padding; phones use the small margin for both and never set the reduced gap.
		if (mIsTablet) {
			mAdditionalInfoTopMargin = mSmallMargin + mTinyMargin;
			mAdditionalInfoTopMarginLess = mSmallerMargin;
			mColumnMargin = mMediumMargin;
			setPaddingRelative(
					(int) getResources().getDimension(R.dimen.object_cell_padding_left),
					(int) getResources().getDimension(R.dimen.object_header_padding_top),
					(int) getResources().getDimension(R.dimen.object_cell_padding_right),
					(int) getResources().getDimension(R.dimen.object_header_padding_bottom_tablet_portrait)
			);
		} else {
			mAdditionalInfoTopMargin = mSmallMargin;
			mColumnMargin = mSmallMargin;
			setPaddingRelative(
					(int) getResources().getDimension(R.dimen.object_cell_padding_left),
					(int) getResources().getDimension(R.dimen.object_header_padding_top),
					(int) getResources().getDimension(R.dimen.object_cell_padding_right),
					(int) getResources().getDimension(R.dimen.object_header_padding_bottom)
			);
		}
	}

	private void setupViewPager() {
		// Guarded so repeated calls, from init and from enabling the orientation listener, create
		// the pages and pager only once.
		if (mPager == null) {
			mPage1 = new HeaderPage(getContext());
			mPage2 = new HeaderPage(getContext());
			mPage3 = new HeaderPage(getContext());

			// The pager layout is inflated with this view as parent, so the pager and tab layout
			// become direct children; they match no tracking list, so page assignment leaves them
			// here.
			ViewGroup root = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.objectheader_pager, this, true);
			mPager = root.findViewById(R.id.pager);
			mHeaderPagerAdapter = new HeaderPagerAdapterNew();
			mPager.setAdapter(mHeaderPagerAdapter);

			mTabLayout = root.findViewById(R.id.header_tab_layout);
			// The mediator creates one tab per adapter item; the empty strategy leaves the tabs
			// without text so they show only as page dots.
			TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(mTabLayout, mPager, new TabLayoutMediator.TabConfigurationStrategy() {
				@Override
				public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {

				}
			});
			tabLayoutMediator.attach();
			// A limit of 2 keeps pages on both sides of the current one bound, so with at most
			// three pages all of them stay created.
			mPager.setOffscreenPageLimit(2);
		}
	}

	/**
	 * Method to query wether the current layout is a tablet in Landscape mode.
	 * @return {@code true} if the current configuration is a tablet in Landscape mode
	 */
	public boolean isTabletLandscape() {
		return mIsTabletLandscape;
	}

	/**
	 * Method is used to indicate whether the {@link ObjectHeader} should attach an
	 * {@link com.sap.cloud.mobile.fiori.common.FioriOrientationListener} to detect screen change from
	 * PORTRAIT to LANDSCAPE or vice versa.
	 * <p>
	 * On an orientation change the margins and paddings are adjusted and the text fields are measured again.
	 * @param shouldAttach flag used to attach the orientation change event handler.
	 */
	public void setShouldAttachOrientationListener(boolean shouldAttach) {
		mShouldAttachOrientationListener = shouldAttach;
		setOrientationListener();
	}

	private void setOrientationListener() {
		if (mShouldAttachOrientationListener) {
			if (mOrientationListener == null) {
				mOrientationListener = new FioriOrientationListener(getContext()) {
					@Override
					public void changeOrientation(int orientation) {
						// Only a real switch between portrait and landscape flips mIsLandscape;
						// the tablet-landscape flag is then recomputed from it.
						if (mIsLandscape && orientation == Configuration.ORIENTATION_PORTRAIT) {
							mIsLandscape = false;
						} else if (!mIsLandscape && orientation == Configuration.ORIENTATION_LANDSCAPE) {
							mIsLandscape = true;
						}
						mIsTabletLandscape = mIsTablet && mIsLandscape;
						final int currItem = mPager.getCurrentItem();
						// When a page other than the first is showing, the next global layout
						// jumps to page 0 and back to the stored page, and the listener removes
						// itself so this happens once per orientation change.
						if (currItem != 0) {
							ObjectHeader.this.getViewTreeObserver()
									.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

										@Override
										public void onGlobalLayout() {
											mPager.setCurrentItem(0);
											mPager.setCurrentItem(currItem);
											ObjectHeader.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
										}
									});
						}
						// Margins and padding are recomputed, the display height is stored as the
						// screen width, and the texts are rebuilt; -1 as title width tells
						// checkTextWidthOnPhone to keep the current headline width.
						setOrientationMarginsAndPadding();
						mScreenWidth = Resources.getSystem().getDisplayMetrics().heightPixels;
						checkTextWidthOnPhone(-1, mScreenWidth - getPaddingEnd() - getPaddingStart(), shouldLayout(mDescriptionTextView));
					}
				};
			}
			// The listener is enabled only when the device can report orientation, and the pager
			// is set up if it does not exist yet.
			if (mOrientationListener.canDetectOrientation()) {
				mOrientationListener.enable();
				setupViewPager();
			}

		} else {
			// Turning the option off disables the listener and drops it, so a later enable creates
			// a new one.
			if (mOrientationListener != null) {
				mOrientationListener.disable();
			}
			mOrientationListener = null;
		}
	}

	/**
	 * Sets the flag indicating whether to preserve vertical keyline for the detail image. The space
	 * is reserved regardless control layout or placing texts or not
	 *
	 * @param preserve True to preserve the detail image spacing, false otherwise.
	 */
	@Override
	public void setPreserveDetailImageSpacing(boolean preserve) {
		super.setPreserveDetailImageSpacing(preserve);
	}

	/**
	 * The method hides the {@code mDetailImageView}
	 */
	@Override
	public void hideDetailImageView() {
		// The keyline reservation follows the image: hiding it stops getFullTextWidth from
		// subtracting mTextKeyline, and showing it restores the subtraction.
		setPreserveDetailImageSpacing(false);
		super.hideDetailImageView();
	}

	/**
	 * The method shows the {@code mDetailImageView}
	 */
	@Override
	public void showDetailImageView() {
		setPreserveDetailImageSpacing(true);
		super.showDetailImageView();
	}

	/**
	 * Set the body text appearance (style id)
	 *
	 * @param textAppearance a style with {@code textAppearance} properties
	 */
	public void setBodyTextAppearance(int textAppearance) {
		mBodyTextAppearance = textAppearance;
		// A new paint replaces the old one, so a font, size or color set earlier through the other
		// body setters is lost.
		mBodyPaint = createTextPaint(mBodyTextAppearance);
		if (mBody != null) {
			configureBodyLayout();
			mBodyTextView.invalidate();
		}
	}

	/**
	 * Sets the font for the body from the given font resource ID.
	 *
	 * @param fontResId The resource-ID of the font to set
	 */
	public void setBodyFont(int fontResId) {
		// ResourcesCompat resolves the font resource, which also works for downloadable and XML
		// fonts.
		Typeface typeface = ResourcesCompat.getFont(getContext(), fontResId);
		setBodyFont(typeface);
	}

	/**
	 * Sets the font for the body from a given typeface.
	 *
	 * @param tf The typeface containing the desired font to set.
	 */
	public void setBodyFont(Typeface tf) {
		mBodyPaint.setTypeface(tf);
		if (mBody != null) {
			configureBodyLayout();
			mBodyTextView.invalidate();
		}
	}


	/**
	 * Set the size in pixels for the body text
	 *
	 * @param size text size in pixels
	 */
	public void setBodySize(float size) {
		mBodyPaint.setTextSize(size);
		if (mBody != null) {
			configureBodyLayout();
			mBodyTextView.invalidate();
		}
	}

	/**
	 * Set the color for the body text
	 *
	 * @param color color of the text
	 */
	public void setBodyColor(@ColorInt int color) {
		mBodyPaint.setColor(color);
		if (mBody != null) {
			configureBodyLayout();
			mBodyTextView.invalidate();
		}
	}

	/**
	 * Get the body of the header
	 *
	 * @return header body
	 */
	public CharSequence getBody() {
		return mBody;
	}

	/**
	 * Set the body of the header
	 *
	 * @param resId string ID of the header body
	 */
	public void setBody(@StringRes int resId) {
		setBody(getContext().getText(resId));
	}

	/**
	 * Set the body of the header
	 *
	 * @param body new body label
	 */
	public void setBody(CharSequence body) {
		// Equal text, including two nulls, returns without rebuilding or invalidating the body
		// view.
		if (TextUtils.equals(mBody, body)) {
			return;
		}
		mBody = body;
		configureBodyLayout();
		mBodyTextView.invalidate();
	}

	/**
	 * Configure the body layout
	 */
	protected void configureBodyLayout() {
		StaticLayoutTextView textView;
		// The footnote width is computed lazily here as well, because the body is built before the
		// footnote in some call orders.
		if (getFootnoteWidth() == 0) {
			mFootnoteWidth = getFullTextWidth();
		}
		final boolean newView = mBodyTextView == null;

		// On first creation the body uses the full adjusted width; afterwards it is narrowed to
		// the measured text width, for example 16 px for a text whose glyphs sum to 15.5 px within
		// a 300 px limit.
		if (newView) {
			mBodyLayout = obtainStaticLayout(mBody, mBodyPaint, getBodyWidthAdjusted(), 1, mFootnoteHeight);
		} else {
			// For null text the measurement is -1, which obtainStaticLayout replaces with the
			// minimum page width.
			int measuredMax = getCharacterMeasurement(mBody, mBodyPaint);
			mBodyLayout = obtainStaticLayout(mBody, mBodyPaint, Math.min(measuredMax, getBodyWidthAdjusted()), 1, mFootnoteHeight);
		}

		textView = setTextView(mBodyTextView, mBodyLayout);
		mBodyTextView = textView;
		// Only a newly created body view is moved into page 1; later calls update the existing
		// view in place.
		if (newView) {
			assignViewToPage(mBodyTextView);
		}
	}

	/**
	 * Configure the description text
	 */
	@Override
	protected void configureDescriptionLayout() {
		// Kept synchronous, as for every text in this header.
		setAsyncRendering(false);

		if (getDescriptionWidth() == 0) {
			mDescriptionWidth = getFullTextWidth();
		}

		final boolean newView = mDescriptionTextView == null;
		// An existing description view is top-aligned before its layout is rebuilt.
		if (mDescriptionTextView != null && mDescriptionLayout != null) {
			mDescriptionTextView.setGravity(Gravity.TOP);
		}

		// Glyph widths are summed and rounded up, then capped by the adjusted width, so a short
		// description gets a narrow layout; for example, glyphs summing to 120.2 px within a 700
		// px limit give 121 px.
		if (mDescription != null) {
			int length = mDescription.length();
			float[] measuredWidths = new float[length];
			mDescriptionPaint.getTextWidths(mDescription.toString(), measuredWidths);
			float measuredWidth = 0F;
			for (float w: measuredWidths) {
				measuredWidth += w;
			}
			int maxWidth = Math.min(getDescriptionWidthAdjusted(), (int) Math.ceil(measuredWidth));
			mDescriptionLayout = obtainStaticLayout(mDescription, mDescriptionPaint, maxWidth, getMaxLines(), mDescriptionHeight);
		} else {
			// A null description keeps the stored description width.
			mDescriptionLayout = obtainStaticLayout(mDescription, mDescriptionPaint, getDescriptionWidth(),
					getMaxLines(), mDescriptionHeight);
		}

		mDescriptionTextView = setTextView(mDescriptionTextView, mDescriptionLayout);
		mDescriptionTextView.invalidate();

		if (newView) {
			assignViewToPage(mDescriptionTextView);
		}
	}

	/**
	 * Configure the footnote text
	 */
	@Override
	protected void configureFootnoteLayout() {
		// Unlike the body, the footnote allows up to getMaxLines lines, 100 in this class.
		if (getFootnoteWidth() == 0) {
			mFootnoteWidth = getFullTextWidth();
		}
		final boolean newView = mFootnoteTextView == null;
		if (newView) {
			mFootnoteLayout = obtainStaticLayout(getFootnote(), getFootnotePaint(),
					getFootnoteWidthAdjusted(), getMaxLines(), mFootnoteHeight);
		} else {
			// Existing views are narrowed to the measured text width, capped by the adjusted
			// footnote width.
			int measuredMax = getCharacterMeasurement(getFootnote(), getFootnotePaint());
			int maxWidth = Math.min(getFootnoteWidthAdjusted(), measuredMax);
			mFootnoteLayout = obtainStaticLayout(getFootnote(), getFootnotePaint(), maxWidth,
					getMaxLines(), mFootnoteHeight);
		}
		mFootnoteTextView = setTextView(mFootnoteTextView, mFootnoteLayout);
		mFootnoteTextView.setGravity(Gravity.CENTER_VERTICAL);

		if (newView) {
			assignViewToPage(mFootnoteTextView);
		}
	}

	/**
	 * Configure the headline text
	 */
	@Override
	protected void configureHeadlineLayout() {
		// The title width is computed lazily from the full text width with the start and end
		// padding subtracted once more.
		if (getTitleWidth() == 0) {
			mTitleWidth = getFullTextWidth() - getPaddingStart() - getPaddingEnd();
		}
		final boolean newView = mHeadlineTextView == null;

		CharSequence title = mHeadline;
		if (TextUtils.isEmpty(title)) {
			// Make sure there is room for an avatar
			title = "__";
		}

		// The headline layout is never wider than its text, so the status column can start right
		// after a short headline.
		int measuredMax = getCharacterMeasurement(title, mHeadlinePaint);
		int maxWidth = Math.min(measuredMax, getTitleWidth());
		// An explicit headline line count wins; otherwise the superclass maximum applies.
		mHeadlineLayout = obtainStaticLayout(title, mHeadlinePaint, maxWidth,
				mHeadlineLines > 0 ? mHeadlineLines : getHeadlineMaxLines(), mHeadlineHeight);

		mHeadlineTextView = setTextView(mHeadlineTextView, mHeadlineLayout);
		// Only bottom padding is kept, taken from mHeadlinePaddingBottom.
		mHeadlineTextView.setPadding(0, 0, 0, mHeadlinePaddingBottom);
		mHeadlineTextView.setGravity(Gravity.CENTER_VERTICAL);

		if (newView) {
			assignViewToPage(mHeadlineTextView);
		}
	}

	/**
	 * Configure the subheadline text
	 */
	@Override
	protected void configureSubheadlineLayout() {
		final boolean newView = mSubheadlineTextView == null;

		// The subheadline normally shares the footnote column width; when it sits beside the
		// status column under the headline it gets the title width less two medium margins.
		int maxWidth = getFootnoteWidth();

		if (mShouldSubheadlineFitWithHeadline) {
			maxWidth = getTitleWidth() - mMediumMargin * 2;
		}

		// The result is capped by the measured text width; for null text the -1 result becomes the
		// minimum page width in obtainStaticLayout.
		int measuredMax = getCharacterMeasurement(mSubheadline, mSubheadlinePaint);
		maxWidth = Math.min(measuredMax, maxWidth);

		mSubheadlineLayout = obtainStaticLayout(mSubheadline, mSubheadlinePaint, maxWidth, getMaxLines(), mSubHeadlineHeight);
		mSubheadlineTextView = setTextView(mSubheadlineTextView, mSubheadlineLayout);
		mSubheadlineTextView.setPadding(0, 0, 0, 0);
		mSubheadlineTextView.setGravity(Gravity.CENTER_VERTICAL);

		if (newView) {
			assignViewToPage(mSubheadlineTextView);
		}
	}

	/**
	 * Set the number of description lines
	 *
	 * @param descriptionLines number of lines; a value of 1 is not allowed and is replaced by 0
	 */
	@Override
	public void setLines(int descriptionLines) {
		int oldLines = getLines();
		// A value of 1 is logged and stored as 0; for example setLines(1) while already at 0
		// leaves the count unchanged and skips the rebuild below.
		if (descriptionLines == 1) {
			logger.warn("Minimum line number is 2");
			super.setLines(0);
		} else {
			super.setLines(descriptionLines);
		}
		int newLines = getLines();
		// The description is rebuilt and a layout requested only when the effective line count
		// changes.
		if (oldLines != newLines) {
			configureDescriptionLayout();
			requestLayout();
		}
	}

	/**
	 * Get the description bottom line
	 *
	 * @return the line count of the superclass, increased by one when a body is set, limited by {@link #getMaxLines()}
	 */
	@Override
	protected int retrieveLines() {
		int lines = super.retrieveLines();
		// A non-empty body adds one line; for example, 2 superclass lines with a body give 3, and
		// the result never exceeds 100.
		lines = !TextUtils.isEmpty(mBody) ? lines + 1 : lines;
		return Math.min(lines, getMaxLines());
	}

	/**
	 * Text width below the headline: for example, display 1080 minus padding 32 and 32 gives 1016,
	 * minus a 72 px keyline when the image spacing is preserved gives 944, and stacked statuses
	 * with a 200 px status width and 16 px medium margin take 184 more, leaving 760.
	 */
	private int getFullTextWidth() {
		if (mScreenWidth == 0) {
			mScreenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
		}
		int fullWidth = mScreenWidth - getPaddingEnd() - getPaddingStart();
		if (getPreserveDetailImageSpacing()) {
			fullWidth -= mTextKeyline;
		}

		return (mIsStatusStackLayout || mKpiInStatusArea)
				? fullWidth - (mStatusWidth - mMediumMargin)
				: fullWidth;
	}

	/**
	 * Width for the tag and label rows; when mNextViewNeedsToFill is set and the status column is
	 * stacked-only or holds a KPI, the status width is subtracted and the flag is cleared, so only
	 * the first caller in a pass gets the narrower width.
	 */
	private int getFullTextWidthBelowTitleArea() {

		if (mScreenWidth == 0) {
			mScreenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
		}

		int fullWidth = mScreenWidth - getPaddingEnd() - getPaddingStart();

		// The && binds tighter than ||, so the KPI case narrows the width regardless of the status
		// flags.
		if (mNextViewNeedsToFill && (mIsStatusStackLayout && !mIsStatusInlineLayout || mKpiInStatusArea)) {
			fullWidth -= mStatusWidth;
			mNextViewNeedsToFill = false;
		}

		return fullWidth;

	}

	/**
	 * The body is narrowed by the status width only when nothing else (avatar, subheadline, tags,
	 * labels) sits under the headline, statuses are not inline, there are two stacked statuses or
	 * a KPI, and the headline occupies no more than one line height.
	 */
	private int getBodyWidthAdjusted() {
		if (mScreenWidth == 0) {
			mScreenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
		}
		int maxWidth = mScreenWidth - getPaddingEnd() - getPaddingStart();
		if (!shouldLayout(getAvatarStack()) && !shouldLayout(mSubheadlineTextView) && !shouldLayout(mTagViews) && !shouldLayout(mLabelItemViews)) {
			if (!mIsStatusInlineLayout && (mIsStatusStackLayout && mStatusViews.size() > 1 || mKpiInStatusArea)) {
				if (mHeadlineTextView.getLineHeight() >= mHeadlineTextView.getMeasuredHeight()) {
					maxWidth -= mStatusWidth;
					mNextViewNeedsToFill = false;
				}
			}
		}

		return maxWidth;
	}

	/**
	 * Same rule as the body width, with one more condition: the footnote is narrowed only when no
	 * body is shown, so only the first text block below the headline sits beside the status
	 * column.
	 */
	private int getFootnoteWidthAdjusted() {
		if (mScreenWidth == 0) {
			mScreenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
		}
		int maxWidth = mScreenWidth - getPaddingEnd() - getPaddingStart();

		// If there is no image, subheadline, tags or labels, leave room for the statuses.
		if (!shouldLayout(getAvatarStack()) && !shouldLayout(mSubheadlineTextView) && !shouldLayout(mTagViews) && !shouldLayout(mLabelItemViews)) {

			if (!mIsStatusInlineLayout && (mIsStatusStackLayout && mStatusViews.size() > 1 || mKpiInStatusArea)) {
				if (!shouldLayout(mBodyTextView)) {
					if (mHeadlineTextView.getLineHeight() >= mHeadlineTextView.getMeasuredHeight()) {
						maxWidth -= mStatusWidth;
						mNextViewNeedsToFill = false;
					}
				}
			}
		}

		return maxWidth;
	}

	/**
	 * The description is narrowed only when neither body nor footnote is shown, extending the rule
	 * that the first text block under the headline makes room for the statuses.
	 */
	private int getDescriptionWidthAdjusted() {
		if (mScreenWidth == 0) {
			mScreenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
		}
		int maxWidth = mScreenWidth - getPaddingEnd() - getPaddingStart();

		// If there is no image, subheadline, tags or labels, leave room for the statuses.
		if (!shouldLayout(getAvatarStack()) && !shouldLayout(mSubheadlineTextView) && !shouldLayout(mTagViews) && !shouldLayout(mLabelItemViews)) {
			if (!mIsStatusInlineLayout && (mIsStatusStackLayout && mStatusViews.size() > 1 || mKpiInStatusArea)) {
				if (!shouldLayout(mBodyTextView) && !shouldLayout(mFootnoteTextView)) {
					if (mHeadlineTextView.getLineHeight() >= mHeadlineTextView.getMeasuredHeight()) {
						maxWidth -= mStatusWidth;
						mNextViewNeedsToFill = false;
					}
				}
			}
		}

		return maxWidth;
	}

	@Override
	protected int getFootnoteWidth() {
		return mFootnoteWidth;
	}

	/**
	 * Add a detail view to the {@link ObjectHeader}
	 *
	 * @param view detail view
	 */
	public void setDetailView(View view) {
		// isChild also accepts a page as parent, so a detail view already moved to page 2 is still
		// removed before the new one is added.
		if (mDetailView != null && isChild(mDetailView)) {
			removeView(mDetailView);
		}
		// addViewToGroup tags the view with the detail group, and addView then records it and
		// moves it to page 2; passing null only clears the old view.
		if (view != null && !isChild(view)) {
			addViewToGroup(view, LayoutParams.LAYOUT_GROUP_DETAIL);
		}
		mDetailView = view;
	}

	/**
	 * Get a detail view from the {@link ObjectHeader}
	 *
	 * @return detail view
	 */
	public View getDetailView() {
		return mDetailView;
	}

	/**
	 * Clear all the label items.
	 */
	public void clearLabelItems() {
		// Runs from the last index down because removing a label shifts the indices of those after
		// it in the tracking and color lists.
		for (int i = mLabelItemViews.size() - 1; i >= 0; i--) {
			setLabelItem(null, i, 0, false);
		}
	}

	/**
	 * Set a label item.
	 *
	 * @param text     A string value of the new label item
	 * @param index    Index of the label item
	 * @param icon     Label item icon
	 * @param leadIcon - {@code true} if the icon placed before the text
	 *                 {@code false} if the icon placed after the text
	 */
	public void setLabelItem(int text, int index, Drawable icon, boolean leadIcon) {
		setLabelItem(getResources().getString(text), index, icon, leadIcon);
	}

	/**
	 * Set a label item.
	 *
	 * @param text     A CharSequence value of the new label item
	 * @param index    Index of the label item
	 * @param icon     Label item icon
	 * @param leadIcon - {@code true} if the icon placed before the text
	 *                 {@code false} if the icon placed after the text
	 */
	public void setLabelItem(CharSequence text, int index, Drawable icon, boolean leadIcon) {
		LabelItem labelItem = null;
		TextView interpunctView = null;
		// An existing label at this index is reused together with the bullet stored at the same
		// index.
		if (mLabelItemViews.size() > index) {
			View view = mLabelItemViews.get(index);
			if (view instanceof LabelItem) {
				labelItem = (LabelItem) view;
				interpunctView = (TextView) mInterpunctViews.get(index);
			}
		}

		// A new label is created single-line with a bullet TextView; both go into the label group,
		// and addView registers them and appends zero color placeholders.
		if (!TextUtils.isEmpty(text)) {
			if (labelItem == null) {
				Context context = getContext();
				labelItem = new LabelItem(context);
				labelItem.setLines(1);
				interpunctView = new TextView(context);
				interpunctView.setText(mInterpunctCode);
			}
			if (!isChild(labelItem)) {
				addViewToGroup(labelItem, LayoutParams.LAYOUT_GROUP_LABEL);
				addViewToGroup(interpunctView, LayoutParams.LAYOUT_GROUP_LABEL);
			}
		} else {
			// Empty text removes the label, its bullet and its stored colors, and returns; the
			// label leaves mLabelItemViews through removeView. Empty text with no label at this
			// index does nothing.
			if (labelItem != null) {
				removeView(labelItem);
				removeView(interpunctView);
				if (mLabelItemTextColors.size() > index) {
					mLabelItemTextColors.remove(index);
				}
				if (mLabelItemBackgroundColors.size() > index) {
					mLabelItemBackgroundColors.remove(index);
				}
				return;
			}
		}

		// New labels are appended at the end of the list, so the index should equal the current
		// label count; a larger index makes setLabelItemBackground throw IndexOutOfBoundsException
		// because its color list is shorter than the index.
		if (labelItem != null) {
			labelItem.setText(text);
			// A stored background wins; otherwise the theme's s4 color is used. The background is
			// applied as a span over the text, so it must follow setText.
			int bgColor = getLabelItemBackground(index);
			if (bgColor != 0) {
				setLabelItemBackground(bgColor, index);
			} else {
				bgColor = MaterialColors.getColor(labelItem, R.attr.sap_fiori_color_s4);
				setLabelItemBackground(bgColor, index);
			}
			// A stored text color is applied directly; otherwise the default tag text color is
			// stored for this index and applied.
			int textColor = getLabelItemTextColor(index);
			if (textColor != 0) {
				labelItem.setTextColor(textColor);
			} else {
				setLabelItemTextColor(mDefaultTagTextColor, index);
			}
			setLabelDrawable(labelItem, icon, leadIcon);
		}
	}

	/**
	 * Set a label item.
	 *
	 * @param text         A string value of the new label item
	 * @param index        Index of the label item
	 * @param labelIconRes icon res ID
	 * @param leadIcon     - {@code true} if the icon placed before the text
	 *                     {@code false} if the icon placed after the text
	 */
	public void setLabelItem(int text, int index, int labelIconRes, boolean leadIcon) {
		setLabelItem(getResources().getString(text), index, labelIconRes, leadIcon);
	}

	/**
	 * Set a label item.
	 *
	 * @param text         A CharSequence value of the new label item
	 * @param index        Index of the label item
	 * @param labelIconRes icon res ID
	 * @param leadIcon     - {@code true} if the icon placed before the text
	 *                     {@code false} if the icon placed after the text
	 */
	public void setLabelItem(CharSequence text, int index, int labelIconRes, boolean leadIcon) {
		// A resource id of 0 means no icon, so no drawable lookup is made.
		if (labelIconRes == 0) {
			setLabelItem(text, index, null, leadIcon);
		} else {
			setLabelItem(text, index, ContextCompat.getDrawable(getContext(), labelIconRes), leadIcon);
		}
	}

	/**
	 * Set the label text appearance (style id)
	 *
	 * @param textAppearance a style with {@code textAppearance} properties
	 */
	public void setLabelTextAppearance(int textAppearance) {
		mLabelsTextAppearance = textAppearance;
		// Only labels present now are restyled; bullet views are invalidated but keep their own
		// styling.
		for (int i = 0; i < mLabelItemViews.size(); i++) {
			if (mLabelItemViews.get(i) instanceof TextView) {
				TextView tv = (TextView) mLabelItemViews.get(i);
				tv.setTextAppearance(mLabelsTextAppearance);
				tv.invalidate();
				if (mInterpunctViews.size() > i && mInterpunctViews.get(i) != null) {
					mInterpunctViews.get(i).invalidate();
				}
			}
		}
	}

	/**
	 * Set the icon drawable on the label item
	 *
	 * @param labelItem The TextView object of label item.
	 * @param resId     The label icon resource id.
	 * @param isStart   The icon will be placed before the text if true, or after the text if false.
	 */
	public void setLabelDrawable(TextView labelItem, int resId, boolean isStart) {
		// An id of 0 leaves the label's current drawables untouched.
		if (resId == 0) {
			return;
		}
		setLabelDrawable(labelItem, ContextCompat.getDrawable(getContext(), resId), isStart);
	}

	/**
	 * Set the icon drawable on the label item
	 *
	 * @param labelItem The TextView object of label item.
	 * @param icon      The label icon drawable.
	 * @param isStart   The icon will be placed before the text if true, or after the text if false.
	 */
	public void setLabelDrawable(TextView labelItem, Drawable icon, boolean isStart) {
		if (icon == null) {
			return;
		}

		// The icon is sized to a square the height of one text line, and the relative setter
		// places it at start or end following the layout direction while clearing the other
		// compound drawables.
		int height = Math.round(labelItem.getLineHeight());
		icon.setBounds(0, 0, height, height);

		if (isStart) {
			labelItem.setCompoundDrawablesRelative(icon, null, null, null);
		} else {
			labelItem.setCompoundDrawablesRelative(null, null, icon, null);
		}
	}

	/**
	 * Set label background color by the index of the label item.
	 *
	 * @param bgColor label background color
	 * @param index   Index of the label item, index starts from 0
	 */
	public void setLabelItemBackground(@ColorInt int bgColor, int index) {
		// Indices must be 0 or more; an index equal to the list size appends, a smaller one
		// overwrites, and a larger one throws, so with two stored colors index 2 appends and index
		// 3 fails.
		if (index < 0) {
			throw new IndexOutOfBoundsException(
					"Wrong index " + index + ". Only an integer 0 or greater is allowed for LabelItem index.");
		}
		if (mLabelItemBackgroundColors.size() < index) {
			throw new IndexOutOfBoundsException("Index out of bound");
		} else if (mLabelItemBackgroundColors.size() == index) {
			mLabelItemBackgroundColors.add(bgColor);
		} else {
			mLabelItemBackgroundColors.set(index, bgColor);
		}
		if (mLabelItemViews.size() > index) {
			View tag = mLabelItemViews.get(index);
			if (tag instanceof TextView) {
				// The color is applied as a BackgroundColorSpan over the whole text rather than as
				// the view background, so it follows the text length.
				SpannableString spanString = new SpannableString(((TextView) tag).getText());
				spanString.setSpan(new BackgroundColorSpan(bgColor), 0,
						spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				((TextView) tag).setText(spanString);
			}
		}
	}

	/**
	 * Set label text color by the index of the label item.
	 *
	 * @param textColor label text color
	 * @param index     Index of the label item, index starts from 0
	 */
	public void setLabelItemTextColor(@ColorInt int textColor, int index) {
		// Same list rules as the background: append at the size, overwrite below it, throw above
		// it.
		if (index < 0) {
			throw new IndexOutOfBoundsException(
					"Wrong index " + index + ". Only an integer 0 or greater is allowed for LabelItem index.");
		}
		if (mLabelItemTextColors.size() < index) {
			throw new IndexOutOfBoundsException("Index out of bound");
		} else if (mLabelItemTextColors.size() == index) {
			mLabelItemTextColors.add(textColor);
		} else {
			mLabelItemTextColors.set(index, textColor);
		}
		if (mLabelItemViews.size() > index) {
			View tag = mLabelItemViews.get(index);
			if (tag instanceof LabelItem) {
				((LabelItem) tag).setTextColor(textColor);
			}
		}
	}

	/**
	 * Get label item background color value by the index of the view
	 *
	 * @param index Index of the view
	 */
	public @ColorInt
	int getLabelItemBackground(int index) {
		if (index < 0) {
			throw new IndexOutOfBoundsException(
					"Wrong index " + index + ". Only an integer 0 or greater is allowed for LabelItem index.");
		}
		// An index with no stored color yields 0, the value setLabelItem treats as unset.
		if (mLabelItemBackgroundColors.size() <= index) {
			return 0;
		} else {
			return mLabelItemBackgroundColors.get(index);
		}
	}

	/**
	 * Get label item text color by the index of the view
	 *
	 * @param index Index of the view.
	 */
	public @ColorInt
	int getLabelItemTextColor(int index) {
		if (index < 0) {
			throw new IndexOutOfBoundsException(
					"Wrong index " + index + ". Only an integer 0 or greater is allowed for LabelItem index.");
		}
		if (mLabelItemTextColors.size() <= index) {
			return 0;
		} else {
			return mLabelItemTextColors.get(index);
		}
	}

	@Override
	protected void checkTagIndexInOrder(int index) {
		// Accepts 0 through 99 and any index up to the current tag count, where an index equal to
		// the count means a new tag is appended.
		if (index < 0 || index > MAX_ITEMS_PER_CATEGORY) {
			throw new IndexOutOfBoundsException(
					"Wrong index " + index + ". Maximum number of tags is " + MAX_ITEMS_PER_CATEGORY);
		}
		if (mTagViews.size() < index) {
			throw new IndexOutOfBoundsException("Index out of bound");
		}

	}

	/**
	 * Set tag tint color by the index of the tag.
	 *
	 * @param tint  tag color tint color
	 * @param index Index of the tag. Index starts from 0
	 */
	@Override
	public void setTagTint(@ColorInt int tint, int index) {
		// Same index range check as checkTagIndexInOrder; the tint list then appends at its size,
		// overwrites below it and throws above it.
		if (index < 0 || index > MAX_ITEMS_PER_CATEGORY) {
			throw new IndexOutOfBoundsException(
					"Wrong index " + index + " Maximum number of tags is " + MAX_ITEMS_PER_CATEGORY);
		}
		if (mTagTints.size() < index) {
			throw new IndexOutOfBoundsException("Index out of bound");
		} else if (mTagTints.size() == index) {
			mTagTints.add(tint);
		} else {
			mTagTints.set(index, tint);
		}
		// The tint reaches an existing view only when it is a Tag; otherwise it is just stored.
		if (mTagViews.size() > index) {
			View tag = mTagViews.get(index);
			if (tag instanceof Tag) {
				((Tag) tag).setTint(tint);
			}
		}
	}

	/**
	 * Set tag text color by the index of the tag.
	 *
	 * @param textColor tag text color
	 * @param index     Index of the tag. Index starts from 0
	 */
	@Override
	public void setTagTextColor(@ColorInt int textColor, int index) {
		// Same bounds and list rules as setTagTint, applied to the tag text colors.
		if (index < 0 || index > MAX_ITEMS_PER_CATEGORY) {
			throw new IndexOutOfBoundsException(
					"Wrong index " + index + " Maximum number of tags is " + MAX_ITEMS_PER_CATEGORY);
		}
		if (mTagColors.size() < index) {
			throw new IndexOutOfBoundsException("Index out of bound");
		} else if (mTagColors.size() == index) {
			mTagColors.add(textColor);
		} else {
			mTagColors.set(index, textColor);
		}
		if (mTagViews.size() > index) {
			View tag = mTagViews.get(index);
			if (tag instanceof Tag) {
				((Tag) tag).setTextColor(textColor);
			}
		}
	}

	/**
	 * Get tag tint color by the index of the tag tint
	 *
	 * @param index Index of the tag tint
	 * @return Tag tint color value
	 */
	@Override
	public @ColorInt
	int getTagTint(int index) {
		if (index < 0 || index > MAX_ITEMS_PER_CATEGORY) {
			throw new IndexOutOfBoundsException(
					"Wrong index " + index + ". Maximum number of tags is " + MAX_ITEMS_PER_CATEGORY);
		}
		// Unset indices within range return 0.
		if (mTagTints.size() <= index) {
			return 0;
		} else {
			return mTagTints.get(index);
		}
	}

	/**
	 * Get tag text color by the index of the tag tint
	 *
	 * @param index Index of the tag tint
	 * @return Tag text color value
	 */
	@Override
	public @ColorInt
	int getTagTextColor(int index) {
		if (index < 0 || index > MAX_ITEMS_PER_CATEGORY) {
			throw new IndexOutOfBoundsException(
					"Wrong index " + index + ". Maximum number of tags is " + MAX_ITEMS_PER_CATEGORY);
		}
		if (mTagColors.size() <= index) {
			return 0;
		} else {
			return mTagColors.get(index);
		}
	}

	/**
	 * Set if rendering should be asynchronous. ObjectHeader does not support {@code asyncRendering},
	 * rendering always stays synchronous.
	 *
	 * @param rendering if rendering should be asynchronous.
	 */
	@Override
	public void setAsyncRendering(boolean rendering) {
		// Any request for asynchronous rendering is logged and the superclass always receives
		// false.
		if (rendering) {
			logger.error("Asynchronous rendering is not supported by ObjectHeader.");
		}
		super.setAsyncRendering(false);
	}

	/**
	 * Set the secondary Action icon for the object header, This feature is not supported in {@link ObjectHeader}
	 *
	 * @param drawable secondary Action icon
	 */
	@Override
	public void setSecondaryActionIcon(Drawable drawable) {
		// The icon is never applied; a non-null drawable only produces an error log.
		if (drawable != null) {
			logger.error("Secondary action is not supported by ObjectHeader.");
		}
	}

	/**
	 * Set the width of the description text as percent of the available view width.
	 *
	 * @param percent of view width
	 */
	@Override
	public void setDescriptionWidthPercent(float percent) {
		super.setDescriptionWidthPercent(percent);
	}

	/**
	 * Set the description text
	 *
	 * @param description description text
	 */
	@Override
	public void setDescription(CharSequence description) {
		// Delegates to the superclass's doSetDescription; the description view is later moved into
		// page 1 by reassignDescriptionViewToPage.
		doSetDescription(description);
	}

	@Override
	protected void addViewToGroup(View view, int group) {
		// Params are converted to this class's LayoutParams so the group can be set before
		// addView, which decides from the group how to register the child.
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = generateDefaultLayoutParams();
		} else if (!checkLayoutParams(params)) {
			params = generateLayoutParams(params);
		}
		((LayoutParams) params).setLayoutGroup(group);

		addView(view, params);

	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// Central registration point for children: the group decides which tracking list or field
		// records the view before it is attached and moved into a page.
		if (params instanceof LayoutParams) {
			LayoutParams layoutParams = (LayoutParams) params;
			if (layoutParams.getLayoutGroup() == LayoutParams.LAYOUT_GROUP_DETAIL) {
				mDetailView = child;
			} else if (layoutParams.getLayoutGroup() == LayoutParams.LAYOUT_GROUP_LABEL) {
				TextView labelItem = (TextView) child;
				// Bullet views get a 14 sp neutral-colored bullet and are recorded once in
				// mInterpunctViews.
				if (labelItem.getText().toString().contentEquals(mInterpunctCode)) {
					labelItem.setText(mInterpunctCode);
					labelItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					labelItem.setGravity(Gravity.CENTER_VERTICAL);
					labelItem.setTextColor(MaterialColors.getColor(getContext(), R.attr.sap_fiori_color_t2, ContextCompat.getColor(getContext(), R.color.sap_ui_neutral_text)));
					if (!mInterpunctViews.contains(labelItem)) {
						mInterpunctViews.add(labelItem);
					}
				} else {
					// Label views get the pixel label size and neutral text color; a first-time
					// label appends 0 to both color lists so the lists stay aligned with
					// mLabelItemViews.
					labelItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, mLabelItemTextSize);
					labelItem.setGravity(Gravity.CENTER_VERTICAL);
					labelItem.setTextColor(MaterialColors.getColor(getContext(), R.attr.sap_fiori_color_t2, ContextCompat.getColor(getContext(), R.color.sap_ui_neutral_text)));
					if (!mLabelItemViews.contains(child)) {
						mLabelItemViews.add(child);
						mLabelItemTextColors.add(0);
						mLabelItemBackgroundColors.add(0);
					}
				}
			} else {
				GroupLayoutParams abstractLayoutParams = (GroupLayoutParams) params;
				// Status labels take the status text size, line height and letter spacing and are
				// recorded once.
				if (abstractLayoutParams.getLayoutGroup() == LayoutParams.LAYOUT_GROUP_STATUS_LABEL) {
					if (child instanceof TextView) {
						TextView statusLabel = (TextView) child;
						statusLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mStatusTextSize);
						statusLabel.setLineSpacing(Utility.getSpacingAdd(statusLabel.getPaint(), mStatusLineHeight), 1);
						statusLabel.setLetterSpacing(Utility.getFloat(getResources(), R.string.body2_letter_spacing));
						if (!mStatusLabelViews.contains(child)) {
							mStatusLabelViews.add(child);
						}
					}
				} else if (abstractLayoutParams.getLayoutGroup() == LayoutParams.LAYOUT_GROUP_STATUS_KPI) {
					// A KPI view fills slot 0, replacing any previous entry.
					if (!mKpiViews.contains(child)) {
						if (mKpiViews.size() == 0) {
							mKpiViews.add((KpiItemView) child);
						} else {
							mKpiViews.set(0, (KpiItemView) child);
						}
					}
				}
			}
		}
		super.addView(child, index, params);

		// After attaching, the view is moved into its page; views in no tracking list, such as the
		// pager, stay direct children.
		assignViewToPage(child);
	}

	@Override
	protected boolean isChild(View view) {
		// Page children count as children here, so setters such as setDetailView find views that
		// were moved into a page.
		return view != null && view.getParent() != null &&
				(view.getParent() == this || view.getParent() == mPage1
						|| view.getParent() == mPage2 || view.getParent() == mPage3);
	}

	public void setIsAdjustingPages(boolean isAdjusting) {
		this.mIsAdjustingPages = isAdjusting;
	}

	@Override
	public void removeView(View view) {
		if (view == null) {
			return;
		}
		// Label and KPI views leave their tracking lists here, bullets being told apart from
		// labels by their text; tag and status lists are not changed.
		LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
		if (layoutParams != null && layoutParams.getLayoutGroup() == LayoutParams.LAYOUT_GROUP_LABEL) {
			if (((TextView) view).getText().toString().contentEquals(mInterpunctCode)) {
				mInterpunctViews.remove(view);
			} else {
				mLabelItemViews.remove(view);
			}
		}
		if (layoutParams != null && layoutParams.getLayoutGroup() == LayoutParams.LAYOUT_GROUP_STATUS_KPI) {
			mKpiViews.remove(view);
		}
		// Detaches the view if it is a direct child; a view held by a page is then removed from
		// that page.
		super.removeView(view);
		ViewParent viewParent = view.getParent();
		if (viewParent != null) {
			if (viewParent == mPage1) {
				mPage1.removeView(view);
			} else if (viewParent == mPage2) {
				mPage2.removeView(view);
			} else if (viewParent == mPage3) {
				mPage3.removeView(view);
			}
			// Outside an assignment in progress, removing a page view reshuffles all pages so page
			// counts and dots are refreshed.
			if (!mIsAdjustingPages) {
				reassignViewsToPages();
			}
		}
	}

	@Override
	protected void addStatusLabelView(View statusLabel) {
		addViewToGroup(statusLabel, LayoutParams.LAYOUT_GROUP_STATUS_LABEL);
	}

	/**
	 * Set the status layout to stacked or inline
	 * in ObjectHeader it has to be thought of as "column" because it should be stacked vertically and can have two max.
	 *
	 * @param isStacked true to stack the statuses vertically otherwise they turn inline
	 */
	public void setStatusStackedLayout(boolean isStacked) {
		if (mKpiInStatusArea) {
			// With a KPI present the argument is ignored and the layout is forced to inline-only.
			this.mIsStatusStackLayout = false;
			this.mIsStatusInlineLayout = true;
		} else {
			this.mIsStatusStackLayout = isStacked;
		}
	}

	/**
	 * Return {@code true} if the layout mode of statuses is column otherwise {@code false}
	 *
	 * @return {@code true} if the layout mode of statuses is column otherwise {@code false}
	 */
	public boolean isStatusStackedLayout() {
		return mIsStatusStackLayout;
	}

	/**
	 * Set the status layout to stacked or inline
	 * in ObjectHeader it has to be thought of as "row" because it should be side by side and can have two max.
	 *
	 * @param isInlined true to set inline layout otherwise the statuses will be in column layout if no other layout is set
	 */
	public void setStatusInlineLayout(boolean isInlined) {
		this.mIsStatusInlineLayout = isInlined;
	}

	/**
	 * Return {@code true} if the layout mode of statuses is inlined otherwise {@code false}
	 *
	 * @return {@code true} if the layout mode of statuses is inlined otherwise {@code false}
	 */
	public boolean isStatusInlineLayout() {
		return mIsStatusInlineLayout;
	}

	/**
	 * Clear all the status views from {@link ObjectHeader}
	 */
	@Override
	public void clearStatuses() {
		// The superclass clears the status views with a limit of 2; the labels are then removed
		// one by one and reset to the default status color.
		clearGroupItems(mRemovedStatusViews, mStatusViews, mStatusColors, 2);
		List<View> removeLabels = mStatusLabelViews;

		// removeView leaves mStatusLabelViews untouched, so the loop walks the whole list, which
		// is cleared afterwards.
		for (View label : removeLabels) {
			removeView(label);
			if (label != null) {
				((TextView) label).setTextColor(getDefaultStatusColor());
			}
		}
		mStatusLabelViews.clear();
	}

	private void assignViewToPageInternal(View view) {
		// Views are moved only once the pages exist and the view has layout params, which the page
		// addView calls reuse.
		if (!validPageView(view)) {
			return;
		}

		LayoutParams params = (LayoutParams) view.getLayoutParams();

		// The text views and the avatar go to page 1 with their current params.
		if (view == mBodyTextView
				|| view == mHeadlineTextView
				|| view == mSubheadlineTextView
				|| view == mFootnoteTextView
				|| view == mAvatarStack) {

			removeView(view);
			mPage1.addView(view, params);

		} else if (mTagViews.contains(view)) {

			removeView(view);
			mPage1.addView(view, params);
			mTagViews.add(view);

		} else if (mLabelItemViews.contains(view)) {

			removeView(view);
			mPage1.addView(view, params);
			mLabelItemViews.add(view);

		} else if (mInterpunctViews.contains(view)) {

			removeView(view);
			mPage1.addView(view, params);
			mInterpunctViews.add(view);

		} else if (mStatusViews.contains(view)) {

			removeView(view);
			mPage1.addView(view, params);
			mStatusViews.add(view);

		} else if (view == mDetailView) {

			removeView(view);
			mPage2.addView(view, params);

		} else if (mStatusLabelViews.contains(view)) {

			// The index is taken after removal so the status label keeps its position in the list.
			removeView(view);
			int index = mStatusLabelViews.indexOf(view);
			mPage1.addView(view, params);
			mStatusLabelViews.set(index, view);

		} else if (mKpiViews.contains(view)) {
			// The KPI view goes to page 1 and stays in slot 0 of mKpiViews.
			removeView(view);
			mPage1.addView(view, params);

			if (mKpiViews.size() == 0) {
				mKpiViews.add((KpiItemView) view);
			} else {
				mKpiViews.set(0, (KpiItemView) view);
			}
		}
	}

	private void assignViewToPage(View view) {
		if (!validPageView(view)) {
			return;
		}
		// The flag stops removeView from triggering a full reassignment while this view and the
		// description are moved.
		setIsAdjustingPages(true);
		assignViewToPageInternal(view);
		reassignDescriptionViewToPage();
		setIsAdjustingPages(false);

		// The adapter is refreshed so the page count, current page and dot visibility follow the
		// page contents.
		if (mHeaderPagerAdapter != null) {
			mHeaderPagerAdapter.notifyDataSetChangedInternal();
		}
	}

	private boolean validPageView(View view) {

		if (view == null) {
			return false;
		}

		if (mPage1 == null) {
			return false;
		}

		LayoutParams params = (LayoutParams) view.getLayoutParams();
		return params != null;
	}

	private void reassignDescriptionViewToPage() {

		View view = mDescriptionTextView;

		// The description is detached and re-added each time, to page 1 whenever that page exists.
		if (shouldLayout(view)) {

			LayoutParams params = (LayoutParams) view.getLayoutParams();

			removeView(view);
			if (shouldAllocateDescriptionViewInFirstPage()) {
				mPage1.addView(view, params);
			} else if (isChild(mDetailView) && mPage3 != null) {
				mPage3.addView(view, params);
			} else if (mPage2 != null) {
				mPage2.addView(view, params);
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Views created or added before attachment, while still direct children, are moved into
		// pages here; the listener is re-enabled when it can detect orientation.
		reassignViewsToPages();
		if (mOrientationListener != null && mOrientationListener.canDetectOrientation()) {
			mOrientationListener.enable();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Disabling on detach stops orientation callbacks for a view no longer on screen.
		if (mOrientationListener != null) {
			mOrientationListener.disable();
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected StaticLayout obtainStaticLayout(CharSequence text, TextPaint paint, int maxWidth, int maxLines, float lineHeight) {
		// A non-positive width, such as -1 from measuring null text, is replaced with the minimum
		// page width dimension.
		if (maxWidth <= 0) {
			maxWidth = (int) getResources().getDimension(R.dimen.object_header_page_min_width);
		}
		return super.obtainStaticLayout(text, paint, maxWidth, maxLines, lineHeight);
	}

	private void reassignViewsToPages() {
		// Rebuilds the page contents: single views are moved only while they are direct children,
		// and lists are iterated over copies because assignViewToPageInternal edits the lists.
		setIsAdjustingPages(true);

		if (shouldLayout(mAvatarStack) && mAvatarStack.getParent() == this) {
			assignViewToPageInternal(mAvatarStack);
		}
		if (shouldLayout(mHeadlineTextView) && mHeadlineTextView.getParent() == this) {
			assignViewToPageInternal(mHeadlineTextView);
		}
		if (shouldLayout(mSubheadlineTextView) && mSubheadlineTextView.getParent() == this) {
			assignViewToPageInternal(mSubheadlineTextView);
		}
		if (shouldLayout(mBodyTextView) && mBodyTextView.getParent() == this) {
			assignViewToPageInternal(mBodyTextView);
		}
		if (shouldLayout(mFootnoteTextView) && mFootnoteTextView.getParent() == this) {
			assignViewToPageInternal(mFootnoteTextView);
		}
		// Status labels are moved only when at least one status view is laid out.
		if (shouldLayout(mStatusViews)) {
			for (View view : new ArrayList<>(mStatusViews)) {
				assignViewToPageInternal(view);
			}
			for (View view : new ArrayList<>(mStatusLabelViews)) {
				assignViewToPageInternal(view);
			}
		}
		if (shouldLayout(mTagViews)) {
			for (View view : new ArrayList<>(mTagViews)) {
				assignViewToPageInternal(view);
			}
		}
		if (shouldLayout(mLabelItemViews)) {
			for (View view : new ArrayList<>(mLabelItemViews)) {
				assignViewToPageInternal(view);
			}
			for (View view : new ArrayList<>(mInterpunctViews)) {
				assignViewToPageInternal(view);
			}
		}
		if (mKpiViews.size() > 0 && shouldLayout(mKpiViews.get(0)) && mKpiViews.get(0).getParent() == this) {
			assignViewToPageInternal(mKpiViews.get(0));
		}
		if (shouldLayout(mDetailView) && mDetailView.getParent() == this) {
			assignViewToPageInternal(mDetailView);
		}

		// The description is placed last, after all other views have reached their pages.
		reassignDescriptionViewToPage();
		setIsAdjustingPages(false);
		if (mHeaderPagerAdapter != null) {
			mHeaderPagerAdapter.notifyDataSetChangedInternal();
		}
	}

	/**
	 * Returns true whenever page 1 exists, which reassignDescriptionViewToPage uses to pick page
	 * 1.
	 */
	public boolean shouldAllocateDescriptionViewInFirstPage() {
		return mPage1 != null;
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		// Conversion keeps the richest information available: this class's params, group params,
		// margins, or plain width and height.
		if (p instanceof LayoutParams) {
			return new LayoutParams((LayoutParams) p);
		} else if (p instanceof GroupLayoutParams) {
			return new ObjectHeader.LayoutParams((GroupLayoutParams) p);
		} else if (p instanceof MarginLayoutParams) {
			return new LayoutParams((MarginLayoutParams) p);
		} else {
			return new ObjectHeader.LayoutParams(p);
		}
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(super.generateDefaultLayoutParams());

	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Only this class's LayoutParams pass, so addViewToGroup converts any other params before
		// setting a group.
		return super.checkLayoutParams(p) && (p instanceof LayoutParams);

	}

	/**
	 * The superclass width checks are disabled; page 1 measure and the orientation listener call
	 * checkTextWidthOnPhone instead.
	 */
	@Override
	protected void checkTextWidth(int titleWidth, int descriptionWidth) {
		// no op
	}

	/**
	 * Rebuilds text layouts for new widths: the headline only when a different width other than -1
	 * is given, the body and footnote whenever they are laid out, and the description only when
	 * layoutDescription is set, taking descriptionWidth as its width.
	 */
	protected void checkTextWidthOnPhone(int titleWidth, int descriptionWidth, boolean layoutDescription) {
		boolean needLayoutHeadline = false;
		boolean needLayoutBody = false;
		boolean needLayoutFootnote = false;
		if (mTitleWidth != titleWidth && titleWidth != -1) {
			mTitleWidth = titleWidth;
			needLayoutHeadline = true;
		}
		if (shouldLayout(mBodyTextView)) {
			needLayoutBody = true;
		}
		if (shouldLayout(mFootnoteTextView)) {
			needLayoutFootnote = true;
		}
		if (needLayoutHeadline) {
			configureHeadlineLayout();

			if (mHeadlineTextView != null) {
				mHeadlineTextView.requestLayout();
				mHeadlineTextView.invalidate();
			}
		}
		if (needLayoutBody) {
			configureBodyLayout();
			mBodyTextView.invalidate();
			mBodyTextView.requestLayout();
		}

		if (needLayoutFootnote) {
			configureFootnoteLayout();
			mFootnoteTextView.invalidate();
			mFootnoteTextView.requestLayout();
		}

		if (layoutDescription) {
			mDescriptionWidth = descriptionWidth;
			configureDescriptionLayout();
			mDescriptionTextView.requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int myWidth = 0;
		int myHeight = 0;
		int hPadding = getPaddingStart() + getPaddingEnd();
		int vPadding = getPaddingTop() + getPaddingBottom();
		int childState = 0;
		if (shouldLayout(mPager)) {
			// Every existing page is measured with this view's specs, and the tallest height
			// becomes the minimum height of the pager and its inner RecyclerView, so swiping to a
			// shorter page does not shrink the header.
			int tallestPage = 0;
			int pageCount = 3;
			for (int i = 0; i < pageCount; i++) {
				View page;
				if (i == 0) {
					page = mPage1;
				} else if (i == 1) {
					page = mPage2;
				} else {
					page = mPage3;
				}
				if (page != null) {
					page.measure(widthMeasureSpec, heightMeasureSpec);
					tallestPage = Math.max(tallestPage, page.getMeasuredHeight());
				}
			}
			mPager.setMinimumHeight(tallestPage);
			mPager.getChildAt(0).setMinimumHeight(tallestPage);

			// The pager fills the width and wraps its height, within this view's padding.
			measureChildConstrained(mPager, widthMeasureSpec, 0, ViewGroup.LayoutParams.MATCH_PARENT,
					heightMeasureSpec, 0, ViewGroup.LayoutParams.WRAP_CONTENT, hPadding, vPadding);
			myWidth = mPager.getMeasuredWidth() + getHorizontalMargins(mPager);
			myHeight = mPager.getMeasuredHeight() + getVerticalMargins(mPager);

			childState = combineMeasuredStates(childState, mPager.getMeasuredState());
			// Dots are measured only when page 2 has content, with their height fixed to the dot
			// size; otherwise only a small margin is added under the pager.
			if (shouldLayout(mTabLayout) && (mPage2.getChildCount() > 0)) {
				// measure tab layout
				int tabLayoutHardMeasuredWidth = MeasureSpec.makeMeasureSpec(mPaginatorDotSize, MeasureSpec.EXACTLY);
				mTabLayout.measure(widthMeasureSpec, tabLayoutHardMeasuredWidth);

				myHeight += mTabLayout.getMeasuredHeight() + mMediumMargin;
				childState = combineMeasuredStates(childState, mTabLayout.getMeasuredState());
			} else {
				myHeight += mSmallMargin;
			}
		}


		myHeight += vPadding;

		// The height is set exactly from the content; for example, a 300 px pager, 8 px dots, a 16
		// px medium margin and 32 px vertical padding give 356.
		setMeasuredDimension(
				resolveSizeAndState(Math.max(myWidth + hPadding, getSuggestedMinimumWidth()),
						widthMeasureSpec, childState & MEASURED_STATE_MASK),
				MeasureSpec.makeMeasureSpec(myHeight, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// The pager starts at the top padding and spans the width inside the padding; the dots are
		// centered below it after a medium margin.
		if (shouldLayout(mPager)) {
			int width = getWidth();
			int height = getHeight();
			int paddingLeft = getPaddingLeft();
			int paddingRight = getPaddingRight();
			int paddingTop = getPaddingTop();
			int widthUsed = paddingLeft + paddingRight;
			int heightUsed = paddingTop + mPager.getMeasuredHeight();
			mPager.layout(paddingLeft, paddingTop, width - paddingRight, heightUsed);
			if (shouldLayout(mTabLayout) && mPage2 != null && (mPage2.getChildCount() > 0)) {
				// Centering example: width 1080, dots 60 and padding 32 on each side give (1080 -
				// 60 - 64) / 2 = 478, so the dots start at 510.
				int offset = (width - mTabLayout.getMeasuredWidth() - widthUsed) / 2;
				heightUsed += mMediumMargin;
				mTabLayout.layout(offset + paddingLeft, heightUsed,
						offset + paddingLeft + mTabLayout.getMeasuredWidth(), height);
			}

		}
	}

	private int layoutNotes(int left, int right, int top, int statusLimit, boolean isRtl) {
		// Body then footnote are stacked at the given top, aligned to the start edge in either
		// direction, and the returned value is the bottom of the last one.
		if (shouldLayout(mBodyTextView)) {
			// hasRoomUnderHeadline always returns true in this class, so the branches that lay a
			// view out at zero size are not reached.
			if (hasRoomUnderHeadline(statusLimit)) {
				statusLimit++;
				int bottom = top + mBodyTextView.getMeasuredHeight();
				if (isRtl) {
					mBodyTextView.layout(right - mBodyTextView.getMeasuredWidth(), top, right, bottom);
				} else {
					mBodyTextView.layout(left, top, left + mBodyTextView.getMeasuredWidth(), bottom);
				}
				top = bottom;
			} else {
				mBodyTextView.layout(0, 0, 0, 0);
			}
		}

		if (shouldLayout(mFootnoteTextView)) {
			if (hasRoomUnderHeadline(statusLimit)) {
				int bottom = top + mFootnoteTextView.getMeasuredHeight();
				if (isRtl) {
					mFootnoteTextView.layout(right - mFootnoteTextView.getMeasuredWidth(), top, right, bottom);
				} else {
					mFootnoteTextView.layout(left, top, left + mFootnoteTextView.getMeasuredWidth(), bottom);
				}
				top = bottom;
			} else {
				mFootnoteTextView.layout(0, 0, 0, 0);
			}
		}

		return top;
	}

	// Returns an array with: lastEdge, statusLimit
	private int[] layoutHeadline(int left, int top, int right, boolean isRtl) {
		LayoutParams layoutParams;
		// statusLimit counts the headline's laid-out lines for the callers' status limit.
		int statusLimit = 0;
		if (shouldLayout(mHeadlineTextView)) {
			layoutParams = (LayoutParams) mHeadlineTextView.getLayoutParams();
			int bottom = top + mHeadlineTextView.getMeasuredHeight();
			if (isRtl) {
				mHeadlineTextView.layout(right - mHeadlineTextView.getMeasuredWidth(), top, right, bottom);
			} else {
				mHeadlineTextView.layout(left, top, mHeadlineTextView.getMeasuredWidth() + left, bottom);
			}
			top = bottom + layoutParams.bottomMargin;
			statusLimit = statusLimit + getHeadlineLayoutLines();
		}
		return new int[]{top, statusLimit};
	}

	private int[] layoutSubHeadlines(int left, int top, int right) {
		LayoutParams layoutParams;
		int statusLimit = 0;
		// Returns the next top and 1 when the subheadline is laid out; it spans the full
		// left-to-right range the caller passes.
		if (shouldLayout(mSubheadlineTextView)) {
			if (hasRoomUnderHeadline(0)) {
				statusLimit = 1;
				layoutParams = (LayoutParams) mSubheadlineTextView.getLayoutParams();
				int bottom = top + mSubheadlineTextView.getMeasuredHeight();
				mSubheadlineTextView.layout(left, top, right, bottom);
				top = bottom + layoutParams.bottomMargin;
			} else {
				mSubheadlineTextView.layout(0, 0, 0, 0);
			}
		}

		return new int[]{top, statusLimit};
	}

	protected int layoutKpiStatus(boolean isRtl, int height, int left, int right, int top) {
		// Callers check that mKpiViews is non-empty; the KPI is pinned to the end edge (right in
		// LTR, left in RTL) at the given top.
		View child = mKpiViews.get(0);
		if (child == null || child.getVisibility() == GONE) {
			return top;
		}

		int bottom;
		if (isRtl) {
			right = left + child.getMeasuredWidth();
		} else {
			left = right - child.getMeasuredWidth();
		}
		bottom = top + child.getMeasuredHeight();
		child.layout(left, top, right, bottom);

		return bottom;
	}

	private int layoutTags(boolean isRtl, int left, int nextTop, int right) {
		LayoutParams params;
		// Tags flow in rows within the width from getFullTextWidthBelowTitleArea, which may be
		// narrowed once beside the status column; the wrap test matches TagMeasurement so measured
		// and laid-out rows agree.
		if (shouldLayout(mTagViews)) {
			int dynamicWidth = getFullTextWidthBelowTitleArea();
			int nextLeft = left;
			int nextRight = right;
			int dynamicWidthLeft = dynamicWidth;
			int rowTop = nextTop;
			for (int i = 0; i < mTagViews.size(); i++) {
				View child = mTagViews.get(i);
				params = (LayoutParams) child.getLayoutParams();
				int widthWithMargin = child.getMeasuredWidth() + getHorizontalMargins(child);
				final int bottom;
				// Wraps when the remaining width minus a small margin and the tag width is zero or
				// less, except for the first tag. For example, 300 left, margin 16 and tag 290
				// wrap, since 300 - 306 <= 0.
				if (dynamicWidthLeft - (mSmallMargin + widthWithMargin) <= 0 && i > 0) {
					// wrap to the next row
					rowTop += child.getMeasuredHeight() + mTinyMargin;
					// A wrapped tag starts a new row at the start edge, and the remaining width is
					// reset to the full width minus this tag.
					bottom = rowTop + child.getMeasuredHeight();
					dynamicWidthLeft = dynamicWidth - (mSmallMargin + widthWithMargin);

					if (isRtl) {
						child.layout(right - widthWithMargin, rowTop, right, bottom);
						nextRight = right - (widthWithMargin + mSmallMargin);
					} else {
						child.layout(left, rowTop, left + widthWithMargin, bottom);
						nextLeft = left + (widthWithMargin + mSmallMargin);
					}
				} else {
					bottom = rowTop + child.getMeasuredHeight();
					dynamicWidthLeft -= mSmallMargin + widthWithMargin;
					if (isRtl) {
						child.layout(nextRight - widthWithMargin, rowTop, nextRight, bottom);
						nextRight -= widthWithMargin + mSmallMargin;
					} else {
						child.layout(nextLeft, rowTop, nextLeft + widthWithMargin, bottom);
						nextLeft += widthWithMargin + mSmallMargin;
					}
				}
				// The returned top is the bottom of the last tag plus its bottom margin.
				nextTop = bottom + params.bottomMargin;
			}
		}
		return nextTop;
	}

	protected int layoutStatusInline(boolean isRtl, int height, boolean layoutIcon, int left, int right,
									 int top, int maxRows, int statusLimit, List<View> statusViews, List<View> labelViews) {
		// Lays out up to maxRows statuses side by side from the start edge and returns the bottom
		// of the last visible one.
		int maxStatus = Math.min(maxRows, statusViews.size());

		int statusLeft = left;
		int statusRight = right;
		int lastTop = top;

		// consistent vertical alignment of icon and label
		float vPadding = getResources().getDimension(R.dimen.object_cell_status_vertical_padding);

		for (int i = 0; i < maxStatus; i++) {
			View child = statusViews.get(i);

			if (child == null || child.getVisibility() == GONE) {
				continue;
			}

			boolean isTextView = child instanceof TextView;

			// Text statuses take one line height as their height; other views use their measured
			// height.
			int measuredHeight = isTextView ? ((TextView) child).getLineHeight() : child.getMeasuredHeight();
			int bottom = top + measuredHeight;
			lastTop = bottom;

			if (isRtl) {
				statusLeft = statusRight - child.getMeasuredWidth();
			} else {
				statusRight = statusLeft + child.getMeasuredWidth();
			}

			// A text status advances the next position by its width plus the large margin.
			if (isTextView) {
				child.layout(statusLeft, top, statusRight, bottom);
				if (isRtl) {
					statusRight = statusLeft - mLargeMargin;
				} else {
					statusLeft = statusRight + mLargeMargin;
				}
			} else {
				View monitorStatusLabel = null;
				if (i < labelViews.size()) {
					monitorStatusLabel = labelViews.get(i);
				}
				int labelPadding = (int) getResources().getDimension(R.dimen.object_cell_status_label_padding);

				if (monitorStatusLabel != null) {
					if (isRtl) {
						// right status
						if (!mStatusIconsPlacements.get(mStatusViews.indexOf(child))) { // if status icon is placed at end
							// The placement flag is looked up by the status's index in
							// mStatusViews, so placement follows its position in the full list
							// even when a sublist is passed; false means the icon sits at the end
							// after its label.
							child.layout(statusRight - monitorStatusLabel.getMeasuredWidth() - labelPadding - child.getMeasuredWidth(),
									top,
									statusRight - monitorStatusLabel.getMeasuredWidth() - labelPadding,
									bottom);
							// right label
							monitorStatusLabel.layout(statusRight - monitorStatusLabel.getMeasuredWidth(),
									top,
									statusRight,
									top + ((TextView) monitorStatusLabel).getLineHeight());
							statusRight = statusRight - monitorStatusLabel.getMeasuredWidth() - labelPadding - child.getMeasuredWidth();
							statusRight = statusRight - mMediumMargin;
						} else { // if status icon is placed at start
							child.layout(statusLeft,
									top,
									statusRight,
									bottom);
							monitorStatusLabel.layout(statusLeft - labelPadding - monitorStatusLabel.getMeasuredWidth(),
									top,
									statusLeft - labelPadding,
									top + ((TextView) monitorStatusLabel).getLineHeight());
							statusRight = statusLeft - monitorStatusLabel.getMeasuredWidth() - labelPadding;
							statusRight = statusRight - mMediumMargin;
						}
					} else {
						// left status
						if (!mStatusIconsPlacements.get(mStatusViews.indexOf(child))) { // if status icon is placed at end
							// For example with statusLeft 0, a 100 px label, 4 px padding, a 24 px
							// icon and a 16 px medium margin: label 0-100, icon 104-128, next
							// status at 144.
							child.layout(statusLeft + monitorStatusLabel.getMeasuredWidth() + labelPadding,
									top,
									statusLeft + monitorStatusLabel.getMeasuredWidth() + labelPadding + child.getMeasuredWidth(),
									bottom);
							// left label
							monitorStatusLabel.layout(statusLeft,
									top,
									statusLeft + monitorStatusLabel.getMeasuredWidth(),
									top + ((TextView) monitorStatusLabel).getLineHeight());

							statusLeft = statusLeft + monitorStatusLabel.getMeasuredWidth() + labelPadding + child.getMeasuredWidth();
							statusLeft = statusLeft + mMediumMargin;

						} else {  // if status icon is placed at front
							// Icon at start: the icon takes its own width and the label follows
							// after the label padding.
							child.layout(statusLeft,
									top,
									statusRight,
									bottom);

							monitorStatusLabel.layout(statusRight + labelPadding,
									top,
									statusRight + labelPadding +  monitorStatusLabel.getMeasuredWidth(),
									top + ((TextView) monitorStatusLabel).getLineHeight());

							statusLeft = statusRight + labelPadding + monitorStatusLabel.getMeasuredWidth();
							statusLeft = statusLeft + mMediumMargin;
						}

					}

				} else {
					// An icon without a label advances by its width plus the large margin, as a
					// text status does.
					child.layout(statusLeft, top, statusRight, bottom);
					if (isRtl) {
						statusRight = statusLeft - mLargeMargin;
					} else {
						statusLeft = statusRight + mLargeMargin;
					}
				}
			}
		}
		return lastTop;
	}

	private int layoutLabelItems(boolean isRtl, int left, int nextTop, int right) {
		LayoutParams params;
		int lastBottom = nextTop;
		// Walks the label matrix from measurement; a false cell at the current row and column
		// moves the label to the next row, and more than three rows stops layout.
		if (shouldLayout(mLabelItemViews)) {
			int nextLeft = left;
			int nextRight = right;

			// The end limit is set from getFullTextWidthBelowTitleArea, a width that is used here
			// as an edge coordinate.
			if (isRtl) {
				nextLeft = getFullTextWidthBelowTitleArea();
			} else {
				nextRight = getFullTextWidthBelowTitleArea();
			}

			int columnRow = 0;
			int columnCount = 0;
			int heightOffset = 0;
			boolean wrapped = false;

			for (int i = 0; i < mLabelItemViews.size(); i++) {
				View child = mLabelItemViews.get(i);
				params = (LayoutParams) child.getLayoutParams();
				int height = child.getMeasuredHeight();
				int bottom = nextTop + height;
				int widthWithMargin = child.getMeasuredWidth();

				// check bool for this column
				if (!mLabelItemLayoutMatrix[columnRow][columnCount]) {
					// label item does not fit in this row, continue with the next row
					columnRow++;
					// Labels that would need a fourth row are not laid out.
					if (columnRow > 2) { // max label item rows reached, exit

						return lastBottom;
					}

					heightOffset = heightOffset + height;
					wrapped = true; // wrap to next row
					columnCount = 0; // reset to first column
					nextLeft = left;
				}

				if (isRtl) {
					// RTL
					if (!wrapped) {
						// interpunct view never appears on the beginning of columns
						if (columnCount > 0 && mInterpunctViews.size() > 0) {
							// A bullet, taken at the label's index, precedes every label except
							// the first in a row.
							View interpunctView = mInterpunctViews.get(i);
							interpunctView.layout(nextRight - interpunctView.getMeasuredWidth() - (getHorizontalMargins(interpunctView) * 2),
									nextTop + heightOffset,
									nextRight,
									bottom + heightOffset);
							nextRight = nextRight - interpunctView.getMeasuredWidth() - getHorizontalMargins(interpunctView) - mSmallMargin;
						}
						child.layout(nextRight - child.getMeasuredWidth(), nextTop + heightOffset, nextRight, bottom + heightOffset);
						nextRight = nextRight - child.getMeasuredWidth() - getHorizontalMargins(child) - mSmallMargin;
					} else {
						// The first label on a wrapped row is placed at the edge without a bullet.
						int newRight = right - widthWithMargin;
						child.layout(newRight, nextTop + heightOffset, right, bottom + heightOffset);
						nextRight = newRight - mSmallMargin;
						wrapped = false;
					}

				} else {
					// LTR
					if (!wrapped) {
						if (columnCount > 0 && mInterpunctViews.size() > 0) {
							View interpunctView = mInterpunctViews.get(i);
							interpunctView.layout(nextLeft, nextTop + heightOffset, nextLeft + interpunctView.getMeasuredWidth() + (getHorizontalMargins(interpunctView) * 2), bottom + heightOffset);
							nextLeft = nextLeft + interpunctView.getMeasuredWidth() + getHorizontalMargins(interpunctView) + mSmallMargin;
						}
						child.layout(nextLeft, nextTop + heightOffset, nextLeft + child.getMeasuredWidth(), bottom + heightOffset);
						nextLeft = nextLeft + child.getMeasuredWidth() + getHorizontalMargins(child) + mSmallMargin;
					} else {
						int newLeft = left + widthWithMargin;
						child.layout(left, nextTop + heightOffset, newLeft, bottom + heightOffset);
						nextLeft = left + widthWithMargin + mSmallMargin;
						wrapped = false;
					}
				}
				// The returned bottom includes the accumulated row offset and the label's bottom
				// margin.
				lastBottom = bottom + heightOffset + params.bottomMargin;
				columnCount++;
			}
		}
		return lastBottom;
	}

	// Attempt to align icon with the Ascent value of the TextView
	@Override
	protected int adjustStatusTop(int top, int ascent, View icon) {
		// The top stays as given when there are several statuses, or one image status without a
		// label; otherwise the superclass adjusts it using the ascent.
		if (mStatusViews.size() > 1
				|| (icon instanceof ImageView)
				&& mStatusViews.size() == 1
				&& ((mStatusLabelViews.size() > 0
				&& mStatusLabelViews.get(0) == null)
				|| mStatusLabelViews.size() == 0)) {
			return top;
		} else {
			return super.adjustStatusTop(top, ascent, icon);
		}
	}

	@Override
	protected boolean isReusingGroupItems() {
		// False tells the superclass this header does not reuse group item views.
		return false;
	}

	@Override
	protected int getDefaultLines() {
		return 0;
	}

	@Override
	protected int getMaxLines() {
		// Upper cap on text lines in this class, applied to footnote, description and the line
		// count from retrieveLines.
		return 100;
	}

	@Override
	protected boolean hasRoomUnderHeadline(int statusLimit) {
		// Always true, so every text block below the headline is measured and laid out.
		return true;
	}

	public void setIsTest(boolean isTest) {
		mIsTest = isTest;
	}

	@Override
	public void dispatchConfigurationChanged(Configuration newConfig) {
		// Configuration changes reach the listener and the children only in test mode with a
		// listener present; otherwise the event stops here and orientation handling relies on the
		// listener.
		if (mIsTest && mOrientationListener != null) {
			mOrientationListener.changeOrientation(newConfig.orientation);
			super.dispatchConfigurationChanged(newConfig);
		}
		// Don't call super
	}

	/**
	 * Removes the Kpi status view.
	 */
	public void clearKpiStatusView() {
		// Removing through removeView also clears the KPI slot, but the status layout stays
		// inline.
		if (mKpiViews.size() > 0) {
			removeView(mKpiViews.get(0));
		}
	}

	/**
	 * Creates a Kpi view with the provided parameters if any of them exist and sets the view as a status.
	 *
	 * @param headline     the text to set as the metric
	 * @param unit         the text to set as the right unit
	 * @param unitLeft     the text to set as the left metric
	 * @param headlineLeft the text to set as the left unit
	 * @param subhead      the text to set as the label
	 */
	public void setKpiStatusView(CharSequence headline, CharSequence unit, CharSequence unitLeft, CharSequence headlineLeft, CharSequence subhead) {
		// A new KPI view is built from the non-empty parts; note that unitLeft goes to
		// setLeftMetric and headlineLeft to setLeftUnit.
		KpiItemView kpiStatusView = new KpiItemView(getContext());
		boolean emptyKpi = true;

		if (headline != null && headline.length() > 0) {
			kpiStatusView.setMetric(headline);
			emptyKpi = false;
		}
		if (unitLeft != null && unitLeft.length() > 0) {
			kpiStatusView.setLeftMetric(unitLeft);
			emptyKpi = false;
		}
		if (headlineLeft != null && headlineLeft.length() > 0) {
			kpiStatusView.setLeftUnit(headlineLeft);
			emptyKpi = false;
		}
		if (unit != null && unit.length() > 0) {
			kpiStatusView.setRightUnit(unit);
			emptyKpi = false;
		}

		if (subhead != null && subhead.length() > 0) {
			kpiStatusView.setLabel(subhead);
			emptyKpi = false;
		}
		// When every part is null or empty, null is passed on, which removes any current KPI.
		setKpiStatusView(emptyKpi ? null : kpiStatusView);

	}

	/**
	 * Sets the provided view as a status.
	 *
	 * @param kpiStatusView the kpi view to set as a status
	 */
	public void setKpiStatusView(KpiItemView kpiStatusView) {
		// The flag is set first so that setStatusStackedLayout below forces the inline layout.
		mKpiInStatusArea = kpiStatusView != null;
		if (kpiStatusView == null) {
			if (mKpiViews.size() > 0) {
				removeView(mKpiViews.get(0));
			}
			return;
		}

		// A stacked layout is switched to inline because the KPI takes the status column.
		if (isStatusStackedLayout()) {
			// convert to inline
			setStatusStackedLayout(false);
			setStatusInlineLayout(true);
		}

		// A different previous KPI is removed before the new one is added; adding through the KPI
		// group puts it in slot 0 and on page 1.
		if (mKpiViews.size() > 0 && mKpiViews.get(0) != kpiStatusView) {
			removeView(mKpiViews.get(0));
		}
		if (!isChild(kpiStatusView)) {
			addViewToGroup(kpiStatusView, LayoutParams.LAYOUT_GROUP_STATUS_KPI);
		}
	}

	/**
	 * Returns the {@code KpiItemView} object that was set as a status.
	 *
	 * @return the {@code KpiItemView} object that was set as a status
	 */
	public KpiItemView getKpiStatusView() {
		return mKpiViews.size() > 0 ? mKpiViews.get(0) : null;
	}

	/**
	 * Returns the {@code Tag} object located at index {@code index}.
	 *
	 * @return the {@code Tag} object stored at the index {@code index}
	 */
	protected View getTagView(int index) {
		// Out-of-range and negative indices return null instead of throwing.
		if (mTagViews.isEmpty() || mTagViews.size() <= index || index < 0) {
			return null;
		}
		return mTagViews.get(index);
	}

	protected List<View> getTagViews() {
		// A copy is returned, so callers cannot change the tracking list.
		return new ArrayList<View>(mTagViews);
	}

	/**
	 * Returns the label item view located at index {@code index}.
	 *
	 * @return the label item view stored at the index {@code index}
	 */
	protected View getLabelItemView(int index) {
		if (mLabelItemViews.isEmpty() || mLabelItemViews.size() <= index || index < 0) {
			return null;
		}
		return mLabelItemViews.get(index);
	}

	protected List<View> getLabelItemViews() {
		return new ArrayList<View>(mLabelItemViews);
	}

	protected View getBodyView() {
		return mBodyTextView;
	}

	protected ViewPager2 getViewPager() {
		return mPager;
	}

	protected TabLayout getTabLayout() {
		return mTabLayout;
	}

	protected HeaderPage getHeaderPage1() {
		return mPage1;
	}

	protected HeaderPage getHeaderPage2() {
		return mPage2;
	}

	protected HeaderPage getHeaderPage3() {
		return mPage3;
	}

	/**
	 * Returns the Paint currently being used for the body currently being measured.
	 *
	 * @return The Paint currently being used for current measurements.
	 */
	public TextPaint getBodyPaint() {
		return mBodyPaint;
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(@NonNull AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		// On the first page the content description is built from the headline string.
		if (mTabLayout.getSelectedTabPosition() == 0) {
			info.setContentDescription(getResources().getString(R.string.object_header_content_description, mHeadline));

		}
	}

	@Override
	public boolean onRequestSendAccessibilityEvent(View child, AccessibilityEvent event) {
		super.onRequestSendAccessibilityEvent(child, event);
		// Only the first page makes this view important for accessibility; the method always
		// returns true so child events are sent.
		if (mTabLayout.getSelectedTabPosition() == 0) {
			setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
		} else {
			setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		}
		return true;
	}

	/**
	 * Returns the summed glyph widths rounded up, or -1 for null text. For example, "ab" with
	 * widths 7.4 and 8.1 gives 16.
	 */
	private int getCharacterMeasurement(CharSequence text, TextPaint textPaint) {
		if (text == null) {
			return -1;
		}
		int length = text.length();
		float[] measuredWidths = new float[length];
		textPaint.getTextWidths(text.toString(), measuredWidths);
		float maxMeasuredWidth = 0F;
		for (float width : measuredWidths) {
			maxMeasuredWidth += width;
		}
		return (int) Math.ceil(maxMeasuredWidth);
	}

	/**
	 * Serves the three fixed HeaderPage instances; the view type equals the position, so each
	 * position gets its own page and binding does nothing.
	 */
	private class HeaderPagerAdapterNew extends RecyclerView.Adapter<HeaderPagerAdapterNew.PageHolder> {

		@Override
		public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			HeaderPage page = mPage1;
			if (viewType == 0) {
				page = mPage1;
			} else if (viewType == 1) {
				page = mPage2;
			} else if (viewType == 2) {
				page = mPage3;
			}

			return new PageHolder(page);
		}

		@Override
		public void onBindViewHolder(@NonNull PageHolder holder, int position) {
			// Do not handle bindings.
		}

		class PageHolder extends RecyclerView.ViewHolder {

			HeaderPage headerPage;

			PageHolder(@NonNull HeaderPage page) {
				super(page);
				this.headerPage = page;
			}
		}

		@Override
		public int getItemCount() {
			// Page count follows content: 3 when page 3 has children, otherwise 2 when page 2
			// does, otherwise 1; a header with a detail view shows 2 pages.
			if (mPage3.getChildCount() > 0) {
				return 3;
			}
			if (mPage2.getChildCount() > 0) {
				return 2;
			}
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return position;
		}

		void notifyDataSetChangedInternal() {
			// The count is read after the pages changed: being on the removed last page steps back
			// one, being past the end returns to page 0; for example, on page index 1 after the
			// detail view is removed, the count is 1 and the pager moves to 0.
			int currItem = mPager.getCurrentItem();
			int oldSize = getItemCount();

			if (currItem == oldSize) {
				mPager.setCurrentItem(currItem - 1, true);
			} else if (currItem > oldSize) {
				mPager.setCurrentItem(0, true);
			}

			// Dots are shown only for more than one page, each tab getting a page content
			// description.
			if (oldSize > 1) {
				mTabLayout.setVisibility(View.VISIBLE);

				if (mTabLayout.getTabAt(0) != null) {
					mTabLayout.getTabAt(0).setContentDescription(R.string.object_header_page_1);
				}
				if (mTabLayout.getTabAt(1) != null) {
					mTabLayout.getTabAt(1).setContentDescription(R.string.object_header_page_2);
				}
				if (mTabLayout.getTabAt(2) != null) {
					mTabLayout.getTabAt(2).setContentDescription(R.string.object_header_page_3);
				}

			} else {
				mTabLayout.setVisibility(View.GONE);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * A page container; its layout direction is copied from the configuration, and the
	 * MATCH_PARENT params satisfy ViewPager2, which requires pages that fill it.
	 */
	class HeaderPage extends ViewGroup {

		public HeaderPage(Context context) {
			super(context);
			Configuration myConfiguration = context.getResources().getConfiguration();
			setLayoutDirection(myConfiguration.getLayoutDirection());
			setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		/**
		 * These overloads shadow the outer ones inside the page, so a view counts only when it is
		 * not GONE and its parent is this page.
		 */
		protected boolean shouldLayout(View view) {
			return view != null && view.getVisibility() != GONE && view.getParent() == this;
		}

		protected boolean shouldLayout(List<View> views) {
			for (View view : views) {
				if (shouldLayout(view)) {
					return true;
				}
			}
			return false;
		}

		private int getAdditionalInfoTopMargin() {
			// On tablets without a subheadline, a laid-out second status selects the reduced gap.
			if (mIsTablet && !shouldLayout(mSubheadlineTextView) && mStatusViews.size() > 1
					&& shouldLayout(mStatusViews.get(1))) {
				return mAdditionalInfoTopMarginLess;
			} else {
				return mAdditionalInfoTopMargin;
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int myWidth = 0;
			int myHeight = 0;
			int vPadding = getPaddingTop() + getPaddingBottom();
			int hPadding = getPaddingLeft() + getPaddingRight();
			// nPadding is the usable page width; xInset offsets the detail view to the keyline on
			// pages 2 and 3.
			int nPadding = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
			int padding = ObjectHeader.this.getPaddingStart();
			int xInset = (mTextKeyline - getPaddingStart()) - padding;
			int childState = 0;

			// Pages 2 and 3 measure only the detail view, inset from the start, and take its
			// height plus padding.
			if (this == mPage2 || this == mPage3) {
				if (shouldLayout(mDetailView)) {
					measureChildConstrained(mDetailView, widthMeasureSpec, xInset, ViewGroup.LayoutParams.MATCH_PARENT,
							heightMeasureSpec, 0, ViewGroup.LayoutParams.WRAP_CONTENT, hPadding, vPadding);
					myWidth = mDetailView.getMeasuredWidth() + getHorizontalMargins(mDetailView);
					myHeight = mDetailView.getMeasuredHeight() + getVerticalMargins(mDetailView);
					childState = combineMeasuredStates(childState, mDetailView.getMeasuredState());
				}
				myHeight += vPadding;

				setMeasuredDimension(
						resolveSizeAndState(Math.max(myWidth + hPadding, getSuggestedMinimumWidth()),
								widthMeasureSpec, childState & MEASURED_STATE_MASK),
						MeasureSpec.makeMeasureSpec(myHeight, MeasureSpec.EXACTLY));
				return;
			}

			// The detail image is measured first; detailWidth is the negated width it used, so
			// subtracting detailWidth below adds that width back.
			DetailImageMeasurement detailMeasurement = ObjectHeader.this.new DetailImageMeasurement(0, 0).invoke();
			int detailWidth = 0 - detailMeasurement.getWidthUsed();
			int widthUsed = detailMeasurement.getWidthUsed();
			childState = detailMeasurement.getChildState();
			int statusWidth;
			int statusMaxTwoStatusesMinRightSpace = 0;

			// The KPI is measured next; statusWidth is how much width it added, for example a 180
			// px KPI with 16 px column padding and an 8 px small margin gives 204.
			KpiStatusMeasurement kpiMeasurement = new KpiStatusMeasurement(widthMeasureSpec, heightMeasureSpec, widthUsed, childState, 1, hPadding, vPadding, mColumnMargin).invoke();
			statusWidth = Math.abs(widthUsed - kpiMeasurement.getWidthUsed());
			widthUsed = kpiMeasurement.getWidthUsed();
			childState = kpiMeasurement.getChildState();

			StatusMeasurement statusMeasurement = null;
			// Without a KPI, stacked statuses are measured: at most 1 in the column when inline is
			// also enabled, since the second status goes below, otherwise 2.
			if (!mKpiInStatusArea && mIsStatusStackLayout) {
				int statusMaxSize = mIsStatusInlineLayout ? 1 : 2;
				statusMeasurement = ObjectHeader.this.new StatusMeasurement(widthMeasureSpec, heightMeasureSpec, widthUsed, childState, statusMaxSize, hPadding, vPadding, mColumnMargin).invoke();
				statusMaxTwoStatusesMinRightSpace = Math.abs(widthUsed - statusMeasurement.getWidthUsed());

				widthUsed = statusMeasurement.getWidthUsed();
				childState = statusMeasurement.getChildState();
			}

			boolean hasStatus = (mKpiInStatusArea && mKpiViews.size() > 0 && shouldLayout(mKpiViews.get(0))) || (mIsStatusStackLayout && shouldLayout(mStatusViews));

			// The text width depends on whether a status column exists and whether image spacing
			// is preserved; without either, text gets the whole page width.
			int fullTextAvailableWidth;
			if (mPreserveDetailImageSpacing && hasStatus) {
				// text takes up maxwidth - statuswidth
				fullTextAvailableWidth = nPadding - widthUsed;
			} else if (!mPreserveDetailImageSpacing && hasStatus) {
				fullTextAvailableWidth = nPadding - widthUsed - detailWidth;
			} else if (mPreserveDetailImageSpacing && !hasStatus) {
				fullTextAvailableWidth = nPadding - widthUsed - Math.max(statusMaxTwoStatusesMinRightSpace, statusWidth);
			} else {
				fullTextAvailableWidth = nPadding;
			}

			// The headline is rebuilt for the computed width and the description for the display
			// width minus header padding.
			checkTextWidthOnPhone(fullTextAvailableWidth,
					mScreenWidth - ObjectHeader.this.getPaddingEnd() - ObjectHeader.this.getPaddingStart(),
					shouldLayout(mDescriptionTextView));

			// The larger of the KPI and stacked status widths becomes the status width used by the
			// width helpers.
			setStatusWidth(Math.max(statusMaxTwoStatusesMinRightSpace, statusWidth));

			// Measure title and compute sizes
			int headlineHeight = 0;
			int status = 0;

			// status counts the lines used so far, starting with the headline's line count.
			if (shouldLayout(mHeadlineTextView)) {
				measureTextLayout(mHeadlineTextView, getTitleWidth());
				headlineHeight = mHeadlineTextView.getMeasuredHeight() + getVerticalMargins(mHeadlineTextView);
				childState = combineMeasuredStates(childState, mHeadlineTextView.getMeasuredState());
				status = getHeadlineLayoutLines();
			}

			int avatarSize = shouldLayout(mAvatarStack) ? mImageSize : 0;
			int legacyStatusHeight = statusMeasurement == null ? 0 : statusMeasurement.getStatusHeight();
			int kpiStatusTextsMaxHeight = kpiMeasurement.getStatusHeight();

			// A single status adds its baseline-aligned top offset so the status column height
			// reflects where it is drawn.
			if (hasStatus && legacyStatusHeight > 0 && mStatusViews.size() == 1) {
				// if we have only one icon
				int baseline = shouldLayout(mHeadlineTextView) ? mHeadlineTextView.getBaseline() : 0;
				// Uses the same offset as the layout pass aligns a single status to the headline
				// baseline.
				legacyStatusHeight += adjustStatusTop(getPaddingTop() + mTinyMargin, baseline, mStatusViews.get(0));
			}
			int statusHeightMax = Math.max(legacyStatusHeight, kpiStatusTextsMaxHeight);

			// the max height can be either the headline height, the avatar size or the status height
			boolean isHeadlineLongerThanStatusAndImage = (headlineHeight >= statusHeightMax && headlineHeight >= avatarSize) || (avatarSize == 0 && statusHeightMax == 0);

			// Compute which height to use, status or header
			myHeight = Math.max(Math.max(headlineHeight, avatarSize), statusHeightMax);

			// Any content under the headline adds the subheadline gap to both running heights.
			boolean contentBelowHeadline = false;
			if (hasContentBelowHeadline()) {
				myHeight += mSubheadlineTopMargin;
				headlineHeight += mSubheadlineTopMargin;
				contentBelowHeadline = true;
			}

			// Free area under the headline in square pixels; for example a 96 px avatar over a 40
			// px headline with 700 px text width gives 56 * 700 = 39200, enough for a 300 x 20
			// subheadline.
			int availableSpaceUnderHeadline = (myHeight - headlineHeight) * getFullTextWidth();
			mShouldTitleBeCenterVertical = false;

			// The subheadline joins the headline column only when something else is taller than
			// the headline and either there is no avatar or the subheadline's area fits the free
			// space; a change rebuilds its layout for the other width.
			if (shouldLayout(mSubheadlineTextView) && hasRoomUnderHeadline(status)) {
				int area = mSubheadlineTextView.getMeasuredWidth() * mSubheadlineTextView.getMeasuredHeight();
				boolean oldSubFit = mShouldSubheadlineFitWithHeadline;
				mShouldSubheadlineFitWithHeadline = !isHeadlineLongerThanStatusAndImage &&
						((avatarSize == 0 || area <= availableSpaceUnderHeadline));
				if (oldSubFit != mShouldSubheadlineFitWithHeadline) {
					configureSubheadlineLayout();
					mSubheadlineTextView.invalidate();
					mSubheadlineTextView.requestLayout();
					invalidate();
					requestLayout();
				}
				measureTextLayout(mSubheadlineTextView, getFootnoteWidth());
				int sH = mSubheadlineTextView.getMeasuredHeight() + getVerticalMargins(mSubheadlineTextView);
				// Beside the column the subheadline extends the headline height; otherwise it
				// extends the overall height.
				if (mShouldSubheadlineFitWithHeadline) {
					headlineHeight += sH;
				} else {
					myHeight += sH;
				}
				childState = combineMeasuredStates(childState, mSubheadlineTextView.getMeasuredState());
				status++;
			} else {
				mShouldSubheadlineFitWithHeadline = false;
			}

			// When the avatar is taller, the headline is centered on it: a 64 px image and 24 px
			// headline give 32 - 12 + 24 = 44.
			if (!isHeadlineLongerThanStatusAndImage && avatarSize > 0 && !mShouldSubheadlineFitWithHeadline) {
				mShouldTitleBeCenterVertical = true;
				headlineHeight = mImageSize / 2 - (mHeadlineTextView.getMeasuredHeight() / 2) + mHeadlineTextView.getMeasuredHeight();
			}

			// Verify which height takes priority, status or headline (considering the subheadline)
			int maxHeight = Math.max(myHeight, headlineHeight);

			// With no avatar or subheadline and statuses taller than the headline, later content
			// starts under the headline and the next row is narrowed beside the status column;
			// otherwise content starts below the taller block.
			mNextViewNeedsToFill = false;
			if (avatarSize == 0 && !shouldLayout(mSubheadlineTextView) && !isHeadlineLongerThanStatusAndImage) {
				mNextViewNeedsToFill = true;
			} else {
				headlineHeight = maxHeight;
			}

			int additionalInfoTopMargin = getAdditionalInfoTopMargin();
			// Height restarts from the headline column result, then adds the gap below.
			myHeight = headlineHeight;

			if (hasContentBelowSubHeadline()) {
				myHeight += additionalInfoTopMargin;
			}

			// Tag rows add their height starting from the current height.
			TagMeasurement tagMeasurement = new TagMeasurement(myHeight, childState).invoke();

			myHeight = tagMeasurement.getHeightUsed();
			childState = tagMeasurement.getChildState();

			if (hasContentBelowTags()) {
				myHeight += additionalInfoTopMargin;
			}

			InlineStatusMeasurement inlineStatusMeasurement;
			// Inline-only layouts measure up to two statuses below the tags.
			if (!mIsStatusStackLayout && mIsStatusInlineLayout) {
				inlineStatusMeasurement = new InlineStatusMeasurement(myHeight, widthMeasureSpec,
						heightMeasureSpec, widthUsed, childState, 2, hPadding, vPadding, mColumnMargin,
						mStatusViews, mStatusLabelViews).invoke();


				myHeight = inlineStatusMeasurement.getHeightUsed();
				childState = inlineStatusMeasurement.getChildState();

			} else if (mIsStatusStackLayout && mIsStatusInlineLayout) {
				// inline status below legacy statuses
				if (mStatusViews.size() == 2) {
					// the first status was already measured above
					List<View> statusImages = new ArrayList<>(mStatusViews);
					// With both layouts the first status was measured in the column, so only the
					// second status and its label are measured inline.
					statusImages.remove(0);
					List<View> statusLabels = new ArrayList<>(mStatusLabelViews);
					if (statusLabels.size() > 0) {
						statusLabels.remove(0);
					}

					inlineStatusMeasurement = new InlineStatusMeasurement(myHeight, widthMeasureSpec,
							heightMeasureSpec, widthUsed, childState, 1, hPadding, vPadding, mColumnMargin,
							statusImages, statusLabels).invoke();

					myHeight = inlineStatusMeasurement.getHeightUsed();
					childState = inlineStatusMeasurement.getChildState();
				}
			}

			if (hasContentBelowInlineStatuses()) {
				myHeight += getAdditionalInfoTopMargin();
			}

			// The label matrix is saved for layoutLabelItems.
			LabelItemMeasurement labelMeasurement = new LabelItemMeasurement(myHeight, childState).invoke();

			mLabelItemLayoutMatrix = labelMeasurement.getLayoutMatrix();
			myHeight = labelMeasurement.getHeightUsed();
			childState = labelMeasurement.getChildState();

			if (hasContentBelowLabels()) {
				myHeight += additionalInfoTopMargin + mTinyMargin;
			}

			// Footnote and body are both measured at the footnote width; layout places the body
			// first, but the summed height is the same.
			if (shouldLayout(mFootnoteTextView) && hasRoomUnderHeadline(status)) {
				status++;
				measureTextLayout(mFootnoteTextView, getFootnoteWidth());
				myHeight += mFootnoteTextView.getMeasuredHeight() + getVerticalMargins(mFootnoteTextView);
				childState = combineMeasuredStates(childState, mFootnoteTextView.getMeasuredState());
			}
			if (shouldLayout(mBodyTextView) && hasRoomUnderHeadline(status)) {
				status++;
				measureTextLayout(mBodyTextView, getFootnoteWidth());
				myHeight += mBodyTextView.getMeasuredHeight() + getVerticalMargins(mBodyTextView);
				childState = combineMeasuredStates(childState, mBodyTextView.getMeasuredState());
			}

			// The gap after the notes grows by the tiny margin when a description follows.
			if (hasContentBelowNotes()) {
				myHeight += additionalInfoTopMargin + mTinyMargin;
			} else {
				myHeight += additionalInfoTopMargin;
			}

			if (shouldLayout(mDescriptionTextView)) {
				measureTextLayout(mDescriptionTextView, getDescriptionWidth());
				myHeight += mDescriptionTextView.getMeasuredHeight() + getVerticalMargins(mDescriptionTextView);
				childState = combineMeasuredStates(childState, mDescriptionTextView.getMeasuredState());
			}

			// A headline with nothing below it gets the large margin; the tiny margin is removed
			// and padding added before setting an exact height.
			if (!contentBelowHeadline) {
				myHeight += mLargeMargin;
			}
			myHeight -= mTinyMargin;
			myHeight += vPadding;

			setMeasuredDimension(
					resolveSizeAndState(Math.max(nPadding + hPadding, getSuggestedMinimumWidth()),
							widthMeasureSpec, childState & MEASURED_STATE_MASK),
					MeasureSpec.makeMeasureSpec(myHeight, MeasureSpec.EXACTLY));

		}

		/**
		 * These predicates decide every gap between areas; measure and layout call the same ones,
		 * so measured heights match laid-out positions.
		 */
		private boolean hasContentBelowHeadline() {
			return shouldLayout(mHeadlineTextView) &&
					(shouldLayout(mSubheadlineTextView) || shouldLayout(mFootnoteTextView) ||
							shouldLayout(mBodyTextView) || shouldLayout(mTagViews) ||
							shouldLayout(mDescriptionTextView) || shouldLayout(mLabelItemViews) || (mIsStatusInlineLayout && shouldLayout(mStatusViews)));
		}

		private boolean hasContentBelowSubHeadline() {
			return shouldLayout(mSubheadlineTextView) && (shouldLayout(mTagViews) || shouldLayout(mLabelItemViews) ||
					(mIsStatusInlineLayout && shouldLayout(mStatusViews)) ||
					shouldLayout(mFootnoteTextView) ||
					shouldLayout(mBodyTextView) || shouldLayout(mDescriptionTextView));
		}

		private boolean hasContentBelowTags() {
			return shouldLayout(mTagViews) && (shouldLayout(mDescriptionTextView) || shouldLayout(mBodyTextView)
					|| shouldLayout(mFootnoteTextView) || shouldLayout(mLabelItemViews) || (mIsStatusInlineLayout && shouldLayout(mStatusViews)));
		}

		private boolean hasContentBelowInlineStatuses() {
			return mIsStatusInlineLayout && shouldLayout(mStatusViews) && (shouldLayout(mDescriptionTextView) || shouldLayout(mBodyTextView)
					|| shouldLayout(mFootnoteTextView) || shouldLayout(mLabelItemViews));
		}

		private boolean hasContentBelowLabels() {
			return shouldLayout(mLabelItemViews) && (shouldLayout(mDescriptionTextView) || shouldLayout(mBodyTextView) || shouldLayout(mFootnoteTextView));
		}

		private boolean hasContentBelowNotes() {
			return (shouldLayout(mBodyTextView) || shouldLayout(mFootnoteTextView)) && shouldLayout(mDescriptionTextView);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {

			// define the left and the right based on RTL or LTR
			boolean isRtl = false;
			if (getLayoutDirection() == LayoutDirection.RTL) {
				isRtl = true;
			}

			int width = getWidth();
			int height = getHeight();
			int paddingLeft = getPaddingLeft();
			int paddingRight = getPaddingRight();
			int paddingTop = getPaddingTop();
			int paddingBottom = getPaddingBottom();
			int nWidth = width - paddingRight;

			// Pages 2 and 3 place only the detail view, inset by the keyline on the start side:
			// the left edge in LTR, the right edge in RTL.
			if (this == mPage2 || this == mPage3) {
				int padding = ObjectHeader.this.getPaddingStart();
				int xInset = (mTextKeyline - padding) - getPaddingStart();
				if (isRtl) {
					nWidth = width - xInset;
				} else {
					paddingLeft = xInset;
				}

				if (shouldLayout(mDetailView)) {
					int heightUsed = paddingTop + mDetailView.getMeasuredHeight();
					mDetailView.layout(paddingLeft, paddingTop, nWidth, heightUsed);
				}
				return;
			}

			// The detail image is laid out first; when its spacing is preserved, text starts after
			// it.
			DetailImageLayout detailLayout = ObjectHeader.this.new DetailImageLayout(isRtl, paddingTop, paddingLeft, nWidth).invoke();
			int nextRight;
			int nextLeft;
			if (getPreserveDetailImageSpacing()) {
				nextLeft = detailLayout.getNextLeft();
				nextRight = detailLayout.getNextRight();
			} else {
				nextLeft = paddingLeft;
				nextRight = nWidth;
			}
			// point is the end of the title column and pointFoot the end of the lower content
			// column; for example, a start at 88 with a 500 px title width gives a title column
			// from 88 to 588.
			int point = nextLeft + getTitleWidth();
			int pointFoot = nextLeft + getFootnoteWidth();
			int footnoteLeft;

			// In RTL the lower column ends at the footnote width and starts at 0, and the title
			// column ends at nextRight.
			if (isRtl) {
				pointFoot = getFootnoteWidth();
				nextLeft = nextRight - getTitleWidth();
				footnoteLeft = pointFoot - getFootnoteWidth();
			} else {
				nextRight = point;
				footnoteLeft = paddingLeft;
			}
			int y = paddingTop;
			// Uses the same centering formula as measure so the headline sits mid-avatar.
			if (mShouldTitleBeCenterVertical) {
				y = mImageSize / 2 - (mHeadlineTextView.getMeasuredHeight() / 2) + paddingTop;
			}
			int[] results = layoutHeadline(nextLeft, y, nextRight, isRtl);
			int nextTop = results[0];
			int initialStatusLimit = results[1];

			int statusEnd;

			// A laid-out KPI changes the status flags to inline during layout and is pinned at the
			// top end.
			if (mKpiViews.size() > 0 && shouldLayout(mKpiViews.get(0)) && mKpiInStatusArea) {
				if (mIsStatusStackLayout) {
					mIsStatusInlineLayout = true;
				}
				mIsStatusStackLayout = false;
				statusEnd = layoutKpiStatus(isRtl, height, paddingLeft, nWidth, paddingTop);
			}
			// statuses
			else if (mIsStatusStackLayout) {
				// Stacked statuses get a bottom offset and a limit of 2; with inline also enabled
				// the limit is 1 and the offset is negative.
				int statusVerticalOffset = (int) getResources().getDimension(R.dimen.object_header_two_statuses_padding_bottom);
				int statusLimit = 2;
				if (mIsStatusInlineLayout) {
					statusVerticalOffset = -(int) getResources().getDimension(R.dimen.object_header_one_status_padding_bottom);
					statusLimit = 1;
				}
				// A single status is aligned to the headline baseline less the vertical status
				// padding.
				int fixStatusTopYvalue =
						shouldLayout(mHeadlineTextView) && mStatusViews.size() == 1
								? mHeadlineTextView.getBaseline()
								- (int) getResources().getDimension(R.dimen.object_cell_status_vertical_padding)
								: 0;
				int statusTop = paddingTop + (int) getResources().getDimension(R.dimen.object_header_status_padding_top);
				statusEnd = layoutStatus(isRtl, height, false, paddingLeft, nWidth, statusTop, statusLimit, fixStatusTopYvalue) + statusVerticalOffset;

			} else {
				statusEnd = 0;
			}

			// An INVISIBLE avatar takes no height.
			int avatarSize = (shouldLayout(mAvatarStack) && mAvatarStack.getVisibility() != INVISIBLE) ? mImageSize : 0;
			// check if we have status
			boolean isHeadlineLongerThanStatusAndImage = (nextTop >= statusEnd && nextTop >= avatarSize) || (avatarSize == 0 && statusEnd == 0);

			// Compute which height to use, status or header
			int statusLimit = initialStatusLimit;
			// The content below the title starts under the tallest of headline, avatar and status
			// column.
			int afterTitleTop = Math.max(Math.max(nextTop, avatarSize), statusEnd);

			if (hasContentBelowHeadline()) {
				afterTitleTop += mSubheadlineTopMargin;
				nextTop += mSubheadlineTopMargin;
			}

			int additionalInfoTopMargin = getAdditionalInfoTopMargin();

			// A fitted subheadline sits right under the headline in the title column; otherwise it
			// starts below the whole title block in the lower column.
			if (mShouldSubheadlineFitWithHeadline && shouldLayout(mSubheadlineTextView)) {
				int[] subLayoutResults;
				if (isRtl) {
					subLayoutResults = layoutSubHeadlines(nextRight - mSubheadlineTextView.getMeasuredWidth(), nextTop, nextRight);
				} else {
					subLayoutResults = layoutSubHeadlines(nextLeft, nextTop, nextLeft + mSubheadlineTextView.getMeasuredWidth());
				}
				nextTop = subLayoutResults[0];
				statusLimit += subLayoutResults[1];

			} else if (shouldLayout(mSubheadlineTextView)) {
				int[] subLayoutResults;
				if (isRtl) {
					subLayoutResults = layoutSubHeadlines(pointFoot - mSubheadlineTextView.getMeasuredWidth(), afterTitleTop, pointFoot);
				} else {
					subLayoutResults = layoutSubHeadlines(footnoteLeft, afterTitleTop, footnoteLeft + mSubheadlineTextView.getMeasuredWidth());
				}
				afterTitleTop = subLayoutResults[0];
				statusLimit += subLayoutResults[1];
			}

			// Verify which height takes priority, status or headline (considering the subheadline)
			int maxTop = Math.max(afterTitleTop, nextTop);

			// Same fill rule as measure, keeping both passes in step.
			if (avatarSize == 0 && !shouldLayout(mSubheadlineTextView) && !isHeadlineLongerThanStatusAndImage) {
				mNextViewNeedsToFill = true;
			} else {
				nextTop = maxTop;
			}

			afterTitleTop = nextTop;
			if (hasContentBelowSubHeadline()) {
				afterTitleTop += additionalInfoTopMargin;
			}

			afterTitleTop = layoutTags(isRtl, footnoteLeft, afterTitleTop, pointFoot);

			if (hasContentBelowTags()) {
				afterTitleTop += additionalInfoTopMargin;
			}
			// Inline statuses follow the tags, using the same one-or-two-status split as measure.
			if (!mIsStatusStackLayout && mIsStatusInlineLayout) {
				afterTitleTop = layoutStatusInline(isRtl, height, true,
						footnoteLeft, pointFoot, afterTitleTop, 2, 0, mStatusViews, mStatusLabelViews);

			} else if (mIsStatusStackLayout && mIsStatusInlineLayout) {
				if (mStatusViews.size() == 2) {

					List<View> statusImages = new ArrayList<>(mStatusViews);
					if (statusImages.size() > 0) {
						statusImages.remove(0);
					}
					List<View> statusLabels = new ArrayList<>(mStatusLabelViews);
					if (statusLabels.size() > 0) {
						statusLabels.remove(0);
					}
					afterTitleTop = layoutStatusInline(isRtl, height, true,
							footnoteLeft, pointFoot, afterTitleTop, 1, 0, statusImages, statusLabels);
				}
			}

			if (hasContentBelowInlineStatuses()) {
				afterTitleTop += getAdditionalInfoTopMargin();
			}

			// Labels use the matrix saved during measure.
			afterTitleTop = layoutLabelItems(isRtl, footnoteLeft, afterTitleTop, pointFoot);

			if (hasContentBelowLabels()) {
				afterTitleTop += additionalInfoTopMargin + mTinyMargin;
			}

			afterTitleTop = layoutNotes(footnoteLeft, pointFoot, afterTitleTop, statusLimit, isRtl);

			if (hasContentBelowNotes()) {
				afterTitleTop += additionalInfoTopMargin + mTinyMargin;
			} else {
				afterTitleTop += additionalInfoTopMargin;
			}

			// The description fills from the current top to the bottom padding, anchored at the
			// start edge with its measured width.
			if (shouldLayout(mDescriptionTextView) && mDescriptionTextView.getVisibility() != INVISIBLE) { // this is the bottom area
				if (isRtl) {
					footnoteLeft = pointFoot - mDescriptionTextView.getMeasuredWidth();
				} else {
					pointFoot = footnoteLeft + mDescriptionTextView.getMeasuredWidth();
				}
				int heightUsed = height - paddingBottom;
				mDescriptionTextView.layout(footnoteLeft, afterTitleTop, pointFoot, heightUsed);
			}
		}
	}

	/**
	 * Measures statuses laid out in a row below the content and adds their tallest height to the
	 * running height.
	 */
	private class InlineStatusMeasurement extends StatusMeasurement {
		private int mHeightUsed;
		private List<View> mPrimaryList;
		private List<View> mSecondaryList;

		public InlineStatusMeasurement(int myHeight, int widthMeasureSpec, int heightMeasureSpec, int widthUsed, int childState, int inlineStatusMaxSize, int hPadding, int vPadding, int columnMargin, List<View> statusImages, List<View> statusLabels) {
			super(widthMeasureSpec, heightMeasureSpec, widthUsed, childState, inlineStatusMaxSize, hPadding, vPadding, columnMargin);
			this.mHeightUsed = myHeight;
			this.mPrimaryList = statusImages;
			this.mSecondaryList = statusLabels;
		}

		public int getHeightUsed() {
			return mHeightUsed;
		}

		@Override
		public InlineStatusMeasurement invoke() {
			// At most two statuses are measured, within the width from
			// getFullTextWidthBelowTitleArea.
			int maxStatus = Math.min(mPrimaryList.size(), 2);
			int dynamicWidth = ObjectHeader.this.getFullTextWidthBelowTitleArea();
			int dynamicWidthLeft = dynamicWidth;
			int statusWidthUsed = 0;
			mStatusHeight = 0;

			// consistent vertical alignment of icon and label
			float vPadding = ObjectHeader.this.getResources().getDimension(R.dimen.object_cell_status_vertical_padding);

			for (int i = 0; i < maxStatus; i++) {
				View child = mPrimaryList.get(i);

				if (!ObjectHeader.this.shouldLayout(child)) {
					continue;
				}

				boolean isImageView = child instanceof ImageView;

				// Icons get the fixed small icon size; text statuses are measured to one line
				// height, dynamically when dynamic status width is on.
				if (isImageView) {
					measureChildFixed(child, mSmallIconSize, mSmallIconSize);
					mStatusHeight = Math.max(mStatusHeight, child.getMeasuredHeight());
				} else {
					if (ObjectHeader.this.isDynamicStatusWidth()) {
						measureDynamicStatus(child, mWidthMeasureSpec,
								mWidthUsed, dynamicWidthLeft,
								mHeightMeasureSpec, 0,
								ViewGroup.LayoutParams.WRAP_CONTENT, mHPadding, mVPadding);
					} else {
						measureChildConstrained(child, mWidthMeasureSpec,
								mWidthUsed, ViewGroup.LayoutParams.WRAP_CONTENT,
								mHeightMeasureSpec, 0,
								((TextView)child).getLineHeight(), mHPadding, mVPadding);
					}

					mStatusHeight = Math.max(mStatusHeight, ((TextView)child).getLineHeight() + (int) vPadding);
				}
				View monitorStatusLabel = null;
				if (i < mSecondaryList.size()) {
					monitorStatusLabel = mSecondaryList.get(i);
				}
				int labelPadding = (int) ObjectHeader.this.getResources().getDimension(R.dimen.object_cell_status_label_padding);

				if (monitorStatusLabel != null) {
					int labelWidthLeft = dynamicWidthLeft - child.getMeasuredWidth() - labelPadding;
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
					// measure the label text element
					if (labelWidthLeft > 0) {
						// A label is measured only when positive width remains, at most that
						// width.
						monitorStatusLabel.measure(View.MeasureSpec.makeMeasureSpec(labelWidthLeft, View.MeasureSpec.AT_MOST),
								ViewGroup.getChildMeasureSpec(mHeightMeasureSpec,
										params.topMargin + params.bottomMargin, params.height));
					}
				}

				// Label width counts only for image statuses.
				int statusLabelWidth = monitorStatusLabel != null && isImageView ? monitorStatusLabel.getMeasuredWidth() + labelPadding : 0;
				statusWidthUsed += child.getMeasuredWidth() + mLargeMargin + getHorizontalMargins(child) + statusLabelWidth;
				dynamicWidthLeft -= statusWidthUsed;
				mChildState = combineMeasuredStates(mChildState, child.getMeasuredState());
			}

			// The used width is capped by the row width, and a fixed status width replaces it when
			// dynamic width is off.
			if (statusWidthUsed > 0) {
				mFinalWidth = Math.min(statusWidthUsed, dynamicWidth);
				if (getStatusWidth() > 0 && !ObjectHeader.this.isDynamicStatusWidth()) {
					mFinalWidth = getStatusWidth();
				}
				mWidthUsed += mFinalWidth;
				mWidthUsed += mColumnPadding;
			}

			mHeightUsed += mStatusHeight;
			return this;
		}
	}

	/**
	 * Measures tags as flowing rows, matching the wrap rule in layoutTags.
	 */
	protected class TagMeasurement {
		private int mHeightUsed;
		private int mChildState;

		public TagMeasurement(int nextTop, int childState) {
			this.mHeightUsed = nextTop;
			this.mChildState = childState;
		}

		public int getHeightUsed() {
			return mHeightUsed;
		}

		public int getChildState() {
			return mChildState;
		}

		public TagMeasurement invoke() {
			int dynamicWidth = getFullTextWidthBelowTitleArea();
			int dynamicWidthLeft = dynamicWidth;
			int dynamicHeight = 0;
			int rowMax = 0;

			for (int i = 0; i < mTagViews.size(); i++) {
				View child = mTagViews.get(i);
				if (!shouldLayout(child)) {
					continue;
				}

				// Each tag is first measured against the remaining width and, when it wraps, again
				// against the full width.
				measureTextWrapped(child, dynamicWidthLeft, mTagLineHeight);
				dynamicWidthLeft -= child.getMeasuredWidth() + getHorizontalMargins(child) + mSmallMargin;
				// The first tag never wraps: with 400 px and three 150 px tags plus 8 px margins
				// the remaining width goes 242, 84, then -74, so the third tag starts a new row.
				final boolean shouldWrap = dynamicWidthLeft <= 0 && i != 0;
				if (shouldWrap) {
					dynamicHeight += rowMax + mTinyMargin;
					measureTextWrapped(child, dynamicWidth, mTagLineHeight);
					dynamicWidthLeft = dynamicWidth - (child.getMeasuredWidth() + getHorizontalMargins(child) + mSmallMargin);
					rowMax = Math.max(child.getMeasuredHeight() + getVerticalMargins(child), mTagLineHeight);
				} else {
					rowMax = Math.max(child.getMeasuredHeight() + getVerticalMargins(child), rowMax);
				}
				mChildState = combineMeasuredStates(mChildState, child.getMeasuredState());
			}
			// Rows above add their height plus the tiny margin; the last row adds its tallest tag.
			mHeightUsed += (dynamicHeight + rowMax);
			return this;
		}
	}

	/**
	 * Measures label items into at most three rows and records each item's row and column in a
	 * matrix for layout.
	 */
	private class LabelItemMeasurement {
		private int mHeightUsed;
		private boolean[][] mLayoutMatrix;
		private int mChildState;

		public LabelItemMeasurement(int nextTop, int childState) {
			this.mHeightUsed = nextTop;
			this.mChildState = childState;
		}

		public int getHeightUsed() {
			return mHeightUsed;
		}

		public int getChildState() {
			return mChildState;
		}

		public boolean[][] getLayoutMatrix() {
			return mLayoutMatrix;
		}

		public LabelItemMeasurement invoke() {
			final int dynamicWidth = getFullTextWidthBelowTitleArea();
			int dynamicWidthLeft = dynamicWidth;

			int dynamicHeight = 0;
			int rowMax = 0;
			int numLabelItems = mLabelItemViews.size();

			// The matrix has three rows and one column slot per label; unset cells tell layout to
			// move to the next row.
			boolean testMatrix[][] = new boolean[3][numLabelItems];

			int column = 0;
			int row = 0;

			for (int i = 0; i < mLabelItemViews.size(); i++) {
				View child = mLabelItemViews.get(i);
				if (!shouldLayout(child)) {
					continue;
				}

				// Third-row labels are measured against the remaining width; the first two rows
				// use the full width.
				if (row == 2) { // if third line, assume we add min of one interpunct view for now
					measureTextWrapped(child, dynamicWidthLeft - getHorizontalMargins(child) - mSmallMargin, mTagLineHeight);
				} else {
					measureTextWrapped(child, dynamicWidth, mTagLineHeight);
				}

				// Labels wrap when they do not fit after the first column, never on the third row,
				// and exactly four labels are forced into two rows of two.
				final boolean shouldWrap = ((row != 2) && ((dynamicWidthLeft - child.getMeasuredWidth() - getHorizontalMargins(child) - mSmallMargin < 0) && column > 0))
						|| (row == 0 && i == 2 && mLabelItemViews.size() == 4);

				if (shouldWrap) {
					row++;
					dynamicWidthLeft = dynamicWidth - (child.getMeasuredWidth() + getHorizontalMargins(child) + mSmallMargin);
					dynamicHeight += rowMax;
					rowMax = Math.max(child.getMeasuredHeight() + getVerticalMargins(child), 0);
					column = 0;
				} else {
					dynamicWidthLeft -= child.getMeasuredWidth() + getHorizontalMargins(child) + mSmallMargin;

					// Reserve room for the interpunct view next to the label.
					if (mInterpunctViews.size() > 0) {
						// Room for the bullet next to the label is reserved, using the bullet at
						// the same index.
						View interpunctView = mInterpunctViews.get(i);
						measureTextWrapped(interpunctView, dynamicWidthLeft - getHorizontalMargins(child) - mSmallMargin, mTagLineHeight);
						dynamicWidthLeft -= interpunctView.getMeasuredWidth() + getHorizontalMargins(interpunctView) + mSmallMargin;
					}

					rowMax = Math.max(child.getMeasuredHeight() + getVerticalMargins(child), rowMax);
				}
				if (row<3) {
					testMatrix[row][column] = true;
				}

				column++;
				mChildState = combineMeasuredStates(mChildState, child.getMeasuredState());

			}
			mLayoutMatrix = testMatrix;
			// Heights of completed rows plus the tallest item of the last row are added.
			mHeightUsed += (dynamicHeight + rowMax);
			return this;
		}
	}

	/**
	 * Measures the single KPI status at a fixed size and reports the width it adds.
	 */
	private class KpiStatusMeasurement {

		protected int maxStatusHeight = (int) getResources().getDimension(R.dimen.object_header_kpi_status_max_height);
		protected int mWidthMeasureSpec;
		protected int mHeightMeasureSpec;
		protected int mWidthUsed;
		protected int mChildState;
		protected int mStatusLimit;
		protected int mHPadding;
		protected int mVPadding;
		protected int mColumnPadding;
		protected int mStatusHeight;
		protected int mFinalWidth;
		protected boolean mIsIconAtStart;

		public KpiStatusMeasurement(int widthMeasureSpec, int heightMeasureSpec, int widthUsed, int childState, int kpiStatusMaxSize, int hPadding, int vPadding, int columnPadding) {
			this.mWidthMeasureSpec = widthMeasureSpec;
			this.mHeightMeasureSpec = heightMeasureSpec;
			this.mWidthUsed = widthUsed;
			this.mChildState = childState;
			this.mStatusLimit = kpiStatusMaxSize;
			this.mHPadding = hPadding;
			this.mVPadding = vPadding;
			this.mColumnPadding = columnPadding;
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

		public KpiStatusMeasurement invoke() {
			if (mKpiViews.size() < 1) {
				return this;
			}

			// The width is the current status width capped by the maximum status size, or that
			// maximum when none is known.
			int maxSize = mStatusWidth > 0 ? Math.min(mStatusWidth, mMaxStatusSize) : mMaxStatusSize;
			int statusWidthUsed = 0;
			mStatusHeight = 0;
			View child = mKpiViews.get(0);
			if (shouldLayout(child)) {

				measureChildFixed(child, maxSize, maxStatusHeight);
				mStatusHeight += child.getMeasuredHeight();
				statusWidthUsed = Math.max(child.getMeasuredWidth() + getHorizontalMargins(child), 0);
				mChildState = combineMeasuredStates(mChildState, child.getMeasuredState());
			}

			// A laid-out KPI adds its width plus column padding plus small margin.
			if (statusWidthUsed > 0) {
				mFinalWidth = Math.min(statusWidthUsed, mMaxStatusSize);
				mWidthUsed += mFinalWidth;
				mWidthUsed += mColumnPadding;
				mWidthUsed += mSmallMargin;
			}

			return this;
		}
	}

	/**
	 * A {@link KpiView} used as the KPI status of the {@link ObjectHeader}
	 */
	public static class KpiItemView extends KpiView {


		public KpiItemView(Context context) {
			super(context);
		}

		public KpiItemView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public KpiItemView(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
		}

		public KpiItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
			super(context, attrs, defStyleAttr, defStyleRes);
		}

		/**
		 * Replaces the default KPI styling with the object header KPI text appearances and
		 * heights.
		 */
		@Override
		protected void init() {
			super.init();
			mUnitBottomMargin = 0;
			mHeadlineHeight = getResources().getDimension(R.dimen.kpi_unit_height);
			mSubHeadlineHeight = getResources().getDimension(R.dimen.kpi_label_height);
			setHeadlineTextAppearance(R.style.TextAppearance_Fiori_ObjectHeader_KPI_Metric);
			setSubheadlineTextAppearance(R.style.TextAppearance_Fiori_ObjectHeader_KPI_Label);
			setUnitTextAppearance(R.style.TextAppearance_Fiori_ObjectHeader_KPI_Unit);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			boolean isRtl = getLayoutDirection() == LayoutDirection.RTL;
			int width = right - left, height = getHeight();
			super.onLayout(changed, left, top, right, bottom);

			// compute the start and the right based on RTL or LTR for the subheadline on the right
			if (shouldLayout(mSubheadlineTextView)) {
				// Without progress, the label is moved to the bottom end corner: the left side in
				// RTL, the right side in LTR.
				if (!mIsProgressEnabled) {
					if (isRtl) {
						mSubheadlineTextView.layout(left, height - mSubheadlineTextView.getMeasuredHeight() - mSmallMargin,
								left + mSubheadlineTextView.getMeasuredWidth(), height);
					} else {
						mSubheadlineTextView.layout(width - mSubheadlineTextView.getMeasuredWidth(), height - mSubheadlineTextView.getMeasuredHeight() - mSmallMargin,
								width, height);
					}
				}
			}
		}
	}

	/**
	 * Label text view that defaults to a single line ending in an ellipsis unless its style
	 * already sets these.
	 */
	class LabelItem extends AppCompatTextView {

		public LabelItem(Context context) {
			this(context, null);
		}

		public LabelItem(Context context, AttributeSet attrs) {
			this(context, attrs, android.R.attr.textViewStyle);
		}

		@SuppressLint("RestrictedApi")
		public LabelItem(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
			if (getMaxLines() == -1 || getMaxLines() == Integer.MAX_VALUE) {
				setLines(1);
			}
			if (getEllipsize() == null) {
				setEllipsize(TextUtils.TruncateAt.END);
			}
		}

		/**
		 * Set the tint of the background by android color
		 *
		 * @param color the android color on the background
		 */
		public void setTint(@ColorInt int color) {
			// Tints the background drawable when present; before Android M a color filter is also
			// applied.
			if (getBackground() != null) {
				getBackground().setTint(color);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
				}
			}
		}
	}

	/**
	 * Per-child layout information associated with {@link ObjectHeader}
	 */
	public static class LayoutParams extends ObjectCell.LayoutParams {
		/**
		 * @hide Annotation for the mLayoutGroup Parameter
		 */
		@IntDef(flag = false, value = {LAYOUT_GROUP_DETAIL, LAYOUT_GROUP_LABEL, LAYOUT_GROUP_STATUS_LABEL, LAYOUT_GROUP_STATUS_KPI})
		@Retention(RetentionPolicy.SOURCE)
		public @interface LayoutGroup {
		}

		/**
		 * The view is displayed in the detail area
		 */
		public static final int LAYOUT_GROUP_DETAIL = 12;
		/**
		 * The view is displayed in the label area
		 */
		public static final int LAYOUT_GROUP_LABEL = 13;
		/**
		 * The view is displayed as a status label
		 */
		public static final int LAYOUT_GROUP_STATUS_LABEL = 14;

		/**
		 * The view is displayed as the KPI status
		 */
		public static final int LAYOUT_GROUP_STATUS_KPI = 15;


		/**
		 * The XML group attribute defaults to 1, the same value as getDefaultGroup.
		 */
		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);

			TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.ObjectHeader_Layout);
			this.setLayoutGroup(a.getInt(R.styleable.ObjectHeader_Layout_layout_header_group, 1));
			a.recycle();

		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(android.view.ViewGroup.LayoutParams other) {
			super(other);
		}

		public LayoutParams(MarginLayoutParams other) {
			super(other);
		}

		public LayoutParams(GroupLayoutParams other) {
			super(other);
		}

		@Override
		protected int getDefaultGroup() {
			return 1;
		}
	}
}
