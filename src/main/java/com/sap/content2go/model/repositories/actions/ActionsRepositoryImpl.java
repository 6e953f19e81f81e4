/*
 * Implements the action contract by storing performed-action records through a DAO, reading action
 * definitions from card and card type manifests, and sending actions through NetworkingHelper. A
 * rendered action flows through onActionsRendered, which assembles parameters, inserts a record
 * and tells observers. The send result is then routed to onActionPerformedSuccessfully or
 * onActionPerformedFailed. performServerAction resends a card's stored record through those same
 * two outcome paths. Database reads and writes are handed to AppExecutors.doOnDiskThread, and all
 * of these paths share one copy-on-write set of observers.
 */
package com.sap.content2go.model.repositories.actions;

import android.content.Context;

import com.google.gson.Gson;
import com.sap.content2go.app.AppExecutors;
import com.sap.content2go.model.AppDatabase;
import com.sap.content2go.model.FileSystemUtils;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.NetworkingHelper;
import com.sap.content2go.model.daos.PerformedActionDao;
import com.sap.content2go.model.entities.Card;
import com.sap.content2go.model.entities.GlobalParameter;
import com.sap.content2go.model.entities.PerformedAction;
import com.sap.content2go.model.json.CardManifest;
import com.sap.content2go.model.json.JsonUtils;
import com.sap.content2go.model.json.ManifestAction;
import com.sap.content2go.model.json.ManifestActionParameter;
import com.sap.content2go.model.json.TypeManifest;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionsRepositoryImpl implements ActionsRepository {

    private static final Logger sLogger = LoggerFactory.getLogger(ActionsRepositoryImpl.class);

    /**
     * A copy-on-write set lets the notification loops iterate a snapshot while observers are added
     * or removed, and it ignores duplicate registrations.
     */
    private Set<Observer> mActionsObservers;
    private PerformedActionDao mPerformedActionDao;

    public ActionsRepositoryImpl(Context context) {
        mActionsObservers = new CopyOnWriteArraySet<>();
        mPerformedActionDao = AppDatabase.getDatabase(context).performedActionModel();
    }

    @Override
    public void getServerActions(String cardId, ServerActionsCallback callback) {
        // Card manifest actions take precedence. The type manifest is consulted only when the card
        // has none, its manifest has a category and the card has a type id. For example, no
        // actionDetails, a category set and type "T1" yield T1's manifest actions; with no
        // category the result is null.
        CardManifest cardManifest = JsonUtils.getCardManifest(cardId);
        ManifestAction[] serverActions = cardManifest != null ? cardManifest.actionDetails : null;

        Card card = ModelHelper.getCard(cardId);
        String cardTypeId = card != null ? card.getCardTypeId() : null;

        // If server actions were not found in the card manifest, extract them from the card type manifest:
        serverActions = serverActions != null ? serverActions : (actionCategoryExists(cardId) && cardTypeId != null) ?
                getActionsFromTypeManifest(cardTypeId) : null;

        // Copied into a local because the lambda below can only capture effectively final
        // variables.
        ManifestAction[] finalServerActions = serverActions;
        // The callback fires only after the DAO lookup, from inside the task handed to
        // AppExecutors.doOnDiskThread, so callers must not expect it to run before this method
        // returns.
        getPerformedAction(cardId, performedAction -> callback.onComplete(finalServerActions, performedAction));
    }

    @Override
    public void getPerformedAction(String cardId, PerformedActionCallback callback) {
        AppExecutors.doOnDiskThread(() -> {
            PerformedAction performedAction = mPerformedActionDao.findActionPerformed(cardId);
            callback.onComplete(performedAction);
        });
    }

    @Override
    public void onActionPerformedSuccessfully(String cardId, PerformedAction performedAction) {
        // The record's state is set to COMPLETED before observers hear of the success; the
        // database write itself is queued.
        markPerformedActionAsComplete(performedAction);
        for (Observer listener : mActionsObservers) {
            listener.onActionPerformedSuccessfully(cardId);
        }

        // Only the DELETE behavior hides the card; every other behavior leaves it shown.
        if (performedAction.getBehaviorAfterAction().equals(PerformedAction.BehaviorAfterAction.DELETE)) {
            ModelHelper.hideCardAfterAction(cardId);
        }
    }

    @Override
    public void onActionPerformedFailed(String cardId, PerformedAction performedAction,
                                        ActionFailedReason failureReason) {
        // A NO_CONNECTION failure keeps the record in the database, so getPerformedAction can find
        // it again and performServerAction can resend it; any other reason deletes it.
        if (failureReason != ActionFailedReason.NO_CONNECTION) {
            deletePerformedAction(performedAction);
        }

        for (Observer listener : mActionsObservers) {
            listener.onActionPerformedFailed(cardId, failureReason);
        }
    }

    private void markPerformedActionAsComplete(PerformedAction performedAction) {
        // The in-memory object changes immediately, even before the queued database update runs.
        performedAction.setState(PerformedAction.PerformedActionState.COMPLETED);
        updatePerformedAction(performedAction);
    }

    @Override
    public void insertPerformedAction(PerformedAction performedAction) {
        AppExecutors.doOnDiskThread(() -> {
            mPerformedActionDao.insertPerformedAction(performedAction);
        });
    }

    @Override
    public void updatePerformedAction(PerformedAction performedAction) {
        AppExecutors.doOnDiskThread(() -> {
            mPerformedActionDao.updatePerformedAction(performedAction);
        });
    }

    @Override
    public void deletePerformedAction(PerformedAction performedAction) {
        AppExecutors.doOnDiskThread(() -> {
            mPerformedActionDao.deletePerformedAction(performedAction);
        });
    }

    @Override
    public void performServerAction(String cardId) {
        // A null params string means the action is sent with an empty array. If the string does
        // not parse, the error is logged, nothing is sent and no observer is notified. The record
        // keeps the mobile action name; an action taken in the app was sent under its server name
        // when it has one, so that name is looked up in the card's actions and sent again.
        getServerActions(cardId, (serverActions, performedAction) -> {
            try {
                JSONArray paramsArray = new JSONArray();
                String actionParametersAsString = performedAction.getActionParams();
                if (actionParametersAsString != null) {
                    paramsArray = new JSONArray(actionParametersAsString);
                }
                String actionToSend = performedAction.getActionPerformed();
                // Actions performed from a notification, and cards with no server actions, are
                // sent under the stored name unchanged. The loop does not stop at the first match,
                // so when several entries share the name, the last one with a server name wins.
                // For example, a stored "approve" matching an entry named "approve" with
                // serverName "APPROVE_SRV" is sent as "APPROVE_SRV".
                if (serverActions != null && !performedAction.isPerformedFromNotification()) {
                    for (ManifestAction serverAction : serverActions) {
                        if (actionToSend.equals(serverAction.name) && serverAction.serverName != null) {
                            actionToSend = serverAction.serverName;
                        }
                    }
                }
                NetworkingHelper.sendSelectedAction(cardId, actionToSend,
                        performedAction.isPerformedFromNotification(), paramsArray, new SendActionCallback() {
                            @Override
                            public void onSuccess() {
                                onActionPerformedSuccessfully(cardId, performedAction);
                            }

                            @Override
                            public void onFailureOrBadResponse(ActionFailedReason failureReason) {
                                onActionPerformedFailed(cardId, performedAction, failureReason);
                            }
                        });
            } catch (JSONException e) {
                sLogger.error("Failed to convert action params of performed action to JSON array.");
            }
        });
    }

    /**
     * Refreshes the card after a successful action. Cards whose type manifest reads as type QUERY
     * or WELCOME are fetched again by type, as the flavor for the private context when one is
     * given. All other cards, including those with no type id or an unreadable type manifest, are
     * downloaded singly by id.
     */
    private void reDownloadActionPerformedCard(String cardTypeId, String cardId, String cardPrivateContextId){
           String cardTypeManifestContents = cardTypeId == null ? null :
                   FileSystemUtils.getCardTypeManifestContents(cardTypeId);
           Gson gson = new Gson();
           // Gson returns null for null input, so a missing type manifest falls through to the
           // single-card download.
           TypeManifest typeManifest = gson.fromJson(cardTypeManifestContents, TypeManifest.class);
           String type = typeManifest != null ? typeManifest.type : null;

           if (cardTypeId != null && type != null && (type.equals("QUERY") || type.equals("WELCOME"))) {
               if (cardPrivateContextId != null) {
                   NetworkingHelper.downloadSubscribedFlavor(cardTypeId, cardPrivateContextId);

               } else {
                   NetworkingHelper.downloadSubscribedCard(cardTypeId);
               }

           } else {
               NetworkingHelper.downloadSingleCard(cardId);
           }
    }

    @Override
    public synchronized void addObserver(Observer listener) {
        mActionsObservers.add(listener);
    }

    @Override
    public synchronized void removeObserver(Observer listener) {
        mActionsObservers.remove(listener);
    }

    @Override
    public void storeInstanceActionsInCardManifest(String cardId, ManifestAction[] instanceActions) {
        CardManifest cardManifest = JsonUtils.getCardManifest(cardId);
        if (cardManifest == null) {
            sLogger.error("Failed to read card manifest for cardId " + cardId);
            return;
        }
        // Replaces the whole action list rather than merging with the actions already in the
        // manifest.
        cardManifest.actionDetails = instanceActions;
        Gson gson = new Gson();
        String newCardManifestContents = gson.toJson(cardManifest);
        String newCardManifestPath = "cards/instances/" + cardId + "/cardManifest.json";
        try {
            // A write failure is only logged; the caller gets no signal that the actions were not
            // stored.
            FileSystemUtils.writeFileContents(newCardManifestPath, newCardManifestContents);
        } catch (FileNotFoundException e) {
            sLogger.error("Failed to write instance actions to manifest of card " + cardId);
        }
    }

    @Override
    public void onActionsRendered(String cardId, String cardTypeId,
                                  String mobileActionName, String serverActionName, String actionTitle,
                                  ManifestActionParameter[] predefinedParams, ArrayList<GlobalParameter> globalParams,
                                  JSONObject actionParameters,  boolean usePredefinedParamValues,
                                  PerformedAction.BehaviorAfterAction behaviorAfterAction, String cardPrivateContextId, SendActionCallback callback) {
        // Parameters are assembled in order: the card's own first, then the global ones when the
        // list is non-empty, then either all predefined values or the values taken from
        // actionParameters.
        JSONArray actionParams = JsonUtils.extractParametersAsJsonArray(cardId);
        if (globalParams != null && !globalParams.isEmpty()) {
            JsonUtils.getCardAndGlobalParametersAsJsonArray(globalParams, actionParams);
        }

        JSONArray extraParams = usePredefinedParamValues ? JsonUtils.getAllPredefinedParametersArray(predefinedParams) :
                JsonUtils.getParametersArray(actionParameters);
        // Each extra value is appended separately; one that cannot be read is logged and skipped,
        // while the rest are still added.
        for (int i = 0; i < extraParams.length(); i++) {
            try {
                actionParams.put(extraParams.get(i));
            } catch (JSONException e) {
                sLogger.error("Failed to get json object from params array");
            }
        }

    // The send uses the server name when one is given, but the record keeps the mobile name; that
    // is why performServerAction maps the stored name back to the server name.
    String actionToSend = serverActionName != null ? serverActionName : mobileActionName ;
    PerformedAction performedAction = new PerformedAction(cardId, mobileActionName, false,
    behaviorAfterAction);
    // Parameters are stored on the record as a JSON string before it is inserted, so a resend
    // reuses exactly the parameters sent here.
    performedAction.setActionParams(actionParams.toString());
    insertPerformedAction(performedAction);
    // All observers receive onActionRendered before any of them receives onSendingServerAction.
    for(Observer observer : mActionsObservers) {
    observer.onActionRendered(cardId) ;

    }
    for(Observer observer : mActionsObservers) {
    observer.onSendingServerAction(cardId , actionTitle) ;

    }
    // Sent as not coming from a notification, which matches the false flag given to the record
    // above.
    NetworkingHelper.sendSelectedAction(cardId, actionToSend, false, actionParams, new SendActionCallback() {
    @Override
    public void onSuccess() {
    // Repository state and observers are updated, and a card refresh is started, before the
    // caller's callback runs.
    onActionPerformedSuccessfully(cardId, performedAction);
    reDownloadActionPerformedCard(cardTypeId, cardId, cardPrivateContextId);
            callback.onSuccess();
        }

    @Override
    public void onFailureOrBadResponse(ActionFailedReason failureReason) {
    // The failure path also updates state first: the record is deleted unless the reason is
    // NO_CONNECTION, and only then is the caller told.
    onActionPerformedFailed(cardId, performedAction, failureReason);
    callback.onFailureOrBadResponse(failureReason);

    }
    });

    }

    /**
     * Reads the raw card manifest and parses it with Gson; an unreadable manifest is logged and
     * counts as having no category.
     */
    private static boolean actionCategoryExists(String cardId) {
        String cardManifestContents = FileSystemUtils.getCardManifestContents(cardId);
        Gson gson = new Gson();
        CardManifest cardManifest = gson.fromJson(cardManifestContents, CardManifest.class);
        if (cardManifest == null) {
            sLogger.error("Failed to read card manifest for cardId " + cardId);
            return false;
        }
        return cardManifest.category != null;
    }

    /**
     * Returns null when the type manifest cannot be parsed, and getServerActions passes that on as
     * "no server actions".
     */
    private static ManifestAction[] getActionsFromTypeManifest(String cardTypeId) {
        String cardTypeManifestContents = FileSystemUtils.getCardTypeManifestContents(cardTypeId);

        Gson gson = new Gson();
        TypeManifest typeManifest = gson.fromJson(cardTypeManifestContents, TypeManifest.class);
        if (typeManifest == null) {
            sLogger.error("Failed to read type manifest for cardTypeId " + cardTypeId);
            return null;
        }
        return typeManifest.actionDetails;
    }

}
