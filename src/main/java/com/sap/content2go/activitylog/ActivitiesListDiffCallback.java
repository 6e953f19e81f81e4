package com.sap.content2go.activitylog;

import androidx.recyclerview.widget.DiffUtil;

import com.sap.content2go.model.entities.ActivityLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**Activity logs are matched by their card id; their contents are compared by the pending state, title, subtitle and time*/
public class ActivitiesListDiffCallback extends DiffUtil.Callback {
    private List<ActivityLog> mNewActivities;
    private List<ActivityLog> mOldActivities;

    ActivitiesListDiffCallback(List<ActivityLog> newActivities, List<ActivityLog> oldActivities)
    {
        // The copies keep both lists fixed while DiffUtil runs on the background thread.
        mNewActivities = new ArrayList<>(newActivities);
        mOldActivities = new ArrayList<>(oldActivities);
    }

    @Override
    public int getOldListSize()
    {
       return mOldActivities.size();
    }

    @Override
    public int getNewListSize()
    {
        return mNewActivities.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition)
    {
        ActivityLog oldActivity = mOldActivities.get(oldItemPosition);
        ActivityLog newActivity = mNewActivities.get(newItemPosition);

        // Rows are matched by card id, so two logs for the same card count as the same item. The
        // old item's card id must be non-null.
        return oldActivity.getCardId().equals(newActivity.getCardId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition)
    {
        ActivityLog oldActivity = mOldActivities.get(oldItemPosition);
        ActivityLog newActivity = mNewActivities.get(newItemPosition);

        // A matched row is rebound when its pending flag, title (filled in later for a rendering
        // failure), subtitle or time changed.
        return oldActivity.isPending() == newActivity.isPending()
                && Objects.equals(oldActivity.getTitle(), newActivity.getTitle())
                && Objects.equals(oldActivity.getSubtitle(), newActivity.getSubtitle())
                && oldActivity.getLastUpdated() == newActivity.getLastUpdated();
    }
}
