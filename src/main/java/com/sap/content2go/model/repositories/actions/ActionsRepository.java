/*
 * Declares the contract for card actions: looking up a card's server actions and its stored
 * performed-action record, reporting an action's outcome, persisting those records, sending a
 * rendered action and notifying observers. Results come back through callbacks rather than return
 * values, and failures are classified by the nested reason enum.
 */
package com.sap.content2go.model.repositories.actions;

import com.sap.content2go.model.entities.GlobalParameter;
import com.sap.content2go.model.entities.PerformedAction;
import com.sap.content2go.model.json.ManifestAction;
import com.sap.content2go.model.json.ManifestActionParameter;

import java.util.ArrayList;

import org.json.JSONObject;

public interface ActionsRepository {

    /**
     * ActionsRepositoryImpl keeps the stored record only for NO_CONNECTION and deletes it for
     * every other reason, so the choice of reason decides whether a resend is still possible.
     */
    enum ActionFailedReason {
        NO_CONNECTION, NO_BACKEND, UNAUTHORIZED, WRONG_INPUT, CARD_DELETED, ERROR
    }

    /**
     * Delivers both results of one lookup, so a caller receives the action list and the stored
     * record together.
     */
    interface ServerActionsCallback {
        void onComplete(ManifestAction[] serverActions, PerformedAction performedAction);
    }

    interface PerformedActionCallback {
        void onComplete(PerformedAction performedAction);
    }

    interface SendActionCallback {
        void onSuccess();

        void onFailureOrBadResponse(ActionFailedReason failureReason);
    }

    /**
     * Observers are told when an action is rendered, when it is being sent (with its title), and
     * when it succeeds or fails; every notification is keyed by card id.
     */
    interface Observer {
        void onActionPerformedSuccessfully(String cardId);

        void onActionPerformedFailed(String cardId, ActionsRepository.ActionFailedReason failureReason);

        void onActionRendered(String cardId);

        void onSendingServerAction(String cardId , String cardTitle );

    }

    void getServerActions(String cardId, ServerActionsCallback callback);

    void getPerformedAction(String cardId, PerformedActionCallback callback);

    void onActionPerformedSuccessfully(String cardId, PerformedAction performedAction);

    void onActionPerformedFailed(String cardId, PerformedAction performedAction, ActionFailedReason failureReason);

    void insertPerformedAction(PerformedAction performedAction);

    void updatePerformedAction(PerformedAction performedAction);

    void deletePerformedAction(PerformedAction performedAction);

    void addObserver(Observer observer);

    void removeObserver(Observer observer);

    /**
     * Sends a rendered action and stores its record; the callback learns the outcome only after
     * the repository has updated its own state and its observers.
     */
    void onActionsRendered(String cardId, String cardTypeId, String mobileActionName, String serverActionName,
                           String actionTitle,
                           ManifestActionParameter[] predefinedParams, ArrayList<GlobalParameter> globalParams,
                           JSONObject actionParameters, boolean usePredefinedParamValues,
                           PerformedAction.BehaviorAfterAction behaviorAfterAction, String cardPrivateContextId, SendActionCallback callback);

    void performServerAction(String cardId);

    void storeInstanceActionsInCardManifest(String cardId, ManifestAction[] actions);
}
