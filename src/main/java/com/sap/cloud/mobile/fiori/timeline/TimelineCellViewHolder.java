package com.sap.cloud.mobile.fiori.timeline;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sap.cloud.mobile.fiori.timeline.views.TimelineCellView;

/**
 * Holds one {@link TimelineCellView} of a {@link TimelineCellProvider}'s list.
 */
public class TimelineCellViewHolder extends RecyclerView.ViewHolder {

    private final TimelineCellView mTimelineCell;

    public TimelineCellViewHolder(@NonNull TimelineCellView timelineCell) {
        super(timelineCell);
        mTimelineCell = timelineCell;
    }

    @NonNull
    public TimelineCellView getTimelineCell() {
        return mTimelineCell;
    }

    /**
     * Resets the cell to its initial state before it is bound again.
     */
    public void recycle() {
        mTimelineCell.recycle();
    }
}
