/*
 * Drives the subscription detail screen: it loads one subscription from the subscriptions
 * repository, stores it in mSubscription and pushes each field to the view. The subscribe button
 * does one of two things. For a card without parameters it sends a subscribe or unsubscribe
 * request at once. For a card with parameters it opens a dialog whose fields are built from those
 * parameters, after any global-parameter placeholders are resolved. Submitting the dialog
 * subscribes and records a new local flavor; deleting flavors and unsubscribing update both the
 * cached subscription and the repository's flavor store. The button, dialog and flavor methods
 * read mSubscription directly, so start's lookup must have stored a non-null subscription first.
 */
package com.sap.content2go.subscriptiondetails;

import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.entities.Subscription;
import com.sap.content2go.model.json.SubscriptionFlavor;
import com.sap.content2go.model.json.SubscriptionFlavorOption;
import com.sap.content2go.model.json.SubscriptionParameter;
import com.sap.content2go.model.json.SubscriptionParameterListChoice;
import com.sap.content2go.model.repositories.globalparameters.GlobalParametersRepository;
import com.sap.content2go.model.repositories.subscriptions.SubscriptionsRepository;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Part of the Subscription detail activity. Presenter in MVP model.
 */
class SubscriptionDetailPresenter {

    private static final Logger sLogger = LoggerFactory.getLogger(SubscriptionDetailPresenter.class);

    private SubscriptionDetailView mView;
    /**
     * Subscription last delivered by getSubscription; it is replaced on every redraw, and it
     * becomes null when the lookup finds nothing.
     */
    private Subscription mSubscription;
    private SubscriptionsRepository mRepository;
    private GlobalParametersRepository mGlobalParametersRepository;

    SubscriptionDetailPresenter(SubscriptionDetailView view,
                                SubscriptionsRepository subscriptionsRepository,
                                GlobalParametersRepository globalParametersRepository) {
        mView = view;
        mRepository = subscriptionsRepository;
        mGlobalParametersRepository = globalParametersRepository;
    }

    /**
     * Shows the stored details at once. When updatesExist is true, it also asks the repository to
     * refresh subscriptions and then redraws the same card type; the refreshed list passed to the
     * callback is ignored.
     */
    void start(final String cardTypeId, boolean updatesExist) {
        showSubscriptionDetails(cardTypeId);

        if (updatesExist) {
            mRepository.updateSubscriptions((subscriptions) -> showSubscriptionDetails(cardTypeId));
        }
    }

    /**
     * Shows the details of the given cardTypeId
     */
    private void showSubscriptionDetails(final String cardTypeId) {
        // Each redraw starts from an idle state, with no downloading message and an enabled
        // button, whatever an earlier request left behind.
        mView.showHideDownloadingMessage(false);
        mView.setSubscribeButtonEnabled(true);

        // The lambda parameter has the same name as the field, so the field is assigned explicitly
        // on the next line; a null result therefore leaves the field null as well.
        mRepository.getSubscription(cardTypeId, (mSubscription) -> {
            this.mSubscription = mSubscription;

            if (mSubscription == null) {
                sLogger.error("Failed to get subscription details");
                mView.showSubscriptionDeletedFromServer();
                return;
            }

            mView.setSubscriptionName(mSubscription.cardTypeName);

            // Subscribed cards also get the reminders section. Unsubscribed cards show the button
            // only when the server marks them subscribable.
            if (mSubscription.subscribed) {
                mView.showReminders();

                // cards that are not unsubscribable and are hidden to Mobile cannot be removed from device
                mView.showHideSubscribeButton(mSubscription.unsubscribable || !mSubscription.hidden);
            } else {
                mView.showHideSubscribeButton(mSubscription.subscribable);
            }

            String description = mSubscription.description;
            if (description != null && !description.isEmpty()) {
                mView.setSubscriptionDescription(description);
            } else {
                mView.showDefaultSubscriptionDescription();
            }

            ArrayList<SubscriptionParameter> parameters = mSubscription.subscriptionParameters;
            // A card with parameters can be subscribed again and again, each time adding a flavor,
            // so its button keeps the subscribe label (true). Otherwise the label follows the
            // subscribed flag.
            if (parameters != null && !parameters.isEmpty()) {
                // show 'Subscribe' irrespective of subscription state
                mView.toggleSubscribeButtonText(true);
            } else {
                mView.toggleSubscribeButtonText(!mSubscription.subscribed);
            }

            String version = mSubscription.version;
            version = getVersionNumber(version);
            // A null or empty result from getVersionNumber, for instance from a version beginning
            // with "(", skips the version display.
            if (version != null && !version.isEmpty()) {
                mView.showSubscriptionVersion(version);
            }

            String status = mSubscription.status;
            // The status icon appears only for a non-empty status that differs, ignoring case,
            // from the productive status.
            if (status != null && !status.isEmpty() && !SubscriptionsRepository.SubscriptionStatus.PRODUCTIVE.toString().equalsIgnoreCase(status)) {
                mView.showSubscriptionStatusIcon(status);
            }
            // Both lists may be null; the parameters go along so the view can label each flavor's
            // options.
            mView.showSubscriptionFlavors(mSubscription.flavors, mSubscription.subscriptionParameters);
        });
        // Thumbnails are requested outside the lookup callback, so they load whatever the lookup
        // returns, even when no subscription is found.
        getThumbnailsAndUpdateView(cardTypeId);
    }

    /**
     * Function that is called when a user clicks on subscribe/ unsubscribe button
     */
    void subscribeUnsubscribe() {
        // The button stays disabled until the dialog is closed or the request answers; every path
        // re-enables it except a failure reporting that the subscription no longer exists.
        mView.setSubscribeButtonEnabled(false);
        final ArrayList<SubscriptionParameter> parameters = mSubscription.subscriptionParameters;
        if (parameters != null && !parameters.isEmpty()) {
            mView.showHideDownloadingMessage(true);
            showParametersDialog(parameters);
        } else {
            // The downloading message is shown only for a subscribe request, not for an
            // unsubscribe.
            if (!mSubscription.subscribed) {
                mView.showHideDownloadingMessage(true);
            }
            // A null parameter array makes doSubscribeUnsubscribe flip the current subscribed
            // state.
            doSubscribeUnsubscribe(null);
        }
    }

    /**
     * Show the parameters dialog if any info parameters are to be taken before subscribing.
     *
     * @param parameters list of parameters taken while subscribing to a card
     */
    private void showParametersDialog(ArrayList<SubscriptionParameter> parameters) {
        mView.showSubscriptionParametersDialog();
        // Sorts in place, so the dialog fields follow SubscriptionParameter's natural order, and
        // mSubscription's own list stays reordered afterwards.
        Collections.sort(parameters);

        for (SubscriptionParameter parameter : parameters) {
            String defaultValue = parameter.defaultValue;
            if ((defaultValue != null) && isGlobalParameter(defaultValue)) {
                // A default such as "${global.x}" is a placeholder: removing "${" and "}" gives
                // the key "global.x", which is looked up in the global parameters repository.
                final String key = defaultValue.replace("${", "").replace("}", "");
                // The field is added only once the lookup answers, so its place among the fields
                // depends on when each callback runs. A resolved value is written back into the
                // shared parameter, so later dialogs use it directly; a null result keeps the
                // placeholder text as the default.
                mGlobalParametersRepository.getGlobalParameter(key, (globalParameter) -> {
                    if (globalParameter != null) {
                        parameter.defaultValue = globalParameter.getValue();
                    }

                    addParametersFields(parameter);
                });
            } else {
                addParametersFields(parameter);
            }
        }
    }

    /**
     * Adds the parameters dynamically to the subscription parameters dialog
     *
     * @param parameter the subscription parameter to be added
     */
    private void addParametersFields(SubscriptionParameter parameter) {
        final String name = parameter.name;
        final String label = parameter.label;
        final String defaultValue = parameter.defaultValue;
        final String type = parameter.type;
        final boolean nullable = parameter.nullable;
        // type must not be null, because a switch on a null String throws NullPointerException.
        // Types not listed add no field, and a SelectList without properties is skipped as well.
        switch (type) {
            case "Edm.DateTime":
                mView.addSubscriptionParameterDateTimeField(name, label, defaultValue, nullable);
                break;
            case "Edm.Boolean":
                mView.addSubscriptionParameterBooleanField(name, label, defaultValue, nullable);
                break;
            // All numeric types and plain strings share one text field, and the type string is
            // passed along with it.
            case "Edm.Double":
            case "Edm.Single":
            case "Edm.String":
            case "Edm.Decimal":
            case "Edm.Int16":
            case "Edm.Int32":
            case "Edm.Int64":
                mView.addSubscriptionParameterTextField(name, label, defaultValue, nullable, type);
                break;
            case "SelectList": {
                if (parameter.selectListProperties != null) {
                    final ArrayList<SubscriptionParameterListChoice> choices = parameter.selectListProperties.choices;
                    mView.addSubscriptionParameterListField(name, label, choices, defaultValue, nullable);
                }
                break;
            }
            case "Edm.Time":
                mView.addSubscriptionParameterTimeField(name, label, defaultValue, nullable);
                break;
            default:
                break;
        }
    }

    /**
     * This is called when the parameters dialog is closed without subscribing
     */
    void onParametersDialogClosed() {
        // Undoes what subscribeUnsubscribe set before opening the dialog, leaving the subscription
        // unchanged.
        mView.setSubscribeButtonEnabled(true);
        mView.showHideDownloadingMessage(false);
    }

    /**
     * This is called when the parameters have been submitted to subscribe a card
     *
     * @param parameters the parameters
     */
    void onParametersSubmitted(JSONArray parameters) {
        sLogger.debug("Subscribing to cardTypeId {} with parameters", mSubscription.cardTypeId);
        // A non-null array always makes doSubscribeUnsubscribe send a subscribe and add a local
        // flavor on success.
        doSubscribeUnsubscribe(parameters);
    }

    /**
     * This is called when the delete button of a flavor is clicked
     *
     * @param flavorId the id of the flavor
     */
    void deleteFlavor(final String flavorId) {
        // The card type id is captured before the request, so the callback uses this id even if a
        // redraw replaces mSubscription in the meantime.
        final String cardTypeId = mSubscription.cardTypeId;

        mRepository.deleteFlavor(cardTypeId, flavorId, new SubscriptionsRepository.SetOperationCallback() {
            @Override
            public void onSuccess() {
                // The view is updated first; the matching flavor is then removed, by id, from the
                // cached list.
                mView.afterFlavorDeletionSuccess(flavorId);

                SubscriptionFlavor flavor = null;
                for (SubscriptionFlavor f : mSubscription.flavors) {
                    if (f.id.equals(flavorId)) {
                        flavor = f;
                        break;
                    }
                }
                if (flavor != null) {
                    mSubscription.flavors.remove(flavor);
                    if (mSubscription.flavors.isEmpty()) { // all flavors deleted
                        sLogger.debug("All flavors of cardTypeId {} have been deleted, unsubscribing the card", cardTypeId);
                        mSubscription.subscribed = false;
                        mView.toggleSubscribeButtonText(true);
                        mView.setSubscribeButtonEnabled(true);

                        // Null lists clear the flavor display.
                        mView.showSubscriptionFlavors(null, null);

                        // After informing the repository, the thumbnails and downloaded count are
                        // reloaded for the card.
                        mRepository.onUnsubscribeOrSubscriptionDeletion(cardTypeId, false);
                        getThumbnailsAndUpdateView(cardTypeId);
                    }
                    // The remaining list, empty or not, is stored for the card type.
                    mRepository.updateFlavors(cardTypeId, mSubscription.flavors);
                }

                // Local locations and time reminders for the flavor are removed even when the id
                // was not found in the cached list.
                ModelHelper.deleteSubscriptionFlavorLocationsAndTimeReminders(flavorId);
            }

            @Override
            public void onFailureOrBadResponse(boolean fromDetail) {
                sLogger.error("Failed to delete flavor");
                // On failure the cached list and the view keep the flavor.
                mView.showFlavorDeletionFailed();
            }
        });
    }

    /**
     * Actually subscribes or unsubscribes a card type
     *
     * @param parameters list of parameters if user submitted any parameters while subscribing to the card
     */
    void doSubscribeUnsubscribe(final JSONArray parameters) {
        final String cardTypeId = mSubscription.cardTypeId;
        // Parameters always mean subscribe. Without them the request inverts the current state;
        // for example, subscribed=true gives subscribe=false.
        final boolean subscribe = (parameters != null || !mSubscription.subscribed);
        mRepository.subscribeOrUnsubscribe(cardTypeId, subscribe, parameters, new SubscriptionsRepository.SetOperationCallback() {
            @Override
            public void onSuccess() {
                if (parameters == null) {
                    // Only a request without parameters flips the cached flag, and the label then
                    // offers subscribing exactly when the card is now unsubscribed.
                    mSubscription.subscribed = !mSubscription.subscribed;
                    mView.toggleSubscribeButtonText(!mSubscription.subscribed);

                    if (!subscribe) { // on unsubscribe, remove all flavors
                        if (mSubscription.flavors != null) {
                            mSubscription.flavors.clear();
                            mView.deleteAllFlavors();
                            mRepository.updateFlavors(cardTypeId, mSubscription.flavors);
                        }
                    }
                } else {
                    // A subscribe with parameters records a new flavor locally, stores the list,
                    // and marks the card subscribed whatever its previous state.
                    addFlavor(parameters);
                    mRepository.updateFlavors(cardTypeId, mSubscription.flavors);

                    mSubscription.subscribed = true;
                }
                mView.setSubscribeButtonEnabled(true);
                getThumbnailsAndUpdateView(cardTypeId);
            }

            @Override
            public void onFailureOrBadResponse(boolean isSubscriptionNotFound) {
                // When the server reports the subscription missing, only the deleted notice is
                // shown and the button stays disabled.
                if (isSubscriptionNotFound) {
                    mView.showSubscriptionDeletedFromServer();
                } else {
                    mView.setSubscribeButtonEnabled(true);
                    // Unsubscribing clears all flavors on success, so a failed unsubscribe with
                    // flavors present is reported as a flavor deletion failure. A subscribe, or an
                    // unsubscribe with a null flavor list, gets the generic failure message.
                    if (subscribe || mSubscription.flavors == null) {
                        mView.showSubscribeUnsubscribeFailed(subscribe);
                    } else {
                        mView.showFlavorDeletionFailed();
                    }
                }
                mView.showHideDownloadingMessage(false);
            }
        });
    }

    /**
     * Gets the image paths of the downloaded cards of the given cardTypeId and shows them as
     * thumbnails together with the downloaded count
     */
    private void getThumbnailsAndUpdateView(String cardTypeId) {
        // The size of paths is read directly, so the repository must pass a list, possibly empty,
        // and never null.
        mRepository.getDownloadedCardsImagePaths(cardTypeId, (paths) -> {
            mView.showThumbnails(paths);
            mView.setCardDownloadedCount(paths.size());
        });
    }

    /**
     * Removes everything after the first space of the version
     *
     * @return version number
     */
    private String getVersionNumber(String version) {
        if (version == null) {
            return null;
        }
        if (version.startsWith("(")) { // example (null)
            return "";
        }
        // e.g. "1.0 (20)" should return "1.0"
        if (!version.contains(" ")) {
            return version;
        }

        // Only the first space counts, so "2.1 beta (7)" becomes "2.1".
        return version.substring(0, version.indexOf(" "));
    }

    /**
     * Add the flavor to the list of the existing flavors.
     * Used after submitting the parameters.
     *
     * @param parameters the parameters to create the flavor
     */
    private void addFlavor(final JSONArray parameters) {
        // Builds one option from each entry's "name" and "value" strings. An entry that is not an
        // object, or lacks either key, is logged and skipped, and the other entries are kept.
        ArrayList<SubscriptionFlavorOption> options = new ArrayList<>();
        for (int i = 0; i < parameters.length(); i++) {
            try {
                JSONObject parameter = parameters.getJSONObject(i);
                SubscriptionFlavorOption option = new SubscriptionFlavorOption();
                option.name = parameter.getString("name");
                option.value = parameter.getString("value");
                options.add(option);
            } catch (JSONException e) {
                sLogger.error("Error reading subscription parameter while adding flavor");
            }
        }

        if (mSubscription.flavors == null) {
            // we didn't have any flavors so we create the list
            mSubscription.flavors = new ArrayList<>();
        }
        SubscriptionFlavor flavor = new SubscriptionFlavor();
        // The id joins the prefix, the card type id, a dash and the list size before insertion;
        // for example, card type "abc" with two flavors gives "SUBSCRIPTION_FLAVOR_TEMPabc-2". The
        // flavors adapter disables delete and reminders for ids with this prefix.
        flavor.id = "SUBSCRIPTION_FLAVOR_TEMP" + mSubscription.cardTypeId + "-" + mSubscription.flavors.size();
        flavor.options = options;
        mSubscription.flavors.add(flavor);

        // The view receives the whole list and the parameters together with the new flavor.
        mView.addFlavor(mSubscription.flavors, mSubscription.subscriptionParameters, flavor);
    }

    /**
     * Matches only on the "${global." prefix; the closing brace is not checked here.
     */
    private boolean isGlobalParameter(String name) {
        return name.startsWith("${global.");
    }
}
