package com.sap.cloud.mobile.fiori.timeline;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sap.cloud.mobile.fiori.R;
import com.sap.cloud.mobile.fiori.timeline.views.TimelineCellView;
import com.sap.cloud.mobile.fiori.timeline.views.TimelineLineView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code TimelineCellProvider} is the adapter that populates the {@link TimelineCellData}
 * cells into a {@link RecyclerView}.
 * <ul>
 *  <li>Organizes the LineView to make sure the cell with upcoming date display the dash line, a cell with a past date will display the solid line</li>
 *  <li>Generates a TodayCell when there are no other cell at the same date as the device's system's current date</li>
 *  <li>If event happens in multiple days, it will generate multiple series of event that span across multiple days</li>
 * </ul>
 */
public class TimelineCellProvider extends RecyclerView.Adapter<TimelineCellViewHolder> implements TimelineStickyHeader.TimelineHeaderInterface {
    /**
     * Index of the year in {@link TimelineCellData#getTimestampInfo()}
     */
    private static final int YEAR = 0;

    /**
     * Index of the month in {@link TimelineCellData#getTimestampInfo()}
     */
    private static final int MONTH = 1;

    /**
     * Index of the day of the month in {@link TimelineCellData#getTimestampInfo()}
     */
    private static final int DAY_OF_MONTH = 2;

    /**
     * Index of the hour of the day in {@link TimelineCellData#getTimestampInfo()}
     */
    private static final int HOUR_OF_DAY = 3;

    /**
     * Index of the minute in {@link TimelineCellData#getTimestampInfo()}
     */
    private static final int MINUTE = 4;

    private static final Logger logger = LoggerFactory.getLogger(TimelineCellProvider.class);

    /**
     * Contains the cells that will be used to populate the {@link androidx.recyclerview.widget.RecyclerView}.
     * @see {@link TimelineCellProvider#getOrderedCellsList()}
     */
    protected List<TimelineCellData> mOrderedCellDataList = new ArrayList<>();

    /**
     * Indicates whether the timeline cells should display their timestamp
     */
    protected boolean mShouldDisplayTimestamp = true;

    /**
     * The width of the timeline line, in pixels.
     */
    protected float mTimelineLineWidth;


    /**
     * Binds the cell data at the given position to a {@link TimelineCellView}.
     *
     * @param container The {@link TimelineCellView} to bind.
     * @param position The position of the {@link TimelineCellData} in the ordered list.
     * @param viewType The view type of the item.
     */
    public void onBindView(final TimelineCellView container, int position, int viewType) {
        // Populate the data into the cell view.
        container.bind(mOrderedCellDataList.get(position));
        // Tell the cell view whether it can display the timestamp
        container.setShouldDisplayTimestamp(mShouldDisplayTimestamp);
        // Pass the line width invariant along to the cell view
        container.setTimelineLineWidth(mTimelineLineWidth);
    }

    /**
     * Returns the cell type of the {@link TimelineCellData} item at the specified position.
     * @param position The position of the item to query.
     * @return {@link TimelineCellView.TimelineCellType}
     */
    public TimelineCellView.TimelineCellType getTimelineCellType(int position) {
        final TimelineCellData cellData = mOrderedCellDataList.get(position);
        return cellData.getCellType();
    }

    @Override
    public int getItemCount() {
        return mOrderedCellDataList == null ? 0 : mOrderedCellDataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        TimelineCellView.TimelineCellType type = getTimelineCellType(position);
        // A null cell type also fails these checks and throws, so every item must be DETAILED,
        // MARKER or LOADING.
        if (type != TimelineCellView.TimelineCellType.DETAILED &&
                type != TimelineCellView.TimelineCellType.MARKER &&
                type != TimelineCellView.TimelineCellType.LOADING) {
            throw new IllegalArgumentException("TimelineCellProvider only accepts DETAILED, MARKER, and LOADING cell types.");
        }
        // The view type is the enum ordinal, so reordering TimelineCellType changes the view type
        // numbers.
        return type.ordinal();
    }

    /**
     * Creates a {@code TimelineCellViewHolder} that contains a new {@link TimelineCellView}.
     */
    @Override
    public final TimelineCellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept weakly and replaced on every call. getHeaderAtPosition prefers it over the context
        // from setCellList.
        mParentContext = new WeakReference<>(parent.getContext());
        TimelineCellView timelineCell = new TimelineCellView(parent.getContext());
        TimelineCellViewHolder viewHolder = new TimelineCellViewHolder(timelineCell);
        timelineCell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

        return viewHolder;
    }

    /**
     * @see {@link TimelineCellProvider#onBindView(TimelineCellView, int, int)} for details.
     */
    @Override
    public final void onBindViewHolder(TimelineCellViewHolder holder, int position) {
        int viewType = holder.getItemViewType();
        onBindView(holder.getTimelineCell(), position, viewType);
        // The bar type depends on the position and the current item count. It is applied after
        // binding, on every bind.
        holder.getTimelineCell().setChronologyBarType(TimelineLineView.getTimelineViewType(position, getItemCount(), false));
    }

    @Override
    public void onViewRecycled(@NonNull TimelineCellViewHolder holder) {
        // Called by RecyclerView when a ViewHolder is recycled.
        super.onViewRecycled(holder);
        holder.recycle();
    }

    /**
     * Returns the total measured height of the TimelineCells in the {@link TimelineCellProvider}
     * adapter.
     */
    public int getHeight() {
        int height = 0;
        if (mOrderedCellDataList.size() > 0) {
            for (int i = 0; i < mOrderedCellDataList.size(); i++) {
                // Requires setCellList to have run first, since mContext is only assigned there.
                // Each cell gets a throwaway view measured at the full screen width, not the
                // parent width, with unbounded height.
                TimelineCellView timelineCell = new TimelineCellView(mContext.get());
                TimelineCellData timelineCellData = mOrderedCellDataList.get(i);
                timelineCell.bind(timelineCellData);
                int measureWidth = View.MeasureSpec.makeMeasureSpec(Resources.getSystem().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY);
                int measuredHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                timelineCell.measure(measureWidth, measuredHeight);
                height += timelineCell.getMeasuredHeight();
            }
        }
        return height;
    }

    @Override
    public TimelineCellView getHeaderAtPosition(int position) {
        // Walks back to the nearest MONTH marker. If none is found before index 0, the item at
        // position 0 is used as the header.
        while (position > 0) {
            if (isHeader(position)) {
                break;
            }
            position--;
        }
        if (position < 0) {
            position = 0;
        }
        TimelineCellView header = new TimelineCellView((mParentContext == null? mContext : mParentContext).get());
        onBindView(header, position, TimelineCellView.TimelineCellType.MARKER.ordinal());
        return header;
    }

    @Override
    public boolean isHeader(int position) {
        return mOrderedCellDataList.get(position).getState() == TimelineCellView.TimelineCellState.MONTH;
    }

    protected boolean mIsLoading;

    public boolean getIsLoading() {
        return mIsLoading;
    }

    public void setIsLoading(boolean isLoading) {
        mIsLoading = isLoading;
        // An empty list has no loading cell to remove. After the trailing loading cell is removed,
        // the new last item takes over LAST.
        if (!isLoading && !mOrderedCellDataList.isEmpty() && mOrderedCellDataList.get(getItemCount()-1).getCellType() == TimelineCellView.TimelineCellType.LOADING) {
            mOrderedCellDataList.remove(getItemCount()-1);
            mOrderedCellDataList.get(getItemCount()-1).setOrderType(TimelineCellView.TimelineOrderType.LAST);
            notifyItemRemoved(getItemCount());
            notifyItemRangeChanged(0, getItemCount());
        }
    }

    /**
     * Tell {@link TimelineCellView} whether it can display the timestamp.
     */
    protected void setShouldDisplayTimestamp(final boolean shouldDisplayTimestamp) {
        mShouldDisplayTimestamp = shouldDisplayTimestamp;
    }

    /**
     * Sets the width of the timeline line for all of the data.
     *
     * @param timelineLineWidth the timeline line width in pixels.
     */
    public void setTimelineLineWidth(float timelineLineWidth) {
        mTimelineLineWidth = timelineLineWidth;
    }

    /**
     * Returns the index of the {@link TimelineCellView} on the timeline that occurs on today's date.
     *
     * @return the index of {@link TimelineCellView} on today's date
     */
    public int getTodayIndex() {
        return mTodayIndex;
    }

    /**
     * Contains the index in {@link TimelineCellProvider#mOrderedCellDataList} that occurs today.
     * @see {@link TimelineCellProvider#getTodayIndex()}
     */
    protected int mTodayIndex;

    /**
     * Returns the {@code List<TimelineCellData>} that will be used by the {@link TimelineCellProvider}
     * to populate the {@link androidx.recyclerview.widget.RecyclerView}.
     */
    public List<TimelineCellData> getOrderedCellsList() {
        return mOrderedCellDataList;
    }

    protected WeakReference<Context> mContext;

    protected WeakReference<Context> mParentContext;

    /**
     * Sets an {@link Comparator<TimelineCellData>} that sorts the list of Cells by year, month, day of month,
     * hour of day, and minute. After the cells are sorted, then the
     * provider determines:
     * <ul>
     *     <li>Whether each {@link TimelineCellView} is a PAST, UPCOMING, or TODAY {@link TimelineCellData}.</li>
     *     <li>Whether the previous or next {@link TimelineCellData} has THE SAME time stamp or month.</li>
     *     <li>When TODAY occurs and needs to be added to the ordered Cells list.</li>
     * </ul>
     * @param context The context used to create the cells.
     * @param sourceCellData The list to sort.
     */
    public void setCellList(Context context, List<TimelineCellData> sourceCellData) {
        mContext = new WeakReference<>(context);
        // Equal timestamps return 1, never 0, so the TreeSet never treats two cells as equal and
        // keeps every cell. A cell with the same minute as one already present goes after it, so
        // insertion order holds among equal timestamps.
        Comparator<TimelineCellData> comparator = new Comparator<TimelineCellData>() {
            /**
             * @param cell1 first {@link TimelineCellData} to compare
             * @param cell2 second {@link TimelineCellData} to compare
             * compares two {@link TimelineCellData} sources by the years, months, day of month, hour of day, and minute.
             * @return -1 if cell 1's comes before cell 2's, otherwise 1, so that cells with the same timestamp are all kept
             */
            @Override
            public int compare(TimelineCellData cell1, TimelineCellData cell2) {
                // Only the first five fields are compared, from year down to minute. Seconds and
                // day of week do not affect order.
                for (int i=0; i <= MINUTE; i++) {
                    if (cell1.getTimestampInfo()[i] < cell2.getTimestampInfo()[i]) {
                        return -1;
                    } else if (cell1.getTimestampInfo()[i] > cell2.getTimestampInfo()[i]){
                        return 1;
                    }
                }
                return 1;
            }
        };
        // Duplicates are kept and order is chronological; see the comparator above.
        Set<TimelineCellData> set = new TreeSet<>(comparator);

        // The list is rebuilt from scratch on each call.
        mOrderedCellDataList.clear();
        // Every source cell is shown as DETAILED, whatever type it had. Only markers and the
        // loading cell differ.
        TimelineCellView.TimelineCellType cellType = TimelineCellView.TimelineCellType.DETAILED;

        for (int i = 0; i < sourceCellData.size(); i++) {
            // Each source cell is copied first, so the state, time-state and timestamp-type
            // changes below never touch the caller's objects.
            TimelineCellData data = new TimelineCellData(mContext.get());
            data.copy(sourceCellData.get(i));
            // Swap the original cell type for the cell specified by the provider.
            data.setCellType(cellType);
            // Date equality compares milliseconds, so any difference, even within one day, enters
            // the split logic.
            boolean isMultiDay = !data.getStartDate().equals(data.getEndDate());

            if (isMultiDay) { // Timeline cell has different start and end dates
                Calendar startCal = Calendar.getInstance();
                startCal.setTime(data.getStartDate());
                Calendar endCal = Calendar.getInstance();
                endCal.setTime(data.getEndDate());

                int[] dayStartTimestampInfo = new int[] {
                        startCal.get(Calendar.YEAR),
                        startCal.get(Calendar.MONTH),
                        startCal.get(Calendar.DAY_OF_MONTH)
                };
                int[] dayEndTimestampInfo = new int[] {
                        endCal.get(Calendar.YEAR),
                        endCal.get(Calendar.MONTH),
                        endCal.get(Calendar.DAY_OF_MONTH)
                };
                // Counts the calendar days from start to end by stepping the start forward one day
                // at a time. A start at 22:00 and an end at 01:00 two days later gives 2. This
                // requires the end to fall on or after the start's calendar day, since the loop
                // only moves forward.
                int daysBetween = 0;
                while (dayStartTimestampInfo[YEAR] != dayEndTimestampInfo[YEAR] ||
                       dayStartTimestampInfo[MONTH] != dayEndTimestampInfo[MONTH] ||
                       dayStartTimestampInfo[DAY_OF_MONTH] != dayEndTimestampInfo[DAY_OF_MONTH]) {
                    startCal.add(Calendar.DAY_OF_MONTH, 1);
                    dayStartTimestampInfo[YEAR] = startCal.get(Calendar.YEAR);
                    dayStartTimestampInfo[MONTH] = startCal.get(Calendar.MONTH);
                    dayStartTimestampInfo[DAY_OF_MONTH] = startCal.get(Calendar.DAY_OF_MONTH);
                    daysBetween++;
                }

                // Start and end differ but fall on the same calendar day, so the cell stays as one
                // entry.
                if (daysBetween == 0) {
                    set.add(data);
                } else {
                    // Creates daysBetween + 1 cells, each at the original start time shifted by j
                    // - 1 days. setDueDate(Date) makes each part's end equal its start, so the
                    // parts are single-day. For 2 days between, the headline gets the arguments
                    // (headline, 1, 3), (headline, 2, 3) and (headline, 3, 3).
                    for (int j = 1; j <= daysBetween + 1; j++) {
                        TimelineCellData multiDayData = new TimelineCellData(mContext.get());
                        multiDayData.copy(data);
                        Calendar startDate = Calendar.getInstance();
                        startDate.setTime(data.getStartDate());
                        startDate.add(Calendar.DAY_OF_MONTH, j - 1);
                        multiDayData.setDueDate(startDate.getTime());
                        multiDayData.setHeadline(mContext.get().getResources().getString(R.string.timeline_preview_multiday, data.getHeadline() ,j, daysBetween + 1));
                        multiDayData.setCellType(cellType);
                        set.add(multiDayData);
                    }
                }
            } else {
                set.add(data);
            }
        }

        int[] currentTimeStampTypes = new int[6];
        TimelineCellData prevCell = null;
        Iterator<TimelineCellData> iterator = set.iterator();
        // Today is captured once, so every comparison below uses the same instant and the same
        // calendar date.
        Calendar today = Calendar.getInstance();
        int[] todayTimestampInfo = {today.get(Calendar.YEAR),today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)};
        boolean setToday = false;
        while (iterator.hasNext()) {
            // next cell in chronological order
            TimelineCellData cell = iterator.next();
            int[] cellTimeStampTypes = cell.getTimestampInfo();
            Calendar cellDate = Calendar.getInstance();
            cellDate.setTime(cell.getStartDate());
            // Compare with the prev cell to see if they have the same dates & times, then set the states accordingly.
            if (cellTimeStampTypes[YEAR] == currentTimeStampTypes[YEAR] && cellTimeStampTypes[MONTH] == currentTimeStampTypes[MONTH] && cellTimeStampTypes[DAY_OF_MONTH] == currentTimeStampTypes[DAY_OF_MONTH] && prevCell != null) {
                if (setToday) {
                    cell.setTimeState(TimelineCellView.TimelineTimeState.FUTURE);
                } else {
                    cell.setTimeState(TimelineCellView.TimelineTimeState.PAST);
                    if (cell.getState() == TimelineCellView.TimelineCellState.DONE) {
                        cell.setState(TimelineCellView.TimelineCellState.PAST);
                    } else if (cell.getState() == TimelineCellView.TimelineCellState.UPCOMING) {
                        cell.setState(TimelineCellView.TimelineCellState.PAST_UPCOMING);
                    }
                }
                // A cell on the same day becomes DUPLICATE if either cell is not TIME, or if both
                // are TIME with the same hour and minute.
                if (prevCell.getTimestampType() != TimelineCellView.TimelineCellTimestampType.TIME ||
                        cell.getTimestampType() != TimelineCellView.TimelineCellTimestampType.TIME) {
                    cell.setTimestampType(TimelineCellView.TimelineCellTimestampType.DUPLICATE);
                } else {
                    if (cellTimeStampTypes[HOUR_OF_DAY] == currentTimeStampTypes[HOUR_OF_DAY] && cellTimeStampTypes[MINUTE] == currentTimeStampTypes[MINUTE]) {
                            cell.setTimestampType(TimelineCellView.TimelineCellTimestampType.DUPLICATE);
                    }
                }
            } else if (!setToday && cellDate.compareTo(today) > 0) { // After today
                setToday = true;
                cell.setTimeState(TimelineCellView.TimelineTimeState.FUTURE);
                TimelineCellData todayCell = new TimelineCellData(mContext.get());
                todayCell.setCellType(cellType);
                todayCell.setState(TimelineCellView.TimelineCellState.TODAY);
                todayCell.setTimeState(TimelineCellView.TimelineTimeState.TODAY_NO_EVENT);
                todayCell.setTimestampType(TimelineCellView.TimelineCellTimestampType.TODAY);
                todayCell.setDueDate(today.getTime());
                // adding MonthData, if needed (if mOrderedCellDataList.size() > 0 and month has changed, MonthData is created before the TodayCell)
                if (mOrderedCellDataList.size() == 0 || todayTimestampInfo[YEAR] != currentTimeStampTypes[YEAR] || todayTimestampInfo[MONTH] != currentTimeStampTypes[MONTH]) {
                    if (mOrderedCellDataList.size() != 0) {
                        mOrderedCellDataList.get(mOrderedCellDataList.size()-1).setOrderType(TimelineCellView.TimelineOrderType.BEFORE_MONTH);
                    }
                    TimelineCellData monthCell = new TimelineCellData(mContext.get());
                    monthCell.setCellType(TimelineCellView.TimelineCellType.MARKER);
                    monthCell.setState(TimelineCellView.TimelineCellState.MONTH);
                    monthCell.setDueDate(today.getTime());
                    mOrderedCellDataList.add(monthCell);
                }
                mOrderedCellDataList.add(todayCell);
                mTodayIndex = mOrderedCellDataList.size()-1;
                // Pointing at today's info makes the month check below compare this cell with
                // today. A cell in today's month then gets no second marker.
                currentTimeStampTypes = todayCell.getTimestampInfo();
            } else if (cellDate.compareTo(today) < 0 && !(cellTimeStampTypes[YEAR] == todayTimestampInfo[YEAR] && cellTimeStampTypes[MONTH] == todayTimestampInfo[MONTH] && cellTimeStampTypes[DAY_OF_MONTH] == todayTimestampInfo[DAY_OF_MONTH])) {
                cell.setTimeState(TimelineCellView.TimelineTimeState.PAST);
                if (cell.getState() == TimelineCellView.TimelineCellState.DONE) {
                    cell.setState(TimelineCellView.TimelineCellState.PAST);
                } else if (cell.getState() == TimelineCellView.TimelineCellState.UPCOMING) {
                    cell.setState(TimelineCellView.TimelineCellState.PAST_UPCOMING);
                }
            } else if (cellDate.compareTo(today) > 0) {
                cell.setTimeState(TimelineCellView.TimelineTimeState.FUTURE);
            } // future cells don't need a set state

            // A month marker precedes the first entry and every change of year or month. Its date
            // is the cell's start, and the entry before it becomes BEFORE_MONTH.
            if (mOrderedCellDataList.size() == 0 || cellTimeStampTypes[YEAR] != currentTimeStampTypes[YEAR] || cellTimeStampTypes[MONTH] != currentTimeStampTypes[MONTH]) { // adding MonthData, if needed
                if (mOrderedCellDataList.size() != 0) {
                    mOrderedCellDataList.get(mOrderedCellDataList.size()-1).setOrderType(TimelineCellView.TimelineOrderType.BEFORE_MONTH);
                }
                TimelineCellData monthCell = new TimelineCellData(mContext.get());
                monthCell.setCellType(TimelineCellView.TimelineCellType.MARKER);
                monthCell.setState(TimelineCellView.TimelineCellState.MONTH);
                monthCell.setDueDate(cell.getStartDate());
                mOrderedCellDataList.add(monthCell);
            }
            // The first cell on today's date that is not later than now. A TIME cell gets a
            // separate today cell in front of it. Otherwise the cell itself is restyled as today.
            if (!setToday &&
                    cellTimeStampTypes[YEAR] == todayTimestampInfo[YEAR] &&
                    cellTimeStampTypes[MONTH] == todayTimestampInfo[MONTH] &&
                    cellTimeStampTypes[DAY_OF_MONTH] ==todayTimestampInfo[DAY_OF_MONTH]) { // same Calendar date
                if (cell.getTimestampType() == TimelineCellView.TimelineCellTimestampType.TIME) {
                    TimelineCellData todayCell = new TimelineCellData(mContext.get());
                    todayCell.setCellType(cellType);
                    todayCell.setState(TimelineCellView.TimelineCellState.TODAY);
                    todayCell.setTimeState(TimelineCellView.TimelineTimeState.TODAY_NO_EVENT);
                    todayCell.setTimestampType(TimelineCellView.TimelineCellTimestampType.TODAY);
                    todayCell.setDueDate(today.getTime());
                    mOrderedCellDataList.add(todayCell);
                    cell.setTimeState(TimelineCellView.TimelineTimeState.FUTURE);
                } else { // change for timestamp state
                    cell.setTimeState(TimelineCellView.TimelineTimeState.TODAY_EVENT);
                    cell.setTimestampType(TimelineCellView.TimelineCellTimestampType.TODAY);
                }

                // Set to the position the current cell is about to take at the add below.
                mTodayIndex = mOrderedCellDataList.size();
                setToday = true;
            }
            mOrderedCellDataList.add(cell);
            currentTimeStampTypes = cellTimeStampTypes;
            prevCell = cell;
        }

        if (mOrderedCellDataList.size() > 0) {
            // No cell was on or after today, so the today cell is appended at the end. An empty
            // source adds nothing here, including no today cell.
            if (!setToday) { // no cell was placed on or after today, append a TodayCell
                TimelineCellData todayCell = new TimelineCellData(mContext.get());
                todayCell.setCellType(cellType);
                todayCell.setState(TimelineCellView.TimelineCellState.TODAY);
                todayCell.setTimeState(TimelineCellView.TimelineTimeState.TODAY_NO_EVENT);
                todayCell.setTimestampType(TimelineCellView.TimelineCellTimestampType.TODAY);
                todayCell.setDueDate(today.getTime());
                mOrderedCellDataList.add(todayCell);
                mTodayIndex = mOrderedCellDataList.size()-1;
            }
            // The loading cell is always appended last. setIsLoading(false) relies on that to
            // remove it.
            if (mIsLoading) {
                TimelineCellData loadingCell = new TimelineCellData(mContext.get());
                loadingCell.setCellType(TimelineCellView.TimelineCellType.LOADING);
                mOrderedCellDataList.add(loadingCell);
            }
            // With a single item, LAST overwrites FIRST because it is set second.
            mOrderedCellDataList.get(0).setOrderType(TimelineCellView.TimelineOrderType.FIRST);
            mOrderedCellDataList.get(mOrderedCellDataList.size()-1).setOrderType(TimelineCellView.TimelineOrderType.LAST);
        }
        // The item count may have changed, so the whole data set is reported changed.
        notifyDataSetChanged();
    }
}
