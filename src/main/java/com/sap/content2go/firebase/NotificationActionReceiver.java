/*
 * Handles taps on the action buttons of card notifications, reading the extras the messaging
 * service packed into each action's broadcast intent. It dismisses the notification, stores the
 * action as performed with its JSON parameters, and logs it as a server action. Then it sends the
 * action to the server; on success it toasts and refreshes the card or its subscription, and on
 * failure it toasts, records the failure and may schedule a retry job.
 */
package com.sap.content2go.firebase;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.RemoteInput;

import com.sap.content2go.R;
import com.sap.content2go.actions.ActionsPresenter;
import com.sap.content2go.app.AppExecutors;
import com.sap.content2go.app.AppLifecycleListener;
import com.sap.content2go.model.NetworkingHelper;
import com.sap.content2go.model.entities.ActivityLog;
import com.sap.content2go.model.entities.PerformedAction;
import com.sap.content2go.model.repositories.RepositoriesHelper;
import com.sap.content2go.model.repositories.actions.ActionsRepository;
import com.sap.content2go.services.PendingActivitiesService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BroadcastReceiver for Notification Actions
 */
public class NotificationActionReceiver extends BroadcastReceiver {

    /**
     * Intent action to receive
     */
    public static final String ACTION_PERFORM_NOTIFICATION_ACTION = "ACTION_PERFORM_NOTIFICATION_ACTION";

    private static final Logger sLogger = LoggerFactory.getLogger(NotificationActionReceiver.class);

    /**
     * Extra with the notification ID
     */
    public static final String EXTRA_ID_NOTIFICATION = "EXTRA_ID_NOTIFICATION";

    /**
     * String extra key with text input from the notification
     */
    public static final String KEY_NOTIFICATION_REMOTE_INPUT = "KEY_NOTIFICATION_REMOTE_INPUT";

    /**
     * String extra with the name of the action
     */
    public static final String EXTRA_NOTIFICATION_ACTION_NAME = "EXTRA_NOTIFICATION_ACTION_NAME";

    /**
     * String extra with the name of the notification parameter
     */
    public static final String EXTRA_NOTIFICATION_PARAMETER_NAME = "EXTRA_NOTIFICATION_PARAMETER_NAME";

    /**
     * String extra with the card id
     */
    public static final String EXTRA_CARD_ID = "EXTRA_CARD_ID";

    /**
     * String extra with the localised label for the action
     */
    public static final String EXTRA_NOTIFICATION_ACTION_LOCALIZED_LABEL = "EXTRA_NOTIFICATION_ACTION_LOCALIZED_LABEL";

    /**
     * String extra with the subscription's id of the notification
     */
    public static final String EXTRA_NOTIFICATION_CARD_TYPE_ID = "EXTRA_NOTIFICATION_CARD_TYPE_ID";


    /**
     * String extra with the subscription's type of the notification (i.e. if welcome card or subscription card)
     */
    public static final String EXTRA_NOTIFICATION_CARD_TYPE_TYPE = "EXTRA_NOTIFICATION_CARD_TYPE_TYPE";
    /**
     * Looked up on the first broadcast and kept for the success and failure callbacks, which run
     * after onReceive has returned.
     */
    private ActionsRepository mActionsRepository;

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Defaults to 0 when the extra is missing; together with the card id as tag it must match
        // the tag and id the notification was posted with, or the cancel below removes nothing.
        int notificationId = intent.getIntExtra(EXTRA_ID_NOTIFICATION, 0);
        String actionName = intent.getStringExtra(EXTRA_NOTIFICATION_ACTION_NAME);
        final String cardId = intent.getStringExtra(EXTRA_CARD_ID);
        String actionParameterName = intent.getStringExtra(EXTRA_NOTIFICATION_PARAMETER_NAME);
        // Null for actions without a parameter, because only those with a parameter attach a
        // RemoteInput.
        String actionParameterValue = getActionTextInput(intent);
        final String localizedLabel = intent.getStringExtra(EXTRA_NOTIFICATION_ACTION_LOCALIZED_LABEL);
        final String cardTypeId = intent.getStringExtra(EXTRA_NOTIFICATION_CARD_TYPE_ID);
        final String cardTypeType = intent.getStringExtra(EXTRA_NOTIFICATION_CARD_TYPE_TYPE);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(cardId, notificationId);
        }

        if (mActionsRepository == null) {
            mActionsRepository = RepositoriesHelper.getActionsRepository(context);
        }
        // The action is recorded locally before the server call, so the model already shows it
        // whether or not sending succeeds.
        final PerformedAction performedAction = new PerformedAction(cardId, actionName, true,
                PerformedAction.BehaviorAfterAction.INACTIVE);
        // The same array is stored with the action and sent to the server, so both hold identical
        // parameters.
        JSONArray parameters = buildParametersJsonObject(actionParameterName, actionParameterValue);
        performedAction.setActionParams(parameters.toString());
        mActionsRepository.insertPerformedAction(performedAction);
        RepositoriesHelper.getActivityLogRepository(context).insertActivity(cardId, ActivityLog.ActivityType.SERVER_ACTION, true, false, localizedLabel);

        // Send SelectedAction to server
        NetworkingHelper.sendSelectedAction(cardId, actionName, true, parameters, new ActionsRepository.SendActionCallback() {
            @Override
            public void onSuccess() {
                final String msg = context.getString(R.string.performed_action_successfully);
                // The callback may run off the main thread, so the toast is posted to the main
                // thread.
                AppExecutors.doOnMainThread(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
                mActionsRepository.onActionPerformedSuccessfully(cardId, performedAction);

                // Download card according to card type
                // If welcome or query card then just download subscription, otherwise download single card
                if (cardTypeId != null && cardTypeType != null &&
                        (cardTypeType.equals("QUERY") || cardTypeType.equals("WELCOME"))) {
                    // QUERY and WELCOME cards are refreshed through their whole subscription,
                    // using the subscription id passed as card type id; any other type, or a
                    // missing id or type, refreshes just this card.
                    NetworkingHelper.downloadSubscribedCard(cardTypeId);
                } else {
                    NetworkingHelper.downloadSingleCard(cardId);
                }
            }

            @Override
            public void onFailureOrBadResponse(ActionsRepository.ActionFailedReason failureReason) {
                // Showing toast to user that action sending failed according to received error
                int messageId = ActionsPresenter.getResIdForActionSendFailureReason(failureReason);
                final String msg = context.getString(messageId);
                AppExecutors.doOnMainThread(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());

                // Updating model with failure
                mActionsRepository.onActionPerformedFailed(cardId, performedAction, failureReason);

                // A retry is scheduled only when the failure is a missing connection and the app
                // is in the background; other failures are only recorded.
                if (failureReason == ActionsRepository.ActionFailedReason.NO_CONNECTION && !AppLifecycleListener.isAppInForeground()) {
                    // Schedule the pending activities service to do the action later
                    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    if (scheduler != null) {
                        // Scheduling goes through PendingActivitiesService, which is expected to
                        // resend the pending action once it runs.
                        PendingActivitiesService.schedule(context, scheduler);
                    } else {
                        sLogger.error("Failed to get job scheduler to do action later");
                    }
                }
            }
        });
    }

    /**
     * Reads the text the user typed into the notification's reply field, under the same key used
     * to build the RemoteInput.
     */
    private String getActionTextInput(Intent intent) {
        String actionParameterValue = null;
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            actionParameterValue = remoteInput.getString(KEY_NOTIFICATION_REMOTE_INPUT);
        }
        return actionParameterValue;
    }

    /**
     * Builds the parameter list sent with the action, so the server always gets an array, even
     * when it is empty.
     */
    private JSONArray buildParametersJsonObject(String parameterName, String parameterValue) {
        JSONArray parameters = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            // Without a parameter name the result is an empty array "[]"; with name "comment" and
            // value "ok" it is [{"comment":"ok"}].
            if (parameterName != null) {
                // With org.json, putting a null value removes the key, so a parameter with no
                // typed text gives [{}] rather than a null entry.
                jsonObject.put(parameterName, parameterValue == null ? null : parameterValue);
                parameters.put(jsonObject);
            }
        } catch (JSONException exception) {
            // On error the array is returned as built so far, so the action is still stored and
            // sent.
            sLogger.error("JSONException while processing action parameter from notification");
        }
        return parameters;
    }
}
