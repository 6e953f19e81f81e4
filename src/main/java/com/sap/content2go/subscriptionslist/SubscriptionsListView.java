/*
 * Activity base the presenter talks to; it receives each filtered subscription list through
 * showSubscriptions.
 */
package com.sap.content2go.subscriptionslist;

import com.sap.content2go.app.MultilingualActivity;
import com.sap.content2go.model.entities.Subscription;

import java.util.List;

abstract class SubscriptionsListView extends MultilingualActivity {

    abstract void showSubscriptions(List<Subscription> newSubscriptions);
}
