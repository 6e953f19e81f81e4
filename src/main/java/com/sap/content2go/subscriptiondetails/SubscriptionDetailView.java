/*
 * Declares, as abstract methods of a multilingual activity, the screen operations the subscription
 * detail presenter calls. They cover the subscribe button's label, visibility and enabled state;
 * the description, version and status; thumbnails and the downloaded count; the parameters dialog
 * and its typed fields; and the flavor list. The presenter holds one instance and calls these
 * methods from its repository callbacks, and a concrete activity supplies the widgets behind each
 * one.
 */
package com.sap.content2go.subscriptiondetails;

import com.sap.content2go.app.MultilingualActivity;
import com.sap.content2go.model.json.SubscriptionFlavor;
import com.sap.content2go.model.json.SubscriptionParameter;
import com.sap.content2go.model.json.SubscriptionParameterListChoice;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the Subscription detail activity. View in MVP model.
 */
abstract class SubscriptionDetailView extends MultilingualActivity {

    abstract void setSubscriptionName(String subscriptionName);

    abstract void showHideSubscribeButton(boolean show);

    abstract void setSubscribeButtonEnabled(boolean enable);

    abstract void showReminders();

    abstract void setSubscriptionDescription(String description);

    abstract void showDefaultSubscriptionDescription();

    abstract void showHideDownloadingMessage(boolean show);

    abstract void addSubscriptionParameterDateTimeField(final String name, final String label, final String defaultValue, final boolean nullable);

    abstract void addSubscriptionParameterBooleanField(String name, String label, String defaultValue, boolean nullable);

    /**
     * type is the parameter's type string, one of the numeric or Edm.String types the presenter
     * sends to a text field.
     */
    abstract void addSubscriptionParameterTextField(String name, String label, String defaultValue, boolean nullable, String type);

    abstract void addSubscriptionParameterListField(final String name, final String label, final ArrayList<SubscriptionParameterListChoice> choices, final String defaultValue, final boolean nullable);

    abstract void addSubscriptionParameterTimeField(final String name, final String label, final String defaultValue, final boolean nullable);

    abstract void showThumbnails(List<String> downloadedCards);

    abstract void setCardDownloadedCount(int downloadedCount);

    abstract void showSubscriptionDeletedFromServer();

    abstract void showSubscriptionVersion(String version);

    abstract void showSubscriptionStatusIcon(String status);

    /**
     * Either list may be null; the presenter passes two nulls to clear the display after the last
     * flavor is deleted.
     */
    abstract void showSubscriptionFlavors(final ArrayList<SubscriptionFlavor> flavors,
                                          final ArrayList<SubscriptionParameter> parameters);

    /**
     * flavor is already the last element of flavors when this is called.
     */
    abstract void addFlavor(final ArrayList<SubscriptionFlavor> flavors,
                            final ArrayList<SubscriptionParameter> parameters,
                            final SubscriptionFlavor flavor);

    abstract void afterFlavorDeletionSuccess(String flavorId);

    abstract void showFlavorDeletionFailed();

    abstract void deleteAllFlavors();

    /**
     * subscribe tells which of the two requests failed.
     */
    abstract void showSubscribeUnsubscribeFailed(boolean subscribe);

    /**
     * The presenter passes true whenever the button should offer subscribing.
     */
    abstract void toggleSubscribeButtonText(boolean isSubscribed);

    abstract void showSubscriptionParametersDialog();
}
