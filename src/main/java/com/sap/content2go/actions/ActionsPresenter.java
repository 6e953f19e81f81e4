/*
 * Builds the ordered list of actions shown for a card and answers the view's per-position queries
 * about that list. Binding a card registers the presenter as an observer of the actions repository
 * and rebuilds the list. First comes a related-cards entry. Phone, SMS, maps, email and website
 * entries follow once the card's attributes and manifest are read asynchronously. Server actions
 * are appended when the repository's callback arrives. Every add or clear runs through the
 * main-thread helper and triggers a view reload, and each asynchronous result is dropped if its
 * card id no longer matches the bound one.
 */
package com.sap.content2go.actions;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.sap.content2go.R;
import com.sap.content2go.app.AppExecutors;
import com.sap.content2go.model.Converters;
import com.sap.content2go.model.FileSystemUtils;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.entities.Card;
import com.sap.content2go.model.entities.GlobalParameter;
import com.sap.content2go.model.entities.PerformedAction;
import com.sap.content2go.model.json.CardAttributesJson;
import com.sap.content2go.model.json.CardManifest;
import com.sap.content2go.model.json.JsonUtils;
import com.sap.content2go.model.json.ManifestAction;
import com.sap.content2go.model.json.ManifestActionParameter;
import com.sap.content2go.model.json.Website;
import com.sap.content2go.model.repositories.actions.ActionsRepository;
import com.sap.content2go.model.repositories.globalparameters.GlobalParametersRepository;
import com.sap.content2go.model.repositories.subscriptions.SubscriptionsRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Observer events for rendering, success and failure of an action all lead to a full rebuild for
 * the bound card.
 */
public class ActionsPresenter implements ActionsRepository.Observer {
    private static final Logger sLogger = LoggerFactory.getLogger(ActionsPresenter.class);

    /**
     * Recognised values of a server action's nature, used by getResIdOfServerActions to pick its
     * icon; any other value gets the neutral icon.
     */
    private static final String POSITIVE_ACTION = "Positive";
    private static final String NEGATIVE_ACTION = "Negative";
    private static final String NEUTRAL_ACTION = "Neutral";

    private ActionsView mView;
    private ActionsRepository mActionsRepository;
    private SubscriptionsRepository mSubscriptionsRepository;
    /**
     * Id of the card whose actions are listed, or null after recycle; every asynchronous callback
     * compares its own id against this field and discards its result on mismatch.
     */
    private String mCardId;

    // The order of addition to this list determines the order on the list the user sees.
    private List<UiAction> mActions = new ArrayList<>();
    /**
     * Empty until the constructor's repository callback replaces it. It is then passed to the view
     * and the repository whenever an action is rendered or sent.
     */
    private ArrayList<GlobalParameter> mGlobalParameters = new ArrayList<>();
    /**
     * When true, getNumberOfActionsToShow reports zero while mActions keeps its contents; recycle
     * sets it directly and setHidden sets it through a main-looper post.
     */
    private boolean mHidden = false;

    @Override
    public void onActionRendered(String cardId) {
        onPerformedActionsChanged(cardId);
    }

    @Override
    public void onActionPerformedSuccessfully(String cardId) {
        onPerformedActionsChanged(cardId);
    }

    @Override
    public void onActionPerformedFailed(String cardId, ActionsRepository.ActionFailedReason actionFailedReason) {
        onPerformedActionsChanged(cardId);
    }

    /**
     * Sending a server action does not change which actions are available, so nothing is rebuilt
     * here.
     */
    @Override
    public void onSendingServerAction(String cardId, String actionName) {
    }

    /**
     * Selects which local app a contact attribute opens in getLocalAction, which also sets the
     * entry's title and icon from it.
     */
    private enum App {
        PHONE,
        SMS,
        MAPS
    }

    ActionsPresenter(ActionsView view, ActionsRepository actionsRepository, SubscriptionsRepository subscriptionsRepository,
                     GlobalParametersRepository globalParametersRepository) {
        mView = view;
        mActionsRepository = actionsRepository;
        mSubscriptionsRepository = subscriptionsRepository;
        setGlobalParameters(globalParametersRepository);
    }

    /**
     * Events for other cards are ignored; for the bound card the whole list is cleared and rebuilt
     * rather than patched; equals is called on cardId, so it must not be null.
     */
    private void onPerformedActionsChanged(String cardId) { //for data change
        if (cardId.equals(mCardId)) {
            onCardChanged(mCardId);
        }
    }

    /**
     * Registers the observer before rebuilding so that action changes for the new card arrive from
     * then on; recycle is the matching step that removes it.
     */
    void onCardBound(String newCardId) { //for card view change
        mActionsRepository.addObserver(this);
        onCardChanged(newCardId);
    }

    /**
     * Clearing mCardId makes callbacks still in flight for the old card fail their id check, so
     * they add nothing to the emptied list.
     */
    void recycle() {
        mActionsRepository.removeObserver(this);
        mCardId = null;
        mHidden = true;
        clearActions();
    }

    /**
     * The clear goes through the same main-thread helper as every add, ahead of this rebuild's
     * entries. The attribute read and the server-action fetch complete independently, so local and
     * server entries may arrive in either order relative to each other.
     */
    private void onCardChanged(String cardId) {
        mCardId = cardId;
        clearActions();

        // The related-cards entry is added synchronously before any asynchronous work and only
        // when the card has at least one related key.
        if (!mView.shouldHideShowRelatedCards()) {
            Collection<String> relatedKeys = ModelHelper.getRelatedKeys(cardId);
            if (relatedKeys != null && !relatedKeys.isEmpty()) {
                String title = mView.getShowRelatedCardsStringResource();
                Runnable onClick = () -> mView.onShowRelatedCardsClicked(cardId);
                addAction(new UiAction(title, R.drawable.ic_search, onClick));
            }
        }

        // Runs once the card's attributes are loaded; the id check drops the result if another
        // card was bound in the meantime.
        CardAttributesJson.readAttributes(cardId, () -> {
            if (cardId.equals(mCardId)) {
                List<String> phoneNumbers = CardAttributesJson.getAttributesList(cardId, "phoneNumbers");
                List<String> locations = CardAttributesJson.getAttributesList(cardId, "locations");
                List<String> emailAddresses = CardAttributesJson.getAttributesList(cardId, "emailAddresses");
                List<Website> websites = CardAttributesJson.getWebsiteAttributeList(cardId);

                // Each phone number yields a call and an SMS entry. For example, two numbers and
                // one location give two call entries, two SMS entries and one maps entry, then a
                // single email entry covering all addresses.
                addLocalActions(phoneNumbers, App.PHONE);
                addLocalActions(phoneNumbers, App.SMS);
                addLocalActions(locations, App.MAPS);
                addEmailLocalAction(emailAddresses);

                // Every labeled website is kept, but at most one unlabeled website is collected,
                // and it is relabeled with the generic website string.
                List<Website> unlabeledWebsitesList = new ArrayList<>();
                List<Website> labeledWebsitesList = new ArrayList<>();
                generateLabeledAndUnlabeledWebsitesLists(unlabeledWebsitesList, labeledWebsitesList, websites);
                List<Website> websitesToAdd = new ArrayList<>(labeledWebsitesList);

                String manifestContents = FileSystemUtils.getCardManifestContents(cardId);
                // A null manifest, as Gson returns for null or empty content, falls through to the
                // unlabeled-website fallback below.
                CardManifest cardManifest = new Gson().fromJson(manifestContents, CardManifest.class);

                // An app launch URL takes precedence over the unlabeled website. For example, with
                // one labeled site, one unlabeled site and a launch URL, the entries are the
                // labeled site and then the launch URL under the generic website label.
                if (cardManifest != null && cardManifest.appLaunchURL != null) {
                    Website appLaunchWebsite = new Website();
                    appLaunchWebsite.label = mView.getWebsiteStringResource();
                    appLaunchWebsite.url = cardManifest.appLaunchURL;
                    websitesToAdd.add(appLaunchWebsite);
                } else if (!unlabeledWebsitesList.isEmpty()) {
                    // fall back to the first unlabeled website when no app launch URL is defined
                    websitesToAdd.add(unlabeledWebsitesList.get(0));
                }

                addOpenWebsitesLocalAction(websitesToAdd);
            }
        });

        // Started right after the attribute read is requested, without waiting for it, so server
        // entries can appear before local ones.
        addServerActions(cardId);
    }

    /**
     * Posting to the main looper makes the flag change and reload happen on the main thread after
     * its current work, whichever thread calls this.
     */
    void setHidden(boolean isHidden) {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable callback = () -> {
            mHidden = isHidden;
            mView.reloadActions();
        };
        handler.post(callback);
    }

    /**
     * Hidden presenters report no rows, while noAvailableActions still reflects the real list
     * size.
     */
    int getNumberOfActionsToShow() {
        return mHidden ? 0 : mActions.size();
    }

    boolean noAvailableActions() {
        return (mActions.size() == 0);
    }

    /**
     * Pending server actions get the view's pending text appended after a single space, e.g. the
     * title followed by the pending string.
     */
    String getTextForActionAtPosition(int position) {
        UiAction actionToShow = mActions.get(position);
        if (actionToShow.pending) {
            return actionToShow.title + " " + mView.getPendingStringResource();
        }
        return actionToShow.title;
    }

    /**
     * Returns whether the action at the given position is disabled.
     *
     * @return true iff the action at the given position has no onClick set, in which case
     * it should be rendered grey.
     */
    boolean isActionGrayAtPosition(int position) {
        // Server actions shown after being performed are created with a null onClick, which is
        // what makes them grey here.
        return mActions.get(position).onClick == null;
    }

    int getDrawableIdForActionAtPosition(int position) {
        return mActions.get(position).drawableResId;
    }

    Runnable getOnClickForActionAtPosition(int position) {
        // Returns null for the greyed entries described above.
        return mActions.get(position).onClick;
    }

    /**
     * The repository callback decides between two displays: every server action as clickable, or
     * only the performed one as a greyed entry.
     */
    private void addServerActions(String cardId) {
        mActionsRepository.getServerActions(cardId,
                (serverActions, performedServerAction) -> {
                    // Nothing is added when the repository gives no actions or when another card
                    // was bound before the result arrived.
                    if (serverActions == null || !cardId.equals(mCardId)) {
                        return;
                    }

                    // Every action stays clickable when none was performed, or when the performed
                    // one completed with ACTIVE behaviour. A pending action, or one completed with
                    // any other behaviour, collapses the server part of the list to that one
                    // greyed entry.
                    if (performedServerAction == null || (performedServerAction.getState().equals(PerformedAction.PerformedActionState.COMPLETED) &&
                            performedServerAction.getBehaviorAfterAction().equals(PerformedAction.BehaviorAfterAction.ACTIVE))) {
                        // no action performed yet, or the performed action keeps all actions available
                        for (ManifestAction manifestServerAction : serverActions) {
                            String actionLabel;
                            // A missing label falls back to the action's name, which is also what
                            // the repository is sent as the action name.
                            if (manifestServerAction.label != null) {
                                actionLabel = manifestServerAction.label;
                            } else {
                                actionLabel = manifestServerAction.name;
                            }

                            int colorToSet;
                            // A null nature is never passed to getResIdOfServerActions, whose
                            // String switch cannot take null, so it is mapped to the neutral icon
                            // here.
                            if (manifestServerAction.nature != null) {
                                colorToSet = getResIdOfServerActions(manifestServerAction.nature);
                            } else {
                                colorToSet = R.drawable.ic_neutral_server_action;
                            }

                            // A missing behaviorAfterAction defaults to INACTIVE, so once such an
                            // action completes only that action remains shown.
                            Runnable onClick = setOnClick(cardId, manifestServerAction.parameters, manifestServerAction.name, actionLabel, manifestServerAction.serverName, manifestServerAction.behaviorAfterAction == null ? PerformedAction.BehaviorAfterAction.INACTIVE :
                                    Converters.stringToBehaviorAfterAction(manifestServerAction.behaviorAfterAction));

                            addAction(new UiAction(actionLabel, colorToSet, onClick));
                        }
                    } else { // only the performed action is shown, without a click handler

                        // Only the first manifest action whose name matches the performed one is
                        // added; if none matches, the list gets no server entries.
                        String actionPerformed = performedServerAction.getActionPerformed();

                        for (ManifestAction manifestServerAction : serverActions) {
                            if (manifestServerAction.name.equals(actionPerformed)) {
                                int colorToSet;
                                String nature = manifestServerAction.nature;
                                if (nature != null) {
                                    colorToSet = getResIdOfServerActions(nature);
                                } else {
                                    colorToSet = R.drawable.ic_neutral_server_action;
                                }

                                UiAction actionToAdd = new UiAction(manifestServerAction.label != null ? manifestServerAction.label : manifestServerAction.name, colorToSet, null);
                                // The pending flag is set only while the state is PENDING; a
                                // completed non-ACTIVE action shows its plain title instead.
                                actionToAdd.pending = performedServerAction.getState().equals(PerformedAction.PerformedActionState.PENDING);
                                addAction(actionToAdd); // set pending action UI appearance
                                return;
                            }
                        }
                    }
                });
    }

    /**
     * Only builds the handler; nothing runs until the entry is tapped. On tap it resolves the
     * card's type id and aborts with a log if the card or its type is missing. It shows a toast
     * instead of performing the action when the subscription's status equals PROTOTYPE ignoring
     * case.
     */
    private Runnable setOnClick(String cardId, ManifestActionParameter[] parameters, String actionName, String actionTitle, String serverName, PerformedAction.BehaviorAfterAction behaviorAfterAction) {
        Runnable onClick = () -> {
            Card card = ModelHelper.getCard(cardId);
            String cardTypeId = card == null ? null : card.getCardTypeId();
            if (cardTypeId == null) {
                sLogger.error("Failed to fetch cardTypeId for card ID {}. Skipping adding actions to it", cardId);
                return;
            }

            mSubscriptionsRepository.getSubscription(cardTypeId, (subscription) -> {
                if (subscription != null && SubscriptionsRepository.SubscriptionStatus.PROTOTYPE.toString().equalsIgnoreCase(subscription.status)) {
                    mView.showToast((R.string.action_in_prototype_mode));
                    return;
                }

                // An action without parameters sends an empty list.
                renderActions(cardId, cardTypeId, parameters != null ? parameters : new ManifestActionParameter[0], actionName, actionTitle, serverName, behaviorAfterAction);
            });
        };
        return onClick;
    }

    /**
     * Parameters are shown only when there are some and at least one lacks a predefined value. For
     * example, two parameters that both have values give hasParameters true and all-predefined
     * true, so nothing is shown for editing. The view's listener then decides: on submit the
     * action goes to the repository and its outcome is reported by toast, otherwise only a
     * non-empty message is shown.
     */
    private void renderActions(String cardId, String cardTypeId, ManifestActionParameter[] parameters, String actionName, String actionTitle, String serverName, PerformedAction.BehaviorAfterAction behaviorAfterAction) {
        boolean isEveryActionParameterPredefined = allActionParametersHavePredefinedValues(parameters);
        boolean hasParameters = hasParameters(parameters);
        boolean shouldShowActionParameters = hasParameters && !isEveryActionParameterPredefined;
        ArrayList<String> oDataObjects = JsonUtils.extractODataObjects(cardId);

        mView.renderActionParameters(shouldShowActionParameters, cardId, oDataObjects, mGlobalParameters, actionName, actionTitle, isEveryActionParameterPredefined, (performAction, updatedActionParameters, sapMessage) -> {
            if (performAction) { // user submitted
                mView.showToast(R.string.performing_action);
                CardManifest cardManifest = JsonUtils.getCardManifest(cardId);
                // A missing manifest sends a null flavor id rather than skipping the action.
                String flavorId = cardManifest != null ? cardManifest.flavorId : null;
                mActionsRepository.onActionsRendered(cardId, cardTypeId, actionName, serverName, actionTitle, parameters, mGlobalParameters, updatedActionParameters, isEveryActionParameterPredefined, behaviorAfterAction, flavorId, new ActionsRepository.SendActionCallback() {
                    @Override
                    public void onSuccess() {
                        mView.showToast(R.string.performed_action_successfully);
                    }

                    @Override
                    public void onFailureOrBadResponse(ActionsRepository.ActionFailedReason reason) {
                        final int toastErrorResId = getResIdForActionSendFailureReason(reason);
                        mView.showToast(toastErrorResId);
                    }
                });
            } else {
                if (sapMessage != null && !sapMessage.isEmpty()) {
                    mView.showErrorToast(sapMessage);
                }
            }
        });
    }

    /**
     * Returns true for an empty array, so an action without parameters counts as fully predefined;
     * setOnClick substitutes an empty array for null before this runs.
     */
    private boolean allActionParametersHavePredefinedValues(ManifestActionParameter[] parameters) {
        for (ManifestActionParameter param : parameters) {
            if (param.value == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Entries are appended in input order; a null result from getLocalAction is skipped.
     */
    private void addLocalActions(List<String> inputList, App appToLaunch) {
        for (String inputData : inputList) {
            UiAction action = getLocalAction(appToLaunch, inputData);
            if (action != null) {
                addAction(action);
            }
        }
    }

    /**
     * Call and SMS titles append the number after the view's string, whereas the maps title omits
     * the location; every click handler captures the raw input value.
     */
    private UiAction getLocalAction(App appToLaunch, String inputData) {
        String title;
        int drawableResId;
        Runnable onClick;
        switch (appToLaunch) {
            case PHONE:
                title = mView.getCallStringResource() + " " + inputData;
                drawableResId = R.drawable.ic_phone;
                onClick = () -> mView.onPhoneClicked(inputData);
                break;
            case SMS:
                title = mView.getSmsStringResource() + " " + inputData;
                drawableResId = R.drawable.ic_sms;
                onClick = () -> mView.onSmsClicked(inputData);
                break;
            case MAPS:
                title = mView.getMapsStringResource();
                drawableResId = R.drawable.ic_maps;
                onClick = () -> mView.onMapsClicked(inputData);
                break;
            default:
                sLogger.error("Unexpected app for local action");
                return null;
        }
        return new UiAction(title, drawableResId, onClick);
    }

    /**
     * Each website's label becomes the title, and each click handler captures that website's own
     * url.
     */
    private void addOpenWebsitesLocalAction(List<Website> websitesList) {
        for (Website websiteItem : websitesList) {
            String title = websiteItem.label;
            Runnable onClick = () -> mView.onWebsiteClicked(websiteItem.url);
            addAction(new UiAction(title, R.drawable.ic_browse, onClick));
        }
    }

    /**
     * One entry covers all addresses: the title lists them after the view's email string and the
     * click passes them all as an array.
     */
    private void addEmailLocalAction(List<String> emailAddresses) {
        if (emailAddresses.isEmpty()) {
            return;
        }

        StringBuilder title = new StringBuilder();
        title.append(mView.getEmailStringResource()).append(" ");
        for (String email : emailAddresses) {
            title.append(email).append(", ");
        }
        // With addresses a and b the builder ends in " a, b, ". The delete removes only the last
        // comma, leaving " a, b " after the email string.
        title.delete(title.length() - 2, title.length() - 1);
        String[] emailAddressesArray = emailAddresses.toArray(new String[0]);
        Runnable onClick = () -> mView.onEmailClicked(emailAddressesArray);

        addAction(new UiAction(title.toString(), R.drawable.ic_email, onClick));
    }

    /**
     * Fills both output lists in place from the raw list. The relabeling writes the generic
     * website string onto the Website object itself.
     */
    private void generateLabeledAndUnlabeledWebsitesLists(List<Website> unlabeledWebsitesList, List<Website> labeledWebsitesList, List<Website> rawWebsiteList) {
        for (Website websiteItem : rawWebsiteList) {
            if (websiteItem.label != null) {
                labeledWebsitesList.add(websiteItem);
            } else if (unlabeledWebsitesList.size() == 0){ //avoid adding more than one unlabeled website to unlabeledWebsitesList
                websiteItem.label = mView.getWebsiteStringResource();
                unlabeledWebsitesList.add(websiteItem);
            }
        }
    }

    private boolean hasParameters(ManifestActionParameter[] parameters) {
        return !(parameters == null || parameters.length == 0);
    }

    /**
     * Every list change goes through the main-thread helper, so mActions is only modified there,
     * and each change is followed by a reload so the view's rows match the list.
     */
    private void addAction(UiAction action) {
        AppExecutors.doOnMainThread(() -> {
            mActions.add(action);
            mView.reloadActions();
        });
    }

    /**
     * Routed through the same helper as addAction, and also followed by a reload, so the view
     * shows an empty list until new entries arrive.
     */
    private void clearActions() {
        AppExecutors.doOnMainThread(() -> {
            mActions.clear();
            mView.reloadActions();
        });
    }

    /**
     * Maps a send failure to a toast string. A missing connection gets a queued message rather
     * than a failure, and any reason without its own case falls to the generic error string.
     */
    public static int getResIdForActionSendFailureReason(ActionsRepository.ActionFailedReason failReason) {
        switch (failReason) {
            case NO_CONNECTION:
                return R.string.performed_action_queued_no_connection;
            case NO_BACKEND:
                return R.string.performed_action_failed_no_backend;
            case UNAUTHORIZED:
                return R.string.performed_action_failed_unauthorized;
            case WRONG_INPUT:
                return R.string.performed_action_failed_wrong_input;
            case CARD_DELETED:
                return R.string.performed_action_failed_card_deleted;
            default:
                return R.string.performed_action_error;
        }
    }

    /**
     * Matching on the String is case-sensitive, so natures that differ only in case also get the
     * neutral icon.
     */
    private static int getResIdOfServerActions(String nature) {
        int DrawableToSet;
        switch (nature) {
            case POSITIVE_ACTION:
                DrawableToSet = R.drawable.ic_positive_server_action;
                break;
            case NEGATIVE_ACTION:
                DrawableToSet = R.drawable.ic_negative_server_action;
                break;
            case NEUTRAL_ACTION:
            default:
                DrawableToSet = R.drawable.ic_neutral_server_action;
        }
        return DrawableToSet;
    }

    /**
     * Whenever the callback runs it replaces the whole field with the repository's list instead of
     * merging into it.
     */
    private void setGlobalParameters(GlobalParametersRepository globalParametersRepository) {
        globalParametersRepository.getAllGlobalParameters(globalParameters -> mGlobalParameters = globalParameters);
    }

    /**
     * A row of the list: title, icon resource, click handler (null means greyed and not clickable)
     * and pending flag.
     */
    private class UiAction {
        private String title;
        private int drawableResId;
        private Runnable onClick;
        private boolean pending;

        private UiAction(String title, int drawableResId, Runnable onClick) {
            this.title = title;
            this.drawableResId = drawableResId;
            this.onClick = onClick;
            this.pending = false; // Re-initialized when adding the pending action
        }
    }
}
