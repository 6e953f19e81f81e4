package com.sap.cloud.mobile.fiori.timeline;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.sap.cloud.mobile.fiori.timeline.views.TimelineCellView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * {@code TimelineCellData} specifies the attributes of a {@link TimelineCellView} object in {@link TimelineCellProvider}.
 *
 * @see TimelineCellView
 * @see TimelineCellProvider
 */

public class TimelineCellData {
    /**
     * The size of the timeline node. Defaults to -1.
     * @see #setNodeSize(float)
     * @see #setState(TimelineCellView.TimelineCellState)
     * @see #setCellType(TimelineCellView.TimelineCellType)
     */
    private float mTimelineNodeSize = -1;

    /**
     * The default value for {@link #mDescriptionLines}.
     * @see #setDescriptionLines(int)
     */
    private int mDescriptionLines = 2;

    /**
     * The default value for {@link #mAttributeLines}.
     * @see #setAttributeLines(int)
     */
    private int mAttributeLines = 1;
    /**
     * These are indices into mTimestampInfo. TimelineCellProvider declares the same indices 0 to 4
     * for its sort and same-day checks, so the two must stay aligned.
     */
    private static final int YEAR = 0;
    private static final int MONTH = 1;
    private static final int DAY_OF_MONTH= 2;
    private static final int HOUR_OF_DAY = 3;
    private static final int MINUTE = 4;
    private static final int DAY_OF_WEEK = 5;

    /**
     * Indicates the items type of {@link TimelineCellView.TimelineCellType}.
     * This value is used by {@link TimelineCellProvider} to determine which {@link TimelineCellView.TimelineCellType} View
     * Holder to display.
     * @see #setCellType(TimelineCellView.TimelineCellType)
     */
    private TimelineCellView.TimelineCellType mCellType;

    /**
     * Indicates the states of {@link TimelineCellView.TimelineCellState}, such as DONE, UPCOMING, TODAY, MONTH, and PAST.
     * This value is used to determine which {@link TimelineCellView.TimelineCellState} View
     * to display.
     * @see #setState(TimelineCellView.TimelineCellState)
     */
    private TimelineCellView.TimelineCellState mCellState;

    /**
     * The time state of an item, used for determine the timeline line color and drawable.
     * @see #setTimeState(TimelineCellView.TimelineTimeState)
     */
    private TimelineCellView.TimelineTimeState mTimeState;

    /**
     * The timestamp type of an item, used for determine the timestamp color and drawable.
     * @see #setTimestampType(TimelineCellView.TimelineCellTimestampType)
     */
    private TimelineCellView.TimelineCellTimestampType mTimestampType;

    /**
     * Written by TimelineCellProvider: FIRST and LAST at the list ends, and BEFORE_MONTH on the
     * item just before a month marker.
     */
    private TimelineCellView.TimelineOrderType mOrderType;

    /**
     * Contains the integers for year, month, day, hour of day, minute, and day of week for a {@link #mStartDate}.
     * @see #getTimestampInfo()
     */
    private int[] mTimestampInfo = new int[6];

    /**
     * Contains the headline text. Accepts any CharSequence value,
     * including Strings, Spannables, SpannedStrings, SpannableStrings, and SpannableStringBuilders.
     * @see #setHeadline(CharSequence)
     */
    private CharSequence mHeadline;

    /**
     * Contains description text. Accepts any CharSequence value,
     * including Strings, Spannables, SpannedStrings, SpannableStrings, and SpannableStringBuilders.
     * @see #setDescription(CharSequence)
     */
    private CharSequence mDescription;

    /**
     * Contains the attribute text. Accepts any CharSequence value,
     * including Strings, Spannables, SpannedStrings, SpannableStrings, and SpannableStringBuilders.
     * @see #setAttribute(CharSequence)
     */
    private CharSequence mAttribute;
    /**
     * Contains the Date that this cell is displaying along the timeline.
     * @see #setDueDate(Date)
     */
    private Date mStartDate;
    /**
     * Equals mStartDate unless a distinct end was given. TimelineCellProvider splits a cell into
     * one cell per calendar day only when the two differ.
     */
    private Date mEndDate;

    /**
     * Contains the DateFormat used to convert {@link #mStartDate} where it should be used.
     * {@link TimelineCellProvider}.
     * @see #setDateFormat(DateFormat)
     */
    private DateFormat mDateFormatter;

    /**
     * Contains the DateFormat used to convert {@link #mStartDate} where it should be used.
     * {@link TimelineCellProvider}.
     * @see #setTimeFormat(DateFormat)
     */
    private DateFormat mTimeFormatter;

    /**
     * Contains the DateFormat used to convert {@link #mStartDate} where it should be used.
     * {@link TimelineCellProvider}.
     * @see #setDayDateFormat(DateFormat)
     */
    private DateFormat mDayDateFormatter;

    /**
     * Contains the DateFormat used to convert {@link #mStartDate} where it should be used.
     * {@link TimelineCellProvider}.
     * @see #setMonthFormat(DateFormat)
     */
    private DateFormat mMonthFormatter;

    private Drawable mDetailImage;
    /**
     * Text shown in place of mDetailImage when no image is set.
     */
    private CharSequence mDetailImageCharacter;

    /**
     * Contains the cell context, used to get string resources.
     * @see #TimelineCellData(Context)
     */
    private Context mContext;

    private int mImageOutlineShape;

    private boolean mPreserveDetailImageSpacing;

    /**
     * Contains the View that is displayed for a {@link TimelineCellView.TimelineCellState#DONE} or {@link TimelineCellView.TimelineCellState#UPCOMING} {@link TimelineCellData}. Defaults to {@code null}.
     * @see #setTimelineNode(Drawable)
     */
    private Drawable mTimelineNode;

    /**
     * Creates a new {@code TimelineCellData} whose due date is the current time.
     * @param mContext the context used to resolve string resources
     */
    public TimelineCellData(Context mContext) {
        this.mContext = mContext;
        // Setting a due date here means mTimestampInfo is filled from construction on, and the end
        // date equals the start date.
        setDueDate(Calendar.getInstance().getTime());
    }

    /**
     * The copy method defines how to create a copy of a {@code TimelineCellData} object.
     * All fields of the input object are copied to this {@code TimelineCellData} object.
     * @param data source object to copy.
     */
    public void copy(TimelineCellData data) {
        // All other fields are assigned by reference, so Drawables, CharSequences and DateFormats
        // are shared with the source. mContext is not copied; this object keeps its own.
        setCellType(data.getCellType());
        setState(data.getState());
        setTimelineNode(data.getTimelineNode());
        setNodeSize(data.getNodeSize());
        setHeadline(data.getHeadline());
        setDescriptionLines(data.getDescriptionLines());
        setDescription(data.getDescription());
        setAttributeLines(data.getAttributeLines());
        setAttribute(data.getAttribute());
        setTimestampType(data.getTimestampType());
        setTimeState(data.getTimeState());
        setOrderType(data.getOrderType());
        setDateFormat(data.getDateFormat());
        setTimeFormat(data.getTimeFormat());
        setDayDateFormat(data.getDayDateFormat());
        setMonthFormat(data.getMonthFormat());
        // The timestamp info is rebuilt from the source's start date rather than shared, so this
        // object keeps its own array. A source end equal to its start stays single-day.
        setDueDate(data.getStartDate(), data.getEndDate());
        setDetailImage(data.getDetailImage());
        setDetailImageCharacter(data.getDetailImageCharacter());
        setImageOutlineShape(data.getImageOutlineShape());
        setPreserveDetailImageSpacing(data.getPreserveDetailImageSpacing());
    }


    /**
     * Getter method for {@link #mCellType} property, which determines which View Holder the {@link TimelineCellProvider} uses.
     * @return {@link TimelineCellView.TimelineCellType} value
     */
    public TimelineCellView.TimelineCellType getCellType() { return mCellType; }

    /**
     * Setter method for {@link #mCellType} property, used to determine which View Holder to use.
     * @param mCellType {@link TimelineCellView.TimelineCellType} value
     */
    public void setCellType(TimelineCellView.TimelineCellType mCellType) { this.mCellType = mCellType; }

    /**
     * Getter method for {@link #mCellState} property, which determines the view and state for each {@link TimelineCellData} item.
     * Defaults to {@code null}.
     *
     * @return {@link TimelineCellView.TimelineCellState} value
     */
    public TimelineCellView.TimelineCellState getState() {
        return mCellState;
    }

    /**
     * Setter method for {@link #mCellState} property, used to determine view and state for each {@link TimelineCellData} item.
     * @param mCellState {@code TimelineCellView.TimelineCellState} value
     */
    public void setState(TimelineCellView.TimelineCellState mCellState) {
        // TimelineCellProvider may later rewrite this: DONE becomes PAST and UPCOMING becomes
        // PAST_UPCOMING for cells before today.
        this.mCellState = mCellState;
    }

    /**
     * Getter method for {@link #mTimelineNode} property, which determines the drawable of each {@link TimelineCellData} item.
     * Defaults to {@code null}.
     *
     * @return {@code Drawable} value
     */
    public @Nullable Drawable getTimelineNode() {
        return mTimelineNode;
    }

    /**
     * Setter method for {@link #mTimelineNode} property, used to set the image for a {@link TimelineCellView.TimelineCellState#DONE} or {@link TimelineCellView.TimelineCellState#UPCOMING} {@link TimelineCellData}.
     * Defaults to {@code null}.
     * @param mTimelineNode sets a {@code Drawable} image for the {@link TimelineCellData}.
     */
    public void setTimelineNode(@Nullable Drawable mTimelineNode) {
        this.mTimelineNode = mTimelineNode;
    }

    /**
     * Getter method for {@link #mTimelineNodeSize} property, which determines the size of the image for a {@link TimelineCellView.TimelineCellState#DONE} or {@link TimelineCellView.TimelineCellState#UPCOMING} {@link TimelineCellData}.
     * Defaults to {@code -1}.
     *
     * @return {@link #mTimelineNodeSize} value
     */
    public float getNodeSize() {
        return mTimelineNodeSize;
    }

    /**
     * Setter method for {@link #mTimelineNodeSize} property, which determines the size of the image for a {@link TimelineCellView.TimelineCellState#DONE} or {@link TimelineCellView.TimelineCellState#UPCOMING} {@link TimelineCellData}.
     * @param mTimelineNodeSize sets a {@code float} value.
     */
    public void setNodeSize(float mTimelineNodeSize) {
        this.mTimelineNodeSize = mTimelineNodeSize;
    }


    /**
     * Getter method for {@link #mHeadline} property, displayed at the top of the {@link TimelineCellData} .
     * Defaults to {@code null}.
     * @return {@link #mHeadline} value
     */
    public CharSequence getHeadline() { return mHeadline; }

    /**
     * Setter method for {@link #mHeadline} property which displays this header above the scheduled {@link #mStartDate}.
     * Defaults to {@code null}, and accepts {@code String} values, {@code Spannable}s, {@code SpannedString}s,
     * {@code SpannableString}s, and {@code SpannableStringBuilder}s.
     * @param mHeadline {@code CharSequence} value
     */
    public void setHeadline(CharSequence mHeadline) { this.mHeadline = mHeadline; }

    /**
     * Setter method for {@link #mHeadline} property which displays this header above the scheduled {@link #mStartDate}.
     * Accepts an integer for String resources. Defaults to {@code null}.
     * @param resId {@link R.string} value
     */
    public void setHeadline(@StringRes int resId) { setHeadline(mContext.getText(resId)); }

    /**
     * Getter method for {@link #mDescription} property, displayed in the {@link TimelineCellView}.
     * Defaults to {@code null}.
     * @return {@link #mDescription} value
     */
    public CharSequence getDescription() {
        return mDescription;
    }


    /**
     * Setter method for {@link #mDescription}, which is displayed in the {@link TimelineCellView}. Defaults to {@code null}.
     * @param mDescription {@code CharSequence} value, defaults to {@code null}. Accepts {@code String} values, {@code Spannable}s, {@code SpannedString}s,
     * {@code SpannableString}s, and {@code SpannableStringBuilder}s.
     */
    public void setDescription(CharSequence mDescription) { this.mDescription = mDescription; }

    /**
     * Setter method for {@link #mDescription} which is displayed in the {@link TimelineCellView}. Defaults to {@code null}.
     * Accepts an integer for String resources.
     * @param resId {@link R.string} value
     */
    public void setDescription(@StringRes int resId) { setDescription(mContext.getText(resId)); }

    /**
     * Getter method for {@link #mDescriptionLines} property, which displays the  {@link TimelineCellData} descriptions up to the specified
     * lines of maximum length that {@link TimelineCellView} should display.
     * Defaults to {@code 2}.
     *
     * @return {@link #mDescriptionLines}  value.
     */
    public int getDescriptionLines() { return mDescriptionLines; }

    /**
     * Setter method for {@link #mDescriptionLines} property, which displays the  {@link TimelineCellData} descriptions up to the specified
     * lines of maximum length that {@link TimelineCellView} should display.
     * Defaults to {@code 2}.
     */
    public void setDescriptionLines(int mDescriptionLines) { this.mDescriptionLines = mDescriptionLines; }


    /**
     * Getter method for {@link #mAttribute} property, displayed in the {@link TimelineCellView}.
     * Defaults to {@code null}.
     *
     * @return {@link #mAttribute} value
     */
    public CharSequence getAttribute() {
        return mAttribute;
    }


    /**
     * Setter method for {@link #mAttribute} property, which is displayed in the {@link TimelineCellView}. Defaults to {@code null}.
     *
     * @param mAttribute {@code CharSequence} value, defaults to {@code null}. Accepts {@code String} values, {@code Spannable}s, {@code SpannedString}s,
     * {@code SpannableString}s, and {@code SpannableStringBuilder}s.
     */
    public void setAttribute(CharSequence mAttribute) { this.mAttribute = mAttribute; }

    /**
     * Setter method for {@link #mAttribute} which is displayed in the {@link TimelineCellView}. Defaults to {@code null}.
     * Accepts an integer for String resources.
     *
     * @param resId {@link R.string} value
     */
    public void setAttribute(@StringRes int resId) { setAttribute(mContext.getText(resId)); }

    /**
     * Getter method for {@link #mAttributeLines} property, which determines the number of lines in the attributes section.
     * Defaults to {@code 1}.
     *
     * @return {@link #mAttributeLines} value
     */
    public int getAttributeLines() { return mAttributeLines; }

    /**
     * Setter method for {@link #mAttributeLines} property, which determines the number of lines in the attributes section.
     * Defaults to {@code 1}.
     */
    public void setAttributeLines(int mAttributeLines) { this.mAttributeLines = mAttributeLines; }

    /**
     * Getter method for {@link #mTimestampType} property. The type determines which bar is used for the node.
     *
     * @return {@link TimelineCellView.TimelineCellTimestampType} value
     */
    public TimelineCellView.TimelineCellTimestampType getTimestampType() { return mTimestampType; }

    /**
     * Setter method for {@link #mTimestampType} property, which determines which drawable to use.
     * @param mTimestampType {@code TimelineCellView.TimelineCellTimestampType} value
     */
    public void setTimestampType(TimelineCellView.TimelineCellTimestampType mTimestampType) { this.mTimestampType = mTimestampType; }

    /**
     * Getter method for {@link #mStartDate} property, which is used as the starting date.
     *
     * @return {@code Date} value.
     */
    public Date getStartDate() { return mStartDate; }

    /**
     * Getter method for {@link #mEndDate} property, which is used as the end date.
     *
     * @return {@code Date} value.
     */
    public Date getEndDate() { return mEndDate; }

    /**
     * Setter method for {@link #mStartDate} property, which determines where on the timeline this cell will be positioned. To aid
     * the {@link TimelineCellProvider} positioning, this value is used to set the hour of day, minute, day of week,
     * day of month, month, and year integers, which can be accessed via {@link #getTimestampInfo()}.
     * <p>
     * In addition, when no value is provided, the current time according to {@link Calendar#getInstance()} is used.
     * </p>
     *
     * @param date The new {@code Date} value. A null value indicates the current time is to be used.
     */
    public void setDueDate(Date date) { setDueDate(date, date); }

    /**
     * Setter method for {@link #mStartDate}, {@link #mEndDate} property, which determines where on the timeline this cell will be positioned. To aid
     * the {@link TimelineCellProvider} positioning, the start date is used to set the hour of day, minute, day of week,
     * day of month, month, and year integers, which can be accessed via {@link #getTimestampInfo()}.
     * <p>
     * In addition, when no start date is provided, the current time according to {@link Calendar#getInstance()} is used.
     * </p>
     *
     * @param startDate The new {@code startDate} value. A null value indicates the current time is to be used.
     * @param endDate The new {@code endDate} value. A null value indicates the start date is to be used.
     */
    public void setDueDate(Date startDate, Date endDate) {
        // A null start falls back to the current time, and a null end falls back to the start. The
        // one-argument overload passes the same date twice, so it always yields a single-instant
        // cell whose end equals its start.
        if (startDate  == null) {
            startDate = Calendar.getInstance().getTime();
        }
        mStartDate = startDate;
        mEndDate = endDate == null? mStartDate : endDate;
        // The six fields are read in the default time zone as it is when this runs, so the stored
        // integers match the zone of that moment.
        Calendar c = Calendar.getInstance();
        // upon successful setting, calculate the timestamp types
        c.setTime(mStartDate);
        // MONTH is zero-based (January is 0) and DAY_OF_WEEK runs from 1 for Sunday to 7 for
        // Saturday. For example, a start at 14:30 in March stores 2 at MONTH, 14 at HOUR_OF_DAY
        // and 30 at MINUTE.
        mTimestampInfo[YEAR] = c.get(Calendar.YEAR);
        mTimestampInfo[MONTH] = c.get(Calendar.MONTH);
        mTimestampInfo[DAY_OF_MONTH] = c.get(Calendar.DAY_OF_MONTH);
        mTimestampInfo[HOUR_OF_DAY] = c.get(Calendar.HOUR_OF_DAY);
        mTimestampInfo[MINUTE] = c.get(Calendar.MINUTE);
        mTimestampInfo[DAY_OF_WEEK] = c.get(Calendar.DAY_OF_WEEK);

    }

    /**
     * Returns the timestamp info used by {@link TimelineCellProvider} to aid with sorting and
     * positioning the the {@link TimelineCellData} cell object. Cells must be sorted
     * in chronological order. This is accomplished by sorting the {@link TimelineCellProvider#mOrderedCellDataList} with
     * an ordered TreeSet.
     * </p>
     * Consumers should set the {@link #mStartDate} via {@link #setDueDate(Date)}}.
     * Once called, {@link #setDueDate(Date)} automatically populate the following integers at the specified array indices:
     * <ul>
     * <li>year: 0 </li>
     * <li>month 1</li>
     * <li>day of month: 2</li>
     * <li>hour of day: 3</li>
     * <li>minute: 4</li>
     * <li>day of week: 5</li>
     * </ul>
     * </p>
     * @return {@code integer[]} that contains the integers for year, month, day of month, hour of day, minutes, and day of week.
     */
    public int[] getTimestampInfo() {
        // This returns the live array, not a copy. A later setDueDate rewrites it in place, so
        // anyone still holding it sees the new values.
        return mTimestampInfo;
    }


    /**
     * Getter method for {@link #mTimeState} property, which determines the color of the time stamp, the circle or dash line state.
     * <p> Defaults to {@code null}.</p>
     *
     * @return {@link TimelineCellView.TimelineTimeState} value
     */
    public TimelineCellView.TimelineTimeState getTimeState() { return mTimeState; }

    /**
     * Setter method for {@link #mTimeState} property, which represents the state of the
     * timestamp type's {@link TimelineCellView.TimelineTimeState}.
     */

    public void setTimeState(TimelineCellView.TimelineTimeState timeState) {
        // Normally assigned by TimelineCellProvider while ordering cells, which overwrites any
        // value set here.
        mTimeState = timeState;
    }

    /**
     * Getter method for {@link #mOrderType} property, which determines the order of the item in the list, and which Line View type to set for the TimelineCell.
     * <p> {@link TimelineCellView.TimelineOrderType}.</p>
     *
     * @return {@link TimelineCellView.TimelineOrderType} value
     */
    public TimelineCellView.TimelineOrderType getOrderType() { return mOrderType; }

    /**
     * Setter method for {@link #mOrderType} property, which represents the order type of the item.
     * <p> {@link TimelineCellView.TimelineOrderType}.</p>
     */
    public void setOrderType(TimelineCellView.TimelineOrderType orderType) {
        mOrderType = orderType;
    }

    /**
     * Getter method for the {@link #mDateFormatter} property,
     * which returns the date format in {@link java.text.DateFormat} object.
     * Defaults to {@code null}.
     *
     * @return {@code DateFormat} value
     */
    public DateFormat getDateFormat() { return mDateFormatter; }

    /**
     * Setter method for {@link #mDateFormatter} property, which will become the format of the {@code Date} object
     * when it is displayed.
     * @param mDateFormatter {@code DateFormat} value
     */
    public void setDateFormat(DateFormat mDateFormatter) { this.mDateFormatter = mDateFormatter; }

    /**
     * Setter method for {@link #mDateFormatter} property that accepts a String to generate a {@link DateFormat} value.
     *
     * @param mDateFormatter {@code String} value
     * @see #setDateFormat(DateFormat)
     */
    public void setDateFormat(String mDateFormatter) {
        // Builds the formatter with the default locale. SimpleDateFormat throws
        // IllegalArgumentException for an invalid pattern and NullPointerException for null.
        setDateFormat(new SimpleDateFormat(mDateFormatter));
    }

    /**
     * Getter method for the {@link #mTimeFormatter} property,
     * which returns the time format in {@link java.text.DateFormat} object.
     * Defaults to {@code null}.
     *
     * @return {@code DateFormat} value
     */
    public DateFormat getTimeFormat() { return mTimeFormatter; }

    /**
     * Setter method for {@link #mTimeFormatter} property, which will become the format of the {@code Date} object
     * when its time is displayed.
     * @param mTimeFormatter {@code DateFormat} value
     */
    public void setTimeFormat(DateFormat mTimeFormatter) { this.mTimeFormatter = mTimeFormatter; }

    /**
     * Setter method for {@link #mTimeFormatter} property that accepts a String to generate a {@link DateFormat} value.
     *
     * @param mTimeFormatter {@code String} value
     * @see #setTimeFormat(DateFormat)
     */
    public void setTimeFormat(String mTimeFormatter) {
        // Same rules as setDateFormat(String): default locale, and an exception on an invalid or
        // null pattern.
        setTimeFormat(new SimpleDateFormat(mTimeFormatter));
    }

    /**
     * Getter method for the {@link #mDayDateFormatter} property,
     * which returns the day date format in {@link java.text.DateFormat} object.
     * Defaults to {@code null}.
     *
     * @return {@code DateFormat} value
     */
    public DateFormat getDayDateFormat() { return mDayDateFormatter; }

    /**
     * Setter method for {@link #mDayDateFormatter} property, which will become the format of the {@code Date} object
     * when its day is displayed.
     * @param mDayDateFormatter {@code DateFormat} value
     */
    public void setDayDateFormat(DateFormat mDayDateFormatter) { this.mDayDateFormatter = mDayDateFormatter; }

    /**
     * Setter method for {@link #mDayDateFormatter} property that accepts a String to generate a {@link DateFormat} value.
     *
     * @param mDayDateFormatter {@code String} value
     * @see #setDayDateFormat(DateFormat)
     */
    public void setDayDateFormat(String mDayDateFormatter) {
        // Same rules as setDateFormat(String): default locale, and an exception on an invalid or
        // null pattern.
        setDayDateFormat(new SimpleDateFormat(mDayDateFormatter));
    }

    /**
     * Getter method for the {@link #mMonthFormatter} property,
     * which returns the month format in {@link java.text.DateFormat} object.
     * Defaults to {@code null}.
     *
     * @return {@code DateFormat} value
     */
    public DateFormat getMonthFormat() { return mMonthFormatter; }

    /**
     * Setter method for {@link #mMonthFormatter} property, which will become the format of the {@code Date} object
     * when its month is displayed.
     * @param mMonthFormatter {@code DateFormat} value
     */
    public void setMonthFormat(DateFormat mMonthFormatter) { this.mMonthFormatter = mMonthFormatter; }

    /**
     * Setter method for {@link #mMonthFormatter} property that accepts a String to generate a {@link DateFormat} value.
     *
     * @param mMonthFormatter {@code String} value
     * @see #setMonthFormat(DateFormat)
     */
    public void setMonthFormat(String mMonthFormatter) {
        // Same rules as setDateFormat(String): default locale, and an exception on an invalid or
        // null pattern.
        setMonthFormat(new SimpleDateFormat(mMonthFormatter));
    }


    /**
     * Getter method for {@link #mDetailImage} property.
     *
     * @return {@link #mDetailImage} value
     */
    public @Nullable Drawable getDetailImage() { return mDetailImage; }

    /**
     * Setter method for {@link #mDetailImage} property.
     *
     * @param image The new {@link Drawable} value. Defaults to {@code null}.
     */
    public void setDetailImage(Drawable image) { mDetailImage = image;  }

    /**
     * Getter method for {@link #mDetailImageCharacter} property, used when no detail image is provided.
     *
     * Defaults to {@code null}.
     *
     * @return {@link #mDetailImageCharacter} value
     */
    public @Nullable CharSequence getDetailImageCharacter() { return mDetailImageCharacter; }


    /**
     * Setter method for {@link #mDetailImageCharacter} property.
     *
     * @param c The new {@link String} value to be used if {@link #mDetailImage} is not available.
     *
     */
    public void setDetailImageCharacter(@Nullable CharSequence c) { mDetailImageCharacter = c; }

    /**
     * Getter method retrieve the {@link TimelineCellData} detail image outline shape.
     *
     * @return {@code int} value
     */
    public int getImageOutlineShape() { return mImageOutlineShape; }

    /**
     * Setter method set the {@link TimelineCellData} detail image outline shape
     * @param imageOutlineShape {@code int} value of ImageOutlineShape.
     */
    public void setImageOutlineShape(int imageOutlineShape) { mImageOutlineShape = imageOutlineShape; }

    /**
     * Getter method for determining whether to preserve spacing when there is no detail image to display.
     * @return True if spacing for the detail image will be preserved when there is no detail image to display.
     *         False if otherwise.
     */
    public boolean getPreserveDetailImageSpacing() { return mPreserveDetailImageSpacing; }

    /**
     * Setter method to populate spacing for the detail image if there is no detail image to display.
     * @param preserve A {@code boolean} value that determines whether to reserve spacing for a
     *                 {@link TimelineCellData} detail image when there is no detail image to display.
     */
    public void setPreserveDetailImageSpacing(boolean preserve) { mPreserveDetailImageSpacing = preserve; }
}
