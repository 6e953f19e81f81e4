/*
 * Tells DiffUtil how two subscription lists relate. Rows count as the same item when their
 * cardTypeId matches, and their content counts as unchanged when the name and subscribed flag
 * match. Both lists are copied at construction, so adding or removing entries in the caller's
 * lists does not affect the diff running on the background thread.
 */
package com.sap.content2go.subscriptionslist;

import androidx.recyclerview.widget.DiffUtil;

import com.sap.content2go.model.entities.Subscription;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionsListDiffCallback extends DiffUtil.Callback {

    private List<Subscription> mOldSubscriptions;
    private List<Subscription> mNewSubscriptions;

    /**
     * The argument order is the new list first, then the old one.
     */
    SubscriptionsListDiffCallback(List<Subscription> newSubscriptions, List<Subscription> oldSubscriptions) {
        mNewSubscriptions = new ArrayList<>(newSubscriptions);
        mOldSubscriptions = new ArrayList<>(oldSubscriptions);
    }

    @Override
    public int getOldListSize() {
        return mOldSubscriptions.size();
    }

    @Override
    public int getNewListSize() {
        return mNewSubscriptions.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Subscription oldSubscription = mOldSubscriptions.get(oldItemPosition);
        Subscription newSubscription = mNewSubscriptions.get(newItemPosition);
        return oldSubscription.cardTypeId.equals(newSubscription.cardTypeId);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Subscription oldSubscription = mOldSubscriptions.get(oldItemPosition);
        Subscription newSubscription = mNewSubscriptions.get(newItemPosition);

        // Only the name and subscribed flag are compared, so a change in version or status alone
        // does not rebind the row.
        return (oldSubscription.cardTypeName.equals(newSubscription.cardTypeName) &&
                (oldSubscription.subscribed == newSubscription.subscribed));
    }
}
