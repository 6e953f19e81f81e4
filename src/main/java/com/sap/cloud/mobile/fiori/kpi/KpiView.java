package com.sap.cloud.mobile.fiori.kpi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.material.color.MaterialColors;
import com.sap.cloud.mobile.fiori.R;
import com.sap.cloud.mobile.fiori.common.StaticLayoutTextView;
import com.sap.cloud.mobile.fiori.object.AbstractEntityCell;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * The purpose of KpiView is to show key performance indicator with main
 * metrics, label and icon. Alternatively, it can be used with single left
 * metric and a single right unit with two alignment options: baseline and
 * center, the single progress circle graph can also be enabled.
 * </p>
 *
 * <p>
 * Code sample:
 * <p>
 *
 * <pre class="prettyprint">
 * KpiView actionItem = (KpiView) findViewById(R.id.kpi1);
 * actionItem.setMetric("500");
 * actionItem.setRightUnit("km");
 * actionItem.setLabel("Distance");
 * actionItem.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
 *
 * KpiView actionItem2 = (KpiView) findViewById(R.id.kpi2);
 * actionItem2.setMetric("1000");
 * actionItem2.setRightUnit("kg");
 * actionItem2.setLabel("Weight");
 * actionItem2.setIcon(getContext().getResources().getDrawable(com.sap.cloud.mobile.fiori.R.drawable.fiori_emoji_puke, getContext().getTheme()));
 * actionItem2.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
 *
 * KpiView actionItem3 = (KpiView) findViewById(R.id.kpi3);
 * actionItem3.setIsProgressEnabled(true);
 * actionItem3.setLabel("Progress");
 * </pre>
 */
public class KpiView extends AbstractEntityCell {
    private static final Logger logger = LoggerFactory.getLogger(KpiView.class);

    // member variable for dealing with single metric layout
    protected CharSequence mMetric;

    protected CharSequence mLeftUnit;

    protected CharSequence mRightUnit;

    protected CharSequence mLabel;

    // member variables for dealing with the single left metric layout
    protected CharSequence mLeftMetric;

    protected StaticLayout mLeftMetricLayout;

    protected StaticLayout mLeftUnitLayout;

    protected StaticLayout mRightUnitLayout;

    // member variables for the views of single left metric layout
    protected StaticLayoutTextView mLeftMetricView;

    protected StaticLayoutTextView mLeftUnitView;

    protected StaticLayoutTextView mRightUnitView;

    // horizontal spacing between the metrics, units and icon
    protected float mUnitMargin;

    // height of unit
    protected float mUnitHeight;

    protected float mIconSize;

    // distance between the bottom of unit text and the bottom of the entire item
    protected float mUnitBottomMargin;

    // distance between the bottom of icon and the bottom of the entire item
    protected float mIconBottomMargin;

    protected int mMinWidth;

    protected int mMaxWidth;

    // width of metric when placed next to left unit
    // only used in progress bar mode
    protected float mTotalMetricUnitWidth;

    // max value allowed in case of very big number
    // only used in progress bar mode
    protected int mValueMaxWidth;

    // circle properties. used to draw progress view
    protected float mCircleRadius; // the radius of progress view circle

    protected float mCircleStrokeWidth;

    protected float mCircleBottomMargin;

    // by default, always shows bar specified by inactive paint
    private Paint mInactivePaint;

    private Paint mActivePaint;

    // specify if the KpiView is in progress mode or not
    protected boolean mIsProgressEnabled;

    private boolean mCachedIsProgressEnabled;

    // value from styled attributes is cached because KpiView may not be in its
    // final state
    // when the properties set by styled attributes are initialized, e.g. the
    // value should
    // dependent on mIsProgressEnabled. In this case, we should cache the value from
    // attributes
    // and use it as the value that will be set after mIsProgressEnabled is
    // initialized.
    private CharSequence mCachedMetric;

    private CharSequence mCachedLabel;

    private CharSequence mCachedLeftUnit;

    private CharSequence mCachedRightUnit;

    private Drawable mCachedIcon;

    private CharSequence mCachedLeftMetric;

    private int mCachedMetricTextAppearance;

    private int mCachedUnitTextAppearance;

    private int mCachedLabelTextAppearance;

    private int mCachedMetricProgressTextAppearance;

    private int mCachedUnitProgressTextAppearance;

    protected int mMetricTextAppearance;

    protected int mUnitTextAppearance;

    protected int mMetricProgressTextAppearance;

    protected int mUnitProgressTextAppearance;

    protected int mLabelTextAppearance;

    protected TextPaint mHeadlinePaint;

    protected TextPaint mSubheadlinePaint;

    protected TextPaint mUnitPaint;

    protected Drawable mIcon;

    private RectF mRect;

    /**
     * Default constructor with a fixed style.
     *
     * @param context The application environment.It must be not null.
     */
    public KpiView(Context context) {
        this(context, null);
    }

    /**
     * Default constructor.
     *
     * @param context The application environment.It must be not null.
     * @param attrs   The attributes of the XML tag that is inflating KpiView.
     */
    public KpiView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.kpiViewStyle);
    }

    /**
     * Creates a new KpiView instance
     *
     * @param context      The current context.
     * @param attrs        The attributes of the XML tag that is inflating KpiView.
     * @param defStyleAttr An attribute in the current theme that contains a reference to
     *                     a style resource that supplies default values for the view. Can be 0 to
     *                     not look for defaults.
     */
    public KpiView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.KpiView);
    }

    /**
     * Creates a new KpiView instance
     *
     * @param context      The current context.
     * @param attrs        The attributes of the XML tag that is inflating KpiView.
     * @param defStyleAttr An attribute in the current theme that contains a reference to
     *                     a style resource that supplies default values for the view. Can be 0 to
     *                     not look for defaults.
     * @param defStyleRes  A resource identifier of a style resource that supplies default
     *                     values for the view, used only if defStyleAttr is 0 or can not be
     *                     found in the theme. Can be 0 to not look for defaults.
     */
    public KpiView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Order matters: init() consumes the fields cached by initializeStyledAttributes, so the
        // attributes must be read first.
        initializeStyledAttributes(attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Initialize the styled attributes.
     */
    protected void initializeStyledAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.KpiView, defStyleAttr, defStyleRes);

        mCachedMetric = a.getString(R.styleable.KpiView_metric);
        mCachedLeftUnit = a.getString(R.styleable.KpiView_leftUnit);
        mCachedRightUnit = a.getString(R.styleable.KpiView_rightUnit);
        mCachedLabel = a.getString(R.styleable.KpiView_kpiLabel);
        mCachedLeftMetric = a.getString(R.styleable.KpiView_leftMetric);

        // non-progress bar mode text appearances
        mCachedMetricTextAppearance = a.getResourceId(R.styleable.KpiView_metricTextAppearance, 0);
        mCachedUnitTextAppearance = a.getResourceId(R.styleable.KpiView_unitTextAppearance, 0);
        mCachedLabelTextAppearance = a.getResourceId(R.styleable.KpiView_kpiLabelTextAppearance, 0);

        // progress bar mode text appearances
        mCachedMetricProgressTextAppearance = a.getResourceId(R.styleable.KpiView_metricProgressTextAppearance, 0);
        mCachedUnitProgressTextAppearance = a.getResourceId(R.styleable.KpiView_unitProgressTextAppearance, 0);

        mCachedIcon = a.getDrawable(R.styleable.KpiView_icon);

        mCachedIsProgressEnabled = a.getBoolean(R.styleable.KpiView_kpiProgressEnabled, false);

        // The TypedArray must be recycled once read; no value is taken from it after this.
        a.recycle();
    }

    /**
     * Initialize the KpiView.
     */
    protected void init() {
        // The mode is switched first so that the mode-dependent heights, max width and alignment
        // are in place before any text layout is built below.
        setIsProgressEnabled(mCachedIsProgressEnabled);

        // initialize dimension values
        // headline, subheadline
        mHeadlineHeight = mIsProgressEnabled ?
                getResources().getDimension(R.dimen.kpi_metric_progress_height)
                : getResources().getDimension(R.dimen.kpi_metric_height);
        mSubHeadlineHeight = getResources().getDimension(R.dimen.kpi_label_height);

        // metric, unit
        mUnitHeight = mIsProgressEnabled ?
                getResources().getDimension(R.dimen.kpi_unit_progress_height)
                : getResources().getDimension(R.dimen.kpi_unit_height);
        mUnitMargin = getResources().getDimension(R.dimen.kpi_unit_margin);
        mUnitBottomMargin = getResources().getDimension(R.dimen.kpi_unit_bottom_margin);

        mIconSize = getResources().getDimension(R.dimen.kpi_icon_size);
        mIconBottomMargin = getResources().getDimension(R.dimen.kpi_icon_bottom_margin);
        mMinWidth = (int) getResources().getDimension(R.dimen.kpi_min_width);
        mMaxWidth = (int) getResources().getDimension(R.dimen.kpi_max_width);
        mValueMaxWidth = (int) getResources().getDimension(R.dimen.kpi_progress_value_max_width);

        mCircleRadius = getResources().getDimension(R.dimen.kpi_circle_radius);
        mCircleBottomMargin = getResources().getDimension(R.dimen.kpi_circle_bottom_margin);
        mCircleStrokeWidth = getResources().getDimension(R.dimen.kpi_circle_stroke_width);

        // initialize content attributes
        setSubheadlineTextAppearance(mCachedLabelTextAppearance);

        mMetricTextAppearance = mCachedMetricTextAppearance;
        mUnitTextAppearance = mCachedUnitTextAppearance;
        mMetricProgressTextAppearance = mCachedMetricProgressTextAppearance;
        mUnitProgressTextAppearance = mCachedUnitProgressTextAppearance;

        // setIsProgressEnabled ran before the appearance fields above were copied from the cache,
        // so the appearances are applied again here for the chosen mode.
        if (mIsProgressEnabled) {
            setHeadlineTextAppearance(mMetricProgressTextAppearance);
            setUnitTextAppearance(mUnitProgressTextAppearance);
        } else {
            setHeadlineTextAppearance(mMetricTextAppearance);
            setUnitTextAppearance(mUnitTextAppearance);
        }
        // Content is set only after the paints exist, so each layout is built with its final text
        // appearance.
        setMetric(mCachedMetric);
        setLeftUnit(mCachedLeftUnit);
        setRightUnit(mCachedRightUnit);
        setLabel(mCachedLabel);
        setLeftMetric(mCachedLeftMetric);
        setIcon(mCachedIcon);

        setMinimumWidth(mMinWidth);

        // code for progress view
        mInactivePaint = new Paint();
        mInactivePaint.setStyle(Paint.Style.STROKE);
        mInactivePaint.setAntiAlias(true);
        mInactivePaint.setStrokeWidth(mCircleStrokeWidth);
        mInactivePaint.setColor(MaterialColors.getColor(this, R.attr.sap_fiori_color_kpi_inactive_circle,
                ContextCompat.getColor(getContext(), R.color.kpi_inactive_circle)));

        mActivePaint = new Paint();
        mActivePaint.setStyle(Paint.Style.STROKE);
        mActivePaint.setAntiAlias(true);
        mActivePaint.setStrokeWidth(mCircleStrokeWidth);
        mActivePaint.setColor(MaterialColors.getColor(this, R.attr.sap_fiori_color_kpi_active_circle,
                ContextCompat.getColor(getContext(), R.color.kpi_active_circle)));

        // Needed so onDraw runs and the progress circle is painted.
        setWillNotDraw(false);
    }

    /**
     * Sets whether the progress circle is shown. Switches the metric and unit heights,
     * the max width, the text appearances and the text alignment to the ones of the
     * chosen mode.
     *
     * @param isProgressEnabled indicates if progressEnabled is true or not
     */
    public void setIsProgressEnabled(boolean isProgressEnabled) {
        // Only the fields are switched here; nothing calls requestLayout, so the new sizes apply
        // at the next measure pass.
        mIsProgressEnabled = isProgressEnabled;
        if (isProgressEnabled) {
            mHeadlineHeight = getResources().getDimension(R.dimen.kpi_metric_progress_height);
            mUnitHeight = getResources().getDimension(R.dimen.kpi_unit_progress_height);
            // This replaces any value given to setMaxWidth, so setMaxWidth has to be called after
            // the mode is chosen.
            mMaxWidth = (int) getResources().getDimension(R.dimen.kpi_progress_max_width);

            setHeadlineTextAppearance(mMetricProgressTextAppearance);
            setUnitTextAppearance(mUnitProgressTextAppearance);
            // Progress mode forces centered text, and the other mode resets it to inherit, so an
            // earlier setTextAlignment call is replaced.
            setTextAlignment(TEXT_ALIGNMENT_CENTER);
        } else {
            mHeadlineHeight = getResources().getDimension(R.dimen.kpi_metric_height);
            mUnitHeight = getResources().getDimension(R.dimen.kpi_unit_height);
            mMaxWidth = (int) getResources().getDimension(R.dimen.kpi_max_width);

            setHeadlineTextAppearance(mMetricTextAppearance);
            setUnitTextAppearance(mUnitTextAppearance);
            setTextAlignment(TEXT_ALIGNMENT_INHERIT);
        }
    }

    /**
     * Returns whether the progress mode is enabled.
     *
     * @return indicates if progressEnabled is true or not
     */
    public boolean getIsProgressEnabled() {
        return mIsProgressEnabled;
    }

    /**
     * Sets the metric value for KPI View. This metric plays the role as main
     * headline.
     *
     * @param metric The main metric of the KPI view.
     */
    public void setMetric(CharSequence metric) {
        mMetric = metric;
        super.setHeadline(metric);
    }

    /**
     * Gets the metric value currently set in headline.
     *
     * @return the headline metric value
     */
    public CharSequence getMetric() {
        return mMetric;
    }

    /**
     * Gets the view of metric
     *
     * @return the view of metric
     */
    public View getMetricView() {
        return mHeadlineTextView;
    }

    /**
     * Sets the text for KPI label.
     *
     * @param label The label text of the KPI view.
     */
    public void setLabel(CharSequence label) {
        mLabel = label;
        super.setSubheadline(label);
    }

    /**
     * Gets the label currently set.
     *
     * @return the label
     */
    public CharSequence getLabel() {
        return mLabel;
    }

    /**
     * Sets the drawable on end/right of KPI View.
     *
     * @param icon The drawable for the KPI View.
     */
    public void setIcon(Drawable icon) {
        mIcon = icon;
        super.setDetailImage(icon);
    }

    /**
     * Gets the drawable currently set on end/right of KPI View.
     *
     * @return the drawable on end/right of KPI View
     */
    public Drawable getIcon() {
        return mIcon;
    }

    /**
     * Sets the icon description text from resource id.
     *
     * @param resId Intended KPI detail image description resource id.
     */
    public void setIconDescription(int resId) {
        super.setDetailImageDescription(resId);
    }

    /**
     * Sets the icon description text from string.
     *
     * @param description CharSequence of description text.
     */
    public void setIconDescription(CharSequence description) {
        super.setDetailImageDescription(description);
    }

    // methods for single left metric layout

    /**
     * <p>
     * {@link #setLeftUnit(CharSequence)} provides the UIs of left unit described
     * above, and leftUnit is the real contents to be shown. This method shall be
     * used ONLY IF at least one group of metric, leftUnit, rightUnit and
     * {@link #setLeftMetric} is to be shown in the view, and they must be placed in
     * particular style described above, otherwise this method is NOT suggested.
     * </p>
     *
     * <p>
     * Unlike {@link #setMetric(CharSequence)} that shows the main metric and
     * {@link #setLabel(CharSequence)} that shows a small label below main metric, a
     * small leftUnit will be put on the left of and approximately in the baseline
     * relative to metric value. (view : [leftUnit][metric][rightUnit]). Note we
     * only support ONE simple set of metric, left unit and right unit. This is NOT
     * KpiGroup which can address multiple metrics, leftUnits and rightUnits.
     * </p>
     *
     * @param leftUnit small left unit besides metric
     */
    public void setLeftUnit(CharSequence leftUnit) {
        // TextUtils.equals treats two nulls as equal, so a null unit on a fresh view returns here
        // and no left unit view is configured.
        if (TextUtils.equals(mLeftUnit, leftUnit)) {
            return;
        }
        mLeftUnit = leftUnit;
        configureLeftUnitLayout();
        mLeftUnitView.requestLayout();
        mLeftUnitView.invalidate();
    }

    /**
     * Gets the left unit currently set.
     *
     * @return the leftUnit
     */
    public CharSequence getLeftUnit() {
        return mLeftUnit;
    }

    /**
     * Gets the view of leftUnit.
     *
     * @return the view of leftUnit
     */
    public View getLeftUnitView() {
        return mLeftUnitView;
    }

    /**
     * Sets the small right unit shown after the metric.
     *
     * @param rightUnit small right unit besides metric
     */
    public void setRightUnit(CharSequence rightUnit) {
        // As with the left unit, an unchanged or still-null value returns before the view is
        // configured.
        if (TextUtils.equals(mRightUnit, rightUnit)) {
            return;
        }
        mRightUnit = rightUnit;
        configureRightUnitLayout();
        mRightUnitView.requestLayout();
        mRightUnitView.invalidate();
    }

    /**
     * Gets the right unit set by {@link #setRightUnit(CharSequence)}.
     *
     * @return the rightUnit
     */
    public CharSequence getRightUnit() {
        return mRightUnit;
    }

    /**
     * Gets the view of rightUnit.
     *
     * @return the view of rightUnit
     */
    public View getRightUnitView() {
        return mRightUnitView;
    }

    /**
     * <p>
     * {@link #setLeftMetric(CharSequence)} shall be used ONLY IF at least one group
     * of metric, leftUnit, rightUnit and leftMetric is to be shown in the view, and
     * they must be placed in particular style described above, otherwise this method
     * is NOT suggested.
     * </p>
     *
     * @param leftMetric when displaying a fraction metric, e.g. "90 / 360" or "top/100"
     *                   the leftMetric will be the "90" or "top", and "360" or "100" is the main metric
     */
    public void setLeftMetric(CharSequence leftMetric) {
        // As with the units, an unchanged or still-null value returns before the view is
        // configured.
        if (TextUtils.equals(mLeftMetric, leftMetric)) {
            return;
        }
        mLeftMetric = leftMetric;
        configureLeftMetricLayout();
        mLeftMetricView.requestLayout();
        mLeftMetricView.invalidate();
    }

    /**
     * Gets the leftMetric value set by {@link #setLeftMetric(CharSequence)}.
     *
     * @return the leftMetric
     */
    public CharSequence getLeftMetric() {
        return mLeftMetric;
    }

    /**
     * Gets the view of leftMetric.
     *
     * @return the view of leftMetric
     */
    public View getLeftMetricView() {
        return mLeftMetricView;
    }

    /**
     * Sets a custom inactive {@link Paint} to be used when drawing the progress
     * view.
     *
     * @param paint The inactive paint used by {@link KpiView}
     */
    public void setInactivePaint(Paint paint) {
        mInactivePaint = paint;
        invalidate();
    }

    /**
     * Sets a custom active {@link Paint} to be used when drawing the progress view.
     *
     * @param paint The active paint used by {@link KpiView}
     */
    public void setActivePaint(Paint paint) {
        mActivePaint = paint;
        invalidate();
    }

    /**
     * Sets the color of inactive {@link Paint} to be used when drawing the progress
     * view.
     *
     * @param color The color of inactive paint used by {@link KpiView}
     */
    public void setInactivePaintColor(int color) {
        // This changes the current paint, which may be one passed to setInactivePaint.
        mInactivePaint.setColor(color);
        invalidate();
    }

    /**
     * Sets the color of active {@link Paint} to be used when drawing the progress
     * view.
     *
     * @param color The color of active paint used by {@link KpiView}
     */
    public void setActivePaintColor(int color) {
        // This changes the current paint, which may be one passed to setActivePaint.
        mActivePaint.setColor(color);
        invalidate();
    }

    /**
     * Gets the headlinePaint.
     *
     * @return the headlinePaint
     */
    @Override
    public TextPaint getHeadlinePaint() {
        return mHeadlinePaint;
    }

    /**
     * Gets the subheadlinePaint.
     *
     * @return the subheadlinePaint
     */
    @Override
    public TextPaint getSubheadlinePaint() {
        return mSubheadlinePaint;
    }

    /**
     * Gets the unitPaint.
     *
     * @return the unitPaint
     */
    public TextPaint getUnitPaint() {
        return mUnitPaint;
    }

    /**
     * Gets the mInactivePaint
     *
     * @return the mInactivePaint
     */
    public Paint getInactivePaint() {
        return mInactivePaint;
    }

    /**
     * Gets the mActivePaint
     *
     * @return the mActivePaint
     */
    public Paint getActivePaint() {
        return mActivePaint;
    }

    /**
     * Sets the headline text appearance.
     *
     * @param headlineTextAppearance The headline text appearance in resource id.
     */
    @Override
    public void setHeadlineTextAppearance(int headlineTextAppearance) {
        mHeadlineTextAppearance = headlineTextAppearance;
        // The paint is always rebuilt; the layout is rebuilt only once a metric is set, otherwise
        // it is built when the metric arrives.
        mHeadlinePaint = createTextPaint(mHeadlineTextAppearance);

        // re-configure text layout AND redraw
        if (mMetric != null) {
            configureHeadlineLayout();
            mHeadlineTextView.invalidate();
        }
    }

    /**
     * Sets the subheadline text appearance.
     *
     * @param subheadlineTextAppearance The subheadline text appearance in resource id.
     */
    @Override
    public void setSubheadlineTextAppearance(int subheadlineTextAppearance) {
        mSubheadlineTextAppearance = subheadlineTextAppearance;
        mSubheadlinePaint = createTextPaint(mSubheadlineTextAppearance);

        // re-configure text layout AND redraw
        if (mLabel != null) {
            configureSubheadlineLayout();
            mSubheadlineTextView.invalidate();
        }
    }

    /**
     * Sets the unit text appearance.
     *
     * @param unitTextAppearance The unit text appearance in resource id.
     */
    public void setUnitTextAppearance(int unitTextAppearance) {
        mUnitTextAppearance = unitTextAppearance;
        // During init this runs before the units are set, so both null checks below skip and only
        // the paint is created.
        mUnitPaint = createTextPaint(mUnitTextAppearance);

        // re-configure leftUnit text layout AND redraw
        if (mLeftUnit != null) {
            configureLeftUnitLayout();
            mLeftUnitView.invalidate();
        }
        // re-configure rightUnit text layout AND redraw
        if (mRightUnit != null) {
            configureRightUnitLayout();
            mRightUnitView.invalidate();
        }
    }

    /**
     * Sets the text layout of headline label.
     */
    @Override
    protected void configureHeadlineLayout() {
        // The metric is limited to one line at the headline height; the width comes from
        // mTitleWidth as set by onMeasure.
        mHeadlineLayout = obtainStaticLayout(mMetric, mHeadlinePaint, getTitleWidth(), 1, mHeadlineHeight);
        mHeadlineTextView = setTextView(mHeadlineTextView, mHeadlineLayout);
        mHeadlineTextView.setPadding(0, 0, 0, mHeadlinePaddingBottom);
        mHeadlineTextView.setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Sets the text layout of subheadline label.
     */
    @Override
    protected void configureSubheadlineLayout() {
        // The label may wrap to at most two lines.
        mSubheadlineLayout = obtainStaticLayout(mLabel, mSubheadlinePaint, getTitleWidth(), 2, mSubHeadlineHeight);
        mSubheadlineTextView = setTextView(mSubheadlineTextView, mSubheadlineLayout);
        mSubheadlineTextView.setPadding(0, 0, 0, mSubHeadlinePaddingBottom);
        mSubheadlineTextView.setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Sets the text layout of leftUnit label.
     */
    protected void configureLeftUnitLayout() {
        // An empty or null unit builds its layout with the unit paint, as the right unit does.
        if (!TextUtils.isEmpty(mLeftUnit)) {
            // mLeftUnit is not empty
            if (TextUtils.equals("/", mLeftUnit)) {
                // The divide symbol uses the headline paint and height so that it
                // aligns with the metrics around it.
                mLeftUnitLayout = obtainStaticLayout(mLeftUnit, mHeadlinePaint, getTitleWidth(), 1, mHeadlineHeight);
            } else {
                mLeftUnitLayout = obtainStaticLayout(mLeftUnit, mUnitPaint, getTitleWidth(), 1, mUnitHeight);
            }
        } else {
            mLeftUnitLayout = obtainStaticLayout(mLeftUnit, mUnitPaint, getTitleWidth(), 1, mUnitHeight);
        }
        mLeftUnitView = setTextView(mLeftUnitView, mLeftUnitLayout);
        mLeftUnitView.setPadding(0, 0, 0, 0);
        mLeftUnitView.setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Sets the text layout of rightUnit label.
     */
    protected void configureRightUnitLayout() {
        mRightUnitLayout = obtainStaticLayout(mRightUnit, mUnitPaint, getTitleWidth(), 1, mUnitHeight);
        mRightUnitView = setTextView(mRightUnitView, mRightUnitLayout);
        mRightUnitView.setPadding(0, 0, 0, 0);
        mRightUnitView.setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Sets the text layout of leftMetric label.
     */
    protected void configureLeftMetricLayout() {
        mLeftMetricLayout = obtainStaticLayout(mLeftMetric, mHeadlinePaint, getTitleWidth(), 1, mHeadlineHeight);
        mLeftMetricView = setTextView(mLeftMetricView, mLeftMetricLayout);
        mLeftMetricView.setPadding(0, 0, 0, 0);
        mLeftMetricView.setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Sets the max width of the view.
     *
     * @param maxWidth set max width
     */
    public void setMaxWidth(int maxWidth) {
        // No requestLayout here; the value is used at the next measure, and changing the progress
        // mode overwrites it.
        mMaxWidth = maxWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int currentHeight = 0;
        int maxRequiredWidth = 0;

        // measure
        // [left metric (headline part)][left unit][metric][right unit][label]
        if (mMetric != null) {
            // mTitleWidth is set to the exact text width before each configure call so
            // getTitleWidth() sizes that layout to fit its own text.
            mTitleWidth = (int) mHeadlinePaint.measureText(mMetric.toString());
            configureHeadlineLayout();
        }
        if (shouldLayout(mHeadlineTextView)) {
            measureTextLayout(mHeadlineTextView, getTitleWidth());
            maxRequiredWidth += mHeadlineTextView.getMeasuredWidth();
            // The headline adds its height less kpi_text_offset, plus mTinyMargin as the gap above
            // the label.
            currentHeight += (int) (mHeadlineTextView.getMeasuredHeight() - getResources().getDimension(R.dimen.kpi_text_offset)
                    + mTinyMargin);
            // The left metric shares the headline row, so it is only measured when the headline is
            // laid out.
            if (mLeftMetric != null) {
                mTitleWidth = (int) mHeadlinePaint.measureText(mLeftMetric.toString());
                configureLeftMetricLayout();
            }
            if (shouldLayout(mLeftMetricView)) {
                measureTextLayout(mLeftMetricView, getTitleWidth());
                maxRequiredWidth += mLeftMetricView.getMeasuredWidth() + mUnitMargin;
            }
        }

        if (mLeftUnit != null) {
            if (TextUtils.equals("/", mLeftUnit)) {
                // The divide symbol is measured with the headline paint, the same
                // paint its layout is created with.
                mTitleWidth = (int) mHeadlinePaint.measureText(mLeftUnit.toString());
            } else {
                mTitleWidth = (int) mUnitPaint.measureText(mLeftUnit.toString());
            }
            configureLeftUnitLayout();
        }
        // An icon takes the left unit slot: when the avatar stack is shown the left unit is not
        // counted, matching the else-if order in onLayout.
        if (shouldLayout(mAvatarStack)) {
            maxRequiredWidth += mIconSize + mUnitMargin;
        } else if (shouldLayout(mLeftUnitView)) {
            measureTextLayout(mLeftUnitView, getTitleWidth());
            maxRequiredWidth += mLeftUnitView.getMeasuredWidth() + mUnitMargin;
        }

        if (mRightUnit != null) {
            mTitleWidth = (int) mUnitPaint.measureText(mRightUnit.toString());
            configureRightUnitLayout();
        }
        if (shouldLayout(mRightUnitView)) {
            measureTextLayout(mRightUnitView, getTitleWidth());
            maxRequiredWidth += mRightUnitView.getMeasuredWidth() + mUnitMargin;
        }

        // store the real width left, when drawing single metric
        mTotalMetricUnitWidth = Math.min(maxRequiredWidth, mValueMaxWidth);

        if (mLabel != null) {
            // First pass wraps the label at no more than mMaxWidth.
            mTitleWidth = Math.min(mMaxWidth, (int) mSubheadlinePaint.measureText(mLabel.toString()));
            configureSubheadlineLayout();
        }
        if (shouldLayout(mSubheadlineTextView)) {
            // for subheadline, the logic below is used to make sure subheadline is in a good
            // shape :
            // line wrap-ed on words appropriate places and as compact as possible.
            float labelMeasureWidth = 0;
            Layout layout = mSubheadlineTextView.getStaticLayout();
            for (int i = 0, count = layout.getLineCount(); i < count; i++) {
                labelMeasureWidth = Math.max(labelMeasureWidth, layout.getLineWidth(i));
            }
            // Second pass shrinks the width to the widest wrapped line. Example: a 300 px label at
            // max 200 wraps into lines of 180 and 110, so the label is rebuilt at 181 and keeps
            // the same breaks without trailing space.
            mTitleWidth = (int) labelMeasureWidth + 1; // +1 for rounding errors.

            // Calling obtainStaticLayout now allows to set maxLines = 2 to the label.
            configureSubheadlineLayout();
            measureTextLayout(mSubheadlineTextView, getTitleWidth());

            // The label sits on its own row, so the width is the larger of the row and the label,
            // not their sum.
            maxRequiredWidth = Math.max(maxRequiredWidth, mSubheadlineTextView.getMeasuredWidth());
            currentHeight += mSubheadlineTextView.getMeasuredHeight();
        }

        int maxWidth = Math.min(maxRequiredWidth, mMaxWidth);
        if (mIsProgressEnabled) {
            // KPI view always set the width to max, and place content in the center
            maxWidth = mMaxWidth;
            // In progress mode the size no longer depends on the text: width is mMaxWidth and
            // height is the circle area plus its margin plus the label.
            currentHeight = (int) (getResources().getDimension(R.dimen.kpi_progress_max_width) + mCircleBottomMargin + mSubheadlineTextView.getMeasuredHeight());
        }
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(currentHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are placed from the bottom up: the label first, then the metric row whose
        // bottom edge is currentTop.
        boolean isRtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        float totalMetricUnitWidth = mTotalMetricUnitWidth;
        // current left and right
        int rightPos = (right - left);
        int leftPos = 0;

        int viewHeight = getHeight();
        // bottom of the metric line, the full height when there is no label
        int currentTop = viewHeight;

        if (shouldLayout(mSubheadlineTextView)) {
            // layout label
            int measuredWidth = mSubheadlineTextView.getMeasuredWidth();
            if (mIsProgressEnabled) {
                int centerAlignWidth = (rightPos - measuredWidth) / 2;
                mSubheadlineTextView.layout(leftPos + centerAlignWidth, viewHeight - mSubheadlineTextView.getMeasuredHeight(),
                        rightPos - centerAlignWidth, viewHeight);
            } else {
                if (isRtl) {
                    mSubheadlineTextView.layout(rightPos - measuredWidth, viewHeight - mSubheadlineTextView.getMeasuredHeight(), rightPos, viewHeight);
                } else {
                    mSubheadlineTextView.layout(leftPos, viewHeight - mSubheadlineTextView.getMeasuredHeight(), leftPos + measuredWidth, viewHeight);
                }
            }
            if (mIsProgressEnabled) {
                // Align ProgressView circles and metrics vertically
                float h = mCircleStrokeWidth + mCircleRadius * 2;
                float headlineHeight = mHeadlineTextView != null ? mHeadlineTextView.getMeasuredHeight()
                        - getResources().getDimension(R.dimen.kpi_text_offset) : mHeadlineHeight;
                // Centers the metric row in the ring. Example: ring outer size h = 60 and metric
                // height 30 put the row bottom 15 above the bottom of the ring.
                currentTop = (int) (viewHeight - (mSubheadlineTextView.getMeasuredHeight()
                        + mCircleBottomMargin
                        + (h
                        - headlineHeight)
                        / 2)); // For values on the same line of the circle
            } else {
                // Outside progress mode the row sits just above the label, separated by
                // mTinyMargin.
                currentTop = viewHeight - mSubheadlineTextView.getMeasuredHeight() - mTinyMargin;
            }
        }

        if (mIsProgressEnabled) {
            if (!isRtl) {
                // Centers the row in progress mode. Example: width 120 and row budget 80 give a 20
                // px inset; RTL moves the right edge in by the same amount.
                leftPos = (int) (rightPos - mTotalMetricUnitWidth) / 2;
            } else {
                rightPos -= (int) (rightPos - mTotalMetricUnitWidth) / 2;
            }
        }
        if (shouldLayout(mLeftMetricView)) {
            // layout leftMetric
            int measuredWidth = mLeftMetricView.getMeasuredWidth();
            if (mIsProgressEnabled) {
                // In progress mode each element is clamped to the budget left over and then
                // subtracts its width plus margin, so the row never exceeds mTotalMetricUnitWidth.
                measuredWidth = Math.min(measuredWidth, (int) mTotalMetricUnitWidth);
                mTotalMetricUnitWidth -= (measuredWidth + mUnitMargin);
            }
            // leftMetric is used on the same line of metric, so they should be layout
            // in similar position
            int adjustedTop = (int) (currentTop - mLeftMetricView.getMeasuredHeight()
                    + getResources().getDimension(R.dimen.kpi_text_offset));
            if (isRtl) {
                mLeftMetricView.layout(rightPos - measuredWidth, adjustedTop, rightPos, currentTop);
                rightPos -= measuredWidth + mUnitMargin;
            } else {
                mLeftMetricView.layout(leftPos, adjustedTop, leftPos + measuredWidth, currentTop);
                leftPos += measuredWidth + mUnitMargin;
            }
        }

        if (shouldLayout(mAvatarStack)) {
            // layout icon
            float avatarsWidth = mIconSize;
            if (mIsProgressEnabled) {
                avatarsWidth = Math.min(avatarsWidth, (int) mTotalMetricUnitWidth);
                mTotalMetricUnitWidth -= (avatarsWidth + mUnitMargin);
            }

            // The avatar image is resized to the possibly clamped slot width.
            if (mAvatarStack.getAvatar(0) != null)
                mAvatarStack.getAvatar(0).setImageSize((int) avatarsWidth);

            if (isRtl) {
                mAvatarStack.layout((int) (rightPos - avatarsWidth),
                        (int) ((currentTop - mIconBottomMargin - mIconSize)),
                        rightPos, (int) (currentTop - mIconBottomMargin));
                rightPos -= avatarsWidth + mUnitMargin;
            } else {
                // The icon bottom sits mIconBottomMargin above the row bottom.
                mAvatarStack.layout(leftPos, (int) (currentTop - mIconBottomMargin - mIconSize), (int) (leftPos + avatarsWidth), (int) (currentTop - mIconBottomMargin));
                leftPos += avatarsWidth + mUnitMargin;

            }
        } else if (shouldLayout(mLeftUnitView)) {
            // layout leftUnit
            int measuredWidth = mLeftUnitView.getMeasuredWidth();
            if (mIsProgressEnabled) {
                measuredWidth = Math.min(measuredWidth, (int) mTotalMetricUnitWidth);
                mTotalMetricUnitWidth -= (measuredWidth + mUnitMargin);
            }
            if (isRtl) {
                // A "/" divider is sized and placed like a metric, bottom at currentTop; other
                // units sit mUnitBottomMargin higher.
                if (TextUtils.equals("/", mLeftUnit)) {
                    float headlineHeight = mHeadlineTextView != null ? mHeadlineTextView.getMeasuredHeight()
                            - getResources().getDimension(R.dimen.kpi_text_offset) : mHeadlineHeight;
                    int adjustedTop = (int) (currentTop - headlineHeight);
                    mLeftUnitView.layout(rightPos - measuredWidth, adjustedTop, rightPos, currentTop);
                } else {
                    float adjustedTop = currentTop - mLeftUnitView.getMeasuredHeight()
                            + getResources().getDimension(R.dimen.kpi_text_offset)
                            - mUnitBottomMargin;
                    mLeftUnitView.layout(rightPos - measuredWidth, (int) adjustedTop, rightPos, (int) (currentTop - mUnitBottomMargin));
                }
                rightPos -= measuredWidth + mUnitMargin;
            } else {
                if (TextUtils.equals("/", mLeftUnit)) {
                    float headlineHeight = mHeadlineTextView != null ? mHeadlineTextView.getMeasuredHeight()
                            - getResources().getDimension(R.dimen.kpi_text_offset) : mHeadlineHeight;
                    int adjustedTop = (int) (currentTop - headlineHeight);
                    mLeftUnitView.layout(leftPos, adjustedTop, leftPos + measuredWidth, currentTop);
                } else {
                    float adjustedTop = currentTop - mLeftUnitView.getMeasuredHeight()
                            + getResources().getDimension(R.dimen.kpi_text_offset)
                            - mUnitBottomMargin;
                    mLeftUnitView.layout(leftPos, (int) adjustedTop, leftPos + measuredWidth, (int) (currentTop - mUnitBottomMargin));
                }
                leftPos += measuredWidth + mUnitMargin;

            }
        }

        if (shouldLayout(mHeadlineTextView)) {
            // layout metric
            int measuredWidth = mHeadlineTextView.getMeasuredWidth();
            if (mIsProgressEnabled) {
                measuredWidth = Math.min(measuredWidth, (int) mTotalMetricUnitWidth);
                mTotalMetricUnitWidth -= (measuredWidth + mUnitMargin);
            }
            // metric is used on the same line of leftMetric, so they should be layout
            // in similar position
            int adjustedTop = (int) (currentTop - mHeadlineTextView.getMeasuredHeight()
                    + getResources().getDimension(R.dimen.kpi_text_offset));
            if (isRtl) {
                mHeadlineTextView.layout(rightPos - measuredWidth, adjustedTop, rightPos, currentTop);
                rightPos -= measuredWidth + mUnitMargin;
            } else {
                mHeadlineTextView.layout(leftPos, adjustedTop, leftPos + measuredWidth, currentTop);
                leftPos += measuredWidth + mUnitMargin;
            }
        }

        if (shouldLayout(mRightUnitView)) {
            // layout rightUnit
            int measuredWidth = mRightUnitView.getMeasuredWidth();
            if (mIsProgressEnabled) {
                measuredWidth = Math.min(measuredWidth, (int) mTotalMetricUnitWidth);
                // The right unit is the last element, so no trailing margin is subtracted.
                mTotalMetricUnitWidth -= measuredWidth;
            }
            float adjustedTop = currentTop - mRightUnitView.getMeasuredHeight()
                    + getResources().getDimension(R.dimen.kpi_text_offset)
                    - mUnitBottomMargin;
            if (isRtl) {
                mRightUnitView.layout(rightPos - measuredWidth, (int) adjustedTop, rightPos, (int) (currentTop - mUnitBottomMargin));
            } else {
                mRightUnitView.layout(leftPos, (int) adjustedTop, leftPos + measuredWidth, (int) (currentTop - mUnitBottomMargin));
            }
        }
        mTotalMetricUnitWidth = totalMetricUnitWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mIsProgressEnabled) {
            // code for progress circle draw
            float margin = mCircleStrokeWidth / 2;
            // Outer size of the ring. Example: radius 28 and stroke 4 give 60; the stroke is
            // centered on the path, so insetting the rect by 2 keeps the arc within the 0..60
            // square.
            float rectDiameter = mCircleStrokeWidth + (mCircleRadius * 2);
            // drawCircle takes a radius, and this value is kpi_circle_radius despite the variable
            // name.
            float diameter = getResources().getDimension(R.dimen.kpi_circle_radius);
            // Shifts the ring right to center it when the view is wider than
            // kpi_progress_max_width; never negative.
            float offSetX = Math.max(0, (mMaxWidth - getResources().getDimension(R.dimen.kpi_progress_max_width)) / 2);

            // Moving the rect margin distance from the inner boundary of the circle in
            // order to enclose the ring of the circle.
            if (mRect == null) {
                mRect = new RectF();
            }
            mRect.set(margin + offSetX, margin, rectDiameter - margin + offSetX, rectDiameter - margin);
            // inactive
            canvas.drawCircle(rectDiameter / 2 + offSetX, rectDiameter / 2, diameter, mInactivePaint);
            // The inactive ring has been drawn already, so a parse failure below still leaves the
            // empty ring visible.
            try {
                // Progress mode and the unit is "/", e.g. 4/100
                if (mLeftMetric != null && mMetric != null && TextUtils.equals("/", mLeftUnit)) {
                    float firstValue = Float.parseFloat(mLeftMetric.toString());
                    float secondValue = Float.parseFloat(mMetric.toString());
                    // A zero denominator draws no active arc.
                    if (secondValue != 0) {
                        float sweepValue = firstValue / secondValue;
                        // active
                        if (sweepValue >= 1) {
                            canvas.drawCircle(rectDiameter / 2 + offSetX, rectDiameter / 2, diameter, mActivePaint);
                        } else if (sweepValue > 0) {
                            // The arc starts at 12 o'clock and sweeps clockwise. Example: 4 / 100
                            // gives 0.04, a 14.4 degree arc.
                            canvas.drawArc(mRect, -90.00F, sweepValue * 360, false, mActivePaint);
                        }
                    }
                } else if (mMetric != null && TextUtils.equals("%", mRightUnit)) {
                    // circle metric%
                    float percentValue = Float.parseFloat(mMetric.toString());
                    // active
                    if (percentValue >= 100) {
                        canvas.drawCircle(rectDiameter / 2 + offSetX, rectDiameter / 2, diameter, mActivePaint);
                    } else if (percentValue > 0) {
                        // Example: 25% sweeps 90 degrees; 100 or more draws a full ring and 0 or
                        // less draws none.
                        canvas.drawArc(mRect, -90.00F, percentValue * 360 / 100, false, mActivePaint);
                    }
                }
            } catch (NumberFormatException e) {
                logger.warn("Incorrect format found, unable to convert string to float.");
            }
        }
    }

    /**
     * Gets the label lines
     *
     * @return the label lines
     */
    public int getLabelLines() {
        // Returns 0 when no label view has been created.
        if (mSubheadlineTextView != null) {
            return mSubheadlineTextView.getStaticLayout().getLineCount();
        }
        return 0;
    }
}
