/*
 * Shows subscriptions as rows in a RecyclerView and keeps them in step with lists pushed in
 * through updateList. updateList diffs the incoming list against a snapshot of the current rows on
 * a background thread. It then replaces the row list on the main thread and dispatches the diff,
 * so the notifications match the new contents. Only one diff runs at a time; a list that arrives
 * meanwhile is parked and run afterwards, so the newest list wins. onBindViewHolder draws each
 * row's name, version, subscribed mark and status badge, and tapping a row opens its detail
 * screen.
 */
package com.sap.content2go.subscriptionslist;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.sap.content2go.R;
import com.sap.content2go.app.AppExecutors;
import com.sap.content2go.model.entities.Subscription;
import com.sap.content2go.model.repositories.subscriptions.SubscriptionsRepository;
import com.sap.content2go.subscriptiondetails.SubscriptionDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionsAdapter extends RecyclerView.Adapter {

    /**
     * Used both for string resources during binding and to start the detail activity when a row is
     * tapped.
     */
    private Context mContext;
    /**
     * Rows currently displayed; they are replaced only inside updateList's main-thread block, and
     * read by binding, item count and click handling.
     */
    private List<Subscription> mSubscriptions;
    /**
     * Set while a diff is being computed or applied, so that a second call parks its list instead
     * of diffing against the same snapshot.
     */
    private boolean mUpdateInProgress = false;

    /* If a new update is pending while processing an earlier update,
     * the new update is copied to this variable.
     */
    private List<Subscription> mPendingUpdate = null;


    SubscriptionsAdapter(Context context) {
        this.mContext = context;
        this.mSubscriptions = new ArrayList<>();
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Subscription subscription = mSubscriptions.get(position);

        SubscriptionViewHolder subscriptionViewHolder = (SubscriptionViewHolder) holder;
        subscriptionViewHolder.mSubscriptionName.setText(subscription.cardTypeName);

        // A null or empty version hides the version view; for example "2.3" is shown as is, while
        // a string starting with "(" yields "" and is hidden.
        String versionNumber = getVersionNumber(subscription.version);
        if (versionNumber != null && !versionNumber.isEmpty()) {
            subscriptionViewHolder.mSubscriptionVersion.setText(versionNumber);
            subscriptionViewHolder.mSubscriptionVersion.setVisibility(View.VISIBLE);
        } else {
            subscriptionViewHolder.mSubscriptionVersion.setVisibility(View.GONE);
        }

        // Subscribed rows use bold for both name and version, and others use the default face; the
        // check mark goes INVISIBLE rather than GONE, so it keeps its layout space.
        Typeface typeface = Typeface.DEFAULT;
        if (subscription.subscribed) {
            subscriptionViewHolder.mCheckMark.setVisibility(View.VISIBLE);
            subscriptionViewHolder.mCheckMark.setContentDescription(mContext.getString(R.string.card_subscribed));
            typeface = Typeface.DEFAULT_BOLD;
        } else {
            subscriptionViewHolder.mCheckMark.setVisibility(View.INVISIBLE);
        }
        subscriptionViewHolder.mSubscriptionName.setTypeface(typeface);
        subscriptionViewHolder.mSubscriptionVersion.setTypeface(typeface);

        // A missing status or PRODUCTIVE shows no badge; DEVELOPMENT shows the dev label, and any
        // other status falls back to the proto label, both upper-cased.
        if (subscription.status == null || subscription.status.isEmpty() ||
                SubscriptionsRepository.SubscriptionStatus.PRODUCTIVE.toString().equalsIgnoreCase(subscription.status)) {
            subscriptionViewHolder.mSubscriptionStatusDevelopmentIcon.setVisibility(View.INVISIBLE);
        } else {
            String statusString;
            if (SubscriptionsRepository.SubscriptionStatus.DEVELOPMENT.toString().equalsIgnoreCase(subscription.status)) {
                statusString = mContext.getString(R.string.subscription_status_dev).toUpperCase();
            } else {
                statusString = mContext.getString(R.string.subscription_status_proto).toUpperCase();
            }
            subscriptionViewHolder.mSubscriptionStatusDevelopmentIcon.setText(statusString);
            subscriptionViewHolder.mSubscriptionStatusDevelopmentIcon.setVisibility(View.VISIBLE);
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemViewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_subscription, viewGroup, false);
        return new SubscriptionViewHolder(view);
    }

    public int getItemCount() {
        return mSubscriptions.size();
    }

    public synchronized void updateList(final List<Subscription> newSubscriptions) {
        // Do not start a new update if one is ongoing
        if (mUpdateInProgress) {
            // Only the latest pending list is kept; an earlier parked list is overwritten, so
            // intermediate lists are skipped.
            mPendingUpdate = new ArrayList<>(newSubscriptions);
            return;
        }
        mUpdateInProgress = true;
        // A pending list that is being started now is consumed here, so clearing it stops the
        // completion block from running it a second time.
        mPendingUpdate = null;
        // DiffUtil.calculateDiff holds reference to oldList
        final List<Subscription> oldList = new ArrayList<>(mSubscriptions);

        AppExecutors.doOnBackgroundThread(() -> {
            // computation can take some time
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new SubscriptionsListDiffCallback(newSubscriptions, oldList));

            // The row list changes only here, right before dispatchUpdatesTo, so the adapter's
            // size matches the diff's new list when RecyclerView applies the notifications.
            AppExecutors.doOnMainThread(() -> {
                // clear the old list
                mSubscriptions.clear();
                // append all new subscriptions
                for (Subscription subscription : newSubscriptions) {
                    // Rows hold new Subscription objects built from the incoming ones, not the
                    // caller's instances.
                    Subscription detachedSubscription = new Subscription(subscription);
                    mSubscriptions.add(detachedSubscription);
                }
                //show the changes
                result.dispatchUpdatesTo(this);
                // Cleared before checking for a pending list, so the updateList call below starts
                // a new diff instead of parking the list again.
                mUpdateInProgress = false;
                if (mPendingUpdate != null) {
                    updateList(mPendingUpdate);
                }
            });
        });
    }

    // This is an auxiliary method to remove date/time substring(s) from the version string
    // to avoid the date string to be truncated with an ellipsis "..." appended.
    private String getVersionNumber(String versionString) {
        // null passes through, and the caller then hides the version view.
        if (versionString == null) return null;

        if (versionString.startsWith("(")) { // e.g. ( 20/10/2019, 04:10 UTC)
            return "";
        } else {
            // remove the date/time part, e.g. 1.0.0 ( 20/10/2019, 04:10 UTC)
            if (versionString.contains(" ")) {
                // Keeps everything before the first space; for example "2.1 (build)" gives "2.1".
                return versionString.substring(0, versionString.indexOf(" "));
            } else {
                return versionString;
            }
        }
    }

    // Holder
    class SubscriptionViewHolder extends RecyclerView.ViewHolder {

        TextView mSubscriptionName;
        ImageView mCheckMark;
        TextView mSubscriptionVersion;
        TextView mSubscriptionStatusDevelopmentIcon;

        SubscriptionViewHolder(View itemView) {
            super(itemView);
            mSubscriptionName = (TextView)itemView.findViewById(R.id.text_subscription_item);
            mCheckMark = (ImageView)itemView.findViewById(R.id.image_subscription_item_check_mark);
            mSubscriptionVersion = (TextView)itemView.findViewById(R.id.text_subscription_version);
            mSubscriptionStatusDevelopmentIcon = (TextView)itemView.findViewById(R.id.icon_subscription_status);

            itemView.setOnClickListener(view -> {
                // getAdapterPosition can be -1 while the layout is changing, and an index can fall
                // outside the list after an update, so both bounds are checked before the row is
                // read.
                int adapterPosition = getAdapterPosition();

                if (adapterPosition >= 0 && adapterPosition < mSubscriptions.size()) {
                    Subscription subscription = mSubscriptions.get(adapterPosition);

                    Intent subscriptionDetailsIntent = new Intent(mContext, SubscriptionDetailActivity.class);
                    // The card type id is the key the detail screen receives; from this list the
                    // outdated flag is always false.
                    subscriptionDetailsIntent.putExtra("EXTRA_SUBSCRIPTION_CARD_TYPE_ID", subscription.cardTypeId);
                    subscriptionDetailsIntent.putExtra("EXTRA_POSSIBLY_OUTDATED_SUBSCRIPTION", false);
                    mContext.startActivity(subscriptionDetailsIntent);
                }
            });
        }
    }
}
