package com.sap.content2go.activitylog;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.sap.content2go.R;
import com.sap.content2go.app.AppExecutors;
import com.sap.content2go.encryption.EncryptedImageFile;
import com.sap.content2go.glide.GlideApp;
import com.sap.content2go.model.FileSystemUtils;
import com.sap.content2go.model.entities.ActivityLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An adapter class for writing activity logs into a RecyclerView.
 * For updating the list items after data changes we are using DiffUtil.
 * */
public class ActivitiesAdapter extends RecyclerView.Adapter
{
    /**
     * Used for string lookups and as the Glide context when loading card thumbnails.
     */
    private Context mContext;

    /**Since a thread is copying the list of activity logs in order to calculate the difference between the two,
     * it is possible that the list changes while it is happening. Therefore the update(diff calculation) method is guarded with synchronized
     * However we want to schedule a list update if we are mutating the list while a thread is calculating the difference,
     * for knowing that there is something which has to be scheduled we organize the following logic :
     * @mUpdateInProgress - if we are calculating the difference to the old activity list (mActivities param), then this flag is true
     * @mPendingUpdate    - the list requested while another update was in progress; it is applied once that update is done
     * ... and more information can be found in the "updateList" method
     * */
    private boolean mUpdateInProgress = false;
    private List<ActivityLog> mPendingUpdate = null;

    /**
     * Replaced only on the main thread inside the diff-result runnable. The item count and every
     * binding read this list.
     */
    private List<ActivityLog> mActivities;

    // Constructor
    ActivitiesAdapter(Context context)
    {
       mContext = context;
       mActivities = new ArrayList<>(); // will be updated when the list changes
    }

    /** @Override - for every position in the @RecyclerView call specify what data should be presented
     * @param holder - a holder object which has inside it the views of one item but without the data which is presented on it! (and must be filled here)
     * @param position - an index of the holder in the RecyclerView's data set list
     * */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The position is always within mActivities, because the list is replaced just before the
        // matching diff is dispatched.
        ActivityLog activityToPresent =  mActivities.get(position);
        // The cast holds because onCreateViewHolder only ever creates ActivitiesViewHolder.
        ActivitiesViewHolder viewHolder = (ActivitiesViewHolder) holder;

        viewHolder.mActivityName.setText(getActionText(activityToPresent)); // type of action + possibly card's title
        viewHolder.mActivityTimePassed.setText(getActionTimePassed(activityToPresent));
        viewHolder.mActivitySubtitle.setText(activityToPresent.getSubtitle());

        setCardActivityThumbnail(activityToPresent, viewHolder.mActivityThumbnail);
        // Holders are recycled, so both branches must set the visibility. Otherwise a row without
        // a subtitle could keep the previous row's visible state.
        if (activityToPresent.getSubtitle() != null) {
            viewHolder.mActivitySubtitle.setVisibility(View.VISIBLE);
        }        else {
            viewHolder.mActivitySubtitle.setVisibility(View.GONE);
        }
    }

    /** @Override - connecting xml layout elements into items in the  @RecyclerView list
     * inflating a layout from xml and returning the holder, so that the adapter could get data for the view later
     * @param parent - a reference to the ViewGroup in which the new View will be added after it is bound to an adapter position
     * @param viewType - the type of View to be inflated below
     * @return an object inherited from RecyclerView.ViewHolder, which holds the inflated view so that it could be used inside onBindViewHolder()
    * */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because the RecyclerView attaches the item view itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_activity_log, parent, false);
        return new ActivitiesViewHolder(itemView);
    }

    @Override
    public int getItemCount()
    {
        return mActivities.size();
    }

    /** The difference is calculated by DiffUtil on a background thread, so the current list is copied first;
     * the new items are applied on the main thread afterwards */
    public synchronized void updateList (final List<ActivityLog> newActivityList){
        // A request that arrives during a running diff is only stored. If several arrive, only the
        // latest is kept and the earlier ones are dropped.
        if (mUpdateInProgress) {
            mPendingUpdate = new ArrayList<>(newActivityList); // copy in order to locally reference the list of activity logs
            return;
        }

        // The flag is set under the lock, so any call after this point queues into mPendingUpdate
        // instead of starting a second diff in parallel.
        mUpdateInProgress = true;
        mPendingUpdate = null;

        // This is a snapshot of the shown items. The background diff compares against this fixed
        // copy, while the RecyclerView keeps reading mActivities.
        List<ActivityLog> oldActivityList = new ArrayList<>(mActivities);

        AppExecutors.doOnBackgroundThread(() -> {
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ActivitiesListDiffCallback(newActivityList, oldActivityList));
            AppExecutors.doOnMainThread(() -> {
                // The data must be replaced before dispatchUpdatesTo, because the notify calls
                // make the RecyclerView bind rows from mActivities right away.
                mActivities.clear();
                for (ActivityLog activityLog : newActivityList) {
                    /** the adapter keeps its own copies, so later changes to the given objects do not affect the shown list*/
                    ActivityLog activityLogCopy = new ActivityLog(activityLog.getCardId(), activityLog.getActivityType(),
                                                                  activityLog.isPending(), activityLog.isActivitySuccessful(),
                                                                  activityLog.getTitle(),activityLog.getSubtitle());
                    activityLogCopy.setServerActionName(activityLog.getServerActionName());
                    activityLogCopy.setPending(activityLog.isPending());
                    activityLogCopy.setLastUpdated(activityLog.getLastUpdated());
                    mActivities.add(activityLogCopy);
                }
                diffResult.dispatchUpdatesTo(this);
                // The flag is cleared before re-entering updateList. Otherwise the pending list
                // would just be stored again and never applied.
                mUpdateInProgress = false;
                // This call runs on the main thread and takes the lock again, starting a fresh
                // diff against the list that was just applied.
                if(mPendingUpdate != null)
                    updateList(mPendingUpdate); // After we cleared the flag - check if someone scheduled an update meanwhile
            });
        });
    }

    private String getActionText(ActivityLog log) {

        ActivityLog.ActivityType type = log.getActivityType();
        String title = log.getTitle();

        switch (type)
        {
            case SERVER_ACTION:
                String action = log.getServerActionName();

                // Pending is checked first, so a pending log shows pending text whatever its
                // success flag. A null title selects the generalized string without a title.
                if(log.isPending()) {
                    if(title==null) {
                        return mContext.getString(R.string.activity_log_server_action_pending_generalized, action);
                    }
                    // The title is upper-cased with the default locale.
                    return mContext.getString(R.string.activity_log_server_action_pending, action, title.toUpperCase());
                }
                if(log.isActivitySuccessful()) {
                    if(title==null) {
                        return mContext.getString(R.string.activity_log_server_action_performed_successfully_generalized, action);
                    }
                    return mContext.getString(R.string.activity_log_server_action_performed_successfully, action, title.toUpperCase());
                }
                if(title==null) {
                    return mContext.getString(R.string.activity_log_server_action_performed_failed_generalized, action);
                }
                return mContext.getString(R.string.activity_log_server_action_performed_failed, action, title.toUpperCase());
            case CARD_DELETED:
                if(log.isPending()) {
                    if(title==null) {
                        return mContext.getString(R.string.activity_log_delete_action_pending_generalized);
                    }
                    return mContext.getString(R.string.activity_log_delete_action_pending, title.toUpperCase());
                }
                if(title==null) {
                    return mContext.getString(R.string.activity_log_card_deleted_generalized);
                }
                return mContext.getString(R.string.activity_log_card_deleted, title.toUpperCase());
            case RENDERING_FAILED:
                if(title==null) {
                    return mContext.getString(R.string.activity_log_rendering_failed_generalized);
                }
                // Here the title is used as given, not upper-cased as in the other types.
                return mContext.getString(R.string.activity_log_rendering_failed, title);

            default: // any other activity type has no text
                    return "";
        }
    }

    private String getActionTimePassed(ActivityLog activity){
        // Spans are shown at no finer than minute resolution, so an update 90 seconds ago reads as
        // 1 minute ago.
        return (String) DateUtils.getRelativeTimeSpanString(activity.getLastUpdated(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
    }

    private void setCardActivityThumbnail(ActivityLog activity, ImageView thumbnail) {

        ActivityLog.ActivityType type = activity.getActivityType();
        // A recycled view may still have a card image load running from an earlier row.
        GlideApp.with(mContext).clear(thumbnail);

        switch (type)
        {
            case SERVER_ACTION:
                // Only pending server actions try to show the card's own image. Finished ones show
                // a status icon.
                if(activity.isPending()) {
                    File imageFile = FileSystemUtils.getCardImageFile(activity.getCardId(), false);
                    if (imageFile != null) {
                        GlideApp.with(mContext).load(new EncryptedImageFile(imageFile)).into(thumbnail);
                    }
                    else{
                        // no card image available - show the generic pending icon
                        thumbnail.setImageResource(R.drawable.ic_action_pending);
                    }
                }
                else if(activity.isActivitySuccessful()) {
                        thumbnail.setImageResource(R.drawable.ic_action_success);
                }
                else {
                      thumbnail.setImageResource(R.drawable.ic_action_failed);
                     }
                break;
            case CARD_DELETED:
                thumbnail.setImageResource(R.drawable.ic_action_delete);
                break;
            case RENDERING_FAILED:
                thumbnail.setImageResource(R.drawable.ic_rendering_failed);
                break;

            default: // any other activity type has no thumbnail
                break;
        }
    }

    /** Holds the views of one activity log item*/
    class ActivitiesViewHolder extends RecyclerView.ViewHolder {
        ImageView mActivityThumbnail;
        TextView mActivityName;
        TextView mActivityTimePassed;
        TextView mActivitySubtitle;

        ActivitiesViewHolder(View activityItemView) {
            super (activityItemView);
            mActivityThumbnail = activityItemView.findViewById(R.id.image_activity_thumbnail);
            mActivityName = activityItemView.findViewById(R.id.text_activity_item);
            mActivityTimePassed = activityItemView.findViewById(R.id.text_activity_time_passed);
            mActivitySubtitle = activityItemView.findViewById((R.id.text_activity_subtitle));
        }
    }
}
