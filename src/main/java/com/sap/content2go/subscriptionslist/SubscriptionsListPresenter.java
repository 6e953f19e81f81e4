/*
 * Holds the latest subscriptions from the repository and the current filter, and pushes the
 * filtered list to the view whenever either changes. start first shows what getSubscriptions
 * returns, then asks the repository for an update and shows that result as well.
 */
package com.sap.content2go.subscriptionslist;

import com.sap.content2go.model.entities.Subscription;
import com.sap.content2go.model.repositories.subscriptions.SubscriptionsRepository;

import java.util.ArrayList;

class SubscriptionsListPresenter {

    private SubscriptionsListView mView;
    private Subscription[] mSubscriptions;
    private SubscriptionsRepository mSubscriptionsRepository;
    /**
     * False means every eligible subscription is shown, not only the subscribed ones.
     */
    private boolean mShouldOnlyShowSubscribed = false;

    SubscriptionsListPresenter(SubscriptionsListView view, SubscriptionsRepository repository) {
        mView = view;
        mSubscriptionsRepository = repository;
    }

    void start() {
        mSubscriptionsRepository.getSubscriptions(subscriptions -> {
            mSubscriptions = subscriptions;
            mView.showSubscriptions(getVisibleSubscriptions());
            mSubscriptionsRepository.updateSubscriptions(updatedSubscriptions -> {
                mSubscriptions = updatedSubscriptions;
                mView.showSubscriptions(getVisibleSubscriptions());
            });
        });
    }

    void filterChanged(boolean shouldShowAll) {
        mShouldOnlyShowSubscribed = !shouldShowAll;
        mView.showSubscriptions(getVisibleSubscriptions());
    }

    private ArrayList<Subscription> getVisibleSubscriptions() {
        // Before any data arrives an empty list is returned, which still hides the activity's
        // progress indicator.
        if (mSubscriptions == null) return new ArrayList<>();
        ArrayList<Subscription> subscriptions = new ArrayList<>();
        for (Subscription subscription : mSubscriptions) {
            // A subscription is eligible when it is subscribable or already subscribed and is not
            // hidden. For example, one that is subscribed but no longer subscribable stays listed,
            // while a hidden one is dropped under both filters.
            if ((subscription.subscribable || subscription.subscribed) && !subscription.hidden) {
                if (!mShouldOnlyShowSubscribed || subscription.subscribed) {
                    subscriptions.add(subscription);
                }
            }
        }

        return subscriptions;
    }
}
