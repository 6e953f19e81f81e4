package com.sap.content2go.firebase;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sap.content2go.R;
import com.sap.content2go.app.AppExecutors;
import com.sap.content2go.deck.DeckActivity;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.NetworkingHelper;
import com.sap.content2go.model.entities.Action;
import com.sap.content2go.model.repositories.RepositoriesHelper;
import com.sap.content2go.model.repositories.subscriptions.SubscriptionsRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle message received from FCM and displays a local notification if necessary
 */
public class CardsFirebaseMessagingService extends FirebaseMessagingService {

    private static final Logger sLogger = LoggerFactory.getLogger(CardsFirebaseMessagingService.class);

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        // Before onboarding is complete a message is dropped entirely: nothing is downloaded and
        // no notification is shown.
        if (!ModelHelper.isOnboarded()) {
            sLogger.info("Got Firebase message but skipping because onboarding not complete");
            return;
        }

        sLogger.debug("Handling Firebase message...");

        // Get message properties
        Map<String, String> data = message.getData();
        String cardId = data.get("card.instance.id");
        // Boolean.parseBoolean gives false for a missing key or any value other than "true" in any
        // case, so downloads happen only when the payload says exactly "true".
        boolean contentAvailable = Boolean.parseBoolean(data.get("contentAvailable"));
        String alert = data.get("alert");
        String reason = data.get("reason");
        String cardTypeId = data.get("card.type.id");
        String flavorId = data.get("subscription.flavor.id");

        final SubscriptionsRepository subscriptionsRepository = RepositoriesHelper.getSubscriptionsRepository(this);

        if (reason != null) {
            // A subscription change returns here whatever contentAvailable and alert hold, so it
            // never shows a notification.
            if (reason.equalsIgnoreCase("SUBSCRIPTION_CHANGE")) {
                sLogger.info("Got notification that subscriptions list changed. Updating subscriptions model...");
                subscriptionsRepository.updateSubscriptions(null);
                return;
            }
            if (contentAvailable) { // Content is actually available
                sLogger.info("Got message to download content");
                if (reason.equalsIgnoreCase("DELETED")) { // Card(s) were deleted. we need to refresh the cards
                    if (cardTypeId != null) {
                        if (flavorId != null) { // Single card in a flavor was deleted
                            sLogger.info("Single card belonging to flavorId {} was deleted. Refreshing flavor", flavorId);
                            NetworkingHelper.downloadSubscribedFlavor(cardTypeId, flavorId);
                        } else { // Card that belongs to a subscription (and not flavor) was deleted
                            sLogger.info("Single card belonging to cardTypeId {} was deleted. Refreshing subscription", cardTypeId);
                            NetworkingHelper.downloadSubscribedCard(cardTypeId);
                        }
                    } else { // No card type given, refresh all cards
                        NetworkingHelper.downloadCards();
                    }
                } else if ((reason.equalsIgnoreCase("NEW") || reason.equalsIgnoreCase("MODIFIED"))
                        && cardId != null) {

                    sLogger.info("Downloading single card with cardId {}", cardId);
                    NetworkingHelper.downloadSingleCard(cardId);
                } else if (reason.equalsIgnoreCase("REFRESH_DUE") && cardTypeId != null) {
                    sLogger.info("Downloading card with cardTypeId {}", cardTypeId);
                    NetworkingHelper.downloadSubscribedCard(cardTypeId);
                } else {
                    // Any other reason, including an unknown one, refreshes all cards.
                    NetworkingHelper.downloadCards();
                }
            }
        }

        // A silent content push stops here. With contentAvailable false a notification is still
        // shown, even when alert is null, using the generic text.
        if (contentAvailable && alert == null){
            return; // Don't show a notification if just alerting about new content
        }

        sLogger.info("Got message to show notification to user");

        // "category" carries the subscription id that the subscription lookup below uses.
        String subId = data.get("category");
        boolean subIdExists = subId != null;

        alert = getLocalizedAlert(alert);

        if (subIdExists) { // A subscription card -> fetch subscription from db
            // alert is reassigned above, so the lambda needs final copies of the values it
            // captures.
            String finalAlert = alert;
            final String cardIdF = cardId;
            String finalReason = reason;
            String finalCardTypeId = cardTypeId;
            subscriptionsRepository.getSubscription(subId, subscription -> {
                // If the subscription is not found locally, neither a notification nor a
                // placeholder card is added. This path notifies even when the app is in the
                // foreground.
                if (subscription != null) { // Found the corresponding subscription
                    // Showing notification
                    notifyUser(finalAlert, cardIdF, subscription.actions, subId, subscription.customType);
                    addPlaceholderCard(cardIdF,finalCardTypeId, finalReason);
                }
            });
        } else if (!isAppInForeground()){ // No subscription given, notify only if app isn't in foreground
            notifyUser(alert, cardId, null, null, null);
            addPlaceholderCard(cardId,cardTypeId, reason);
        }
    }

    /**
     * Display a local notification according to the relevant data
     *
     * @param alert The notification's text
     * @param cardId The ID of the relevant card
     * @param actions Actions associated with the notification
     * @param notificationId The subscription ID, passed on to the actions as card type ID
     * @param cardTypeType The subscription's type, passed on to the actions
     */
    private void notifyUser(String alert, String cardId, @Nullable ArrayList<Action> actions, String notificationId, String cardTypeType) {

        // Getting the notification manager
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification manager nothing is shown.
        if (notificationManager == null) return;

        String channelId = getString(R.string.default_notification_channel_id);

        // Creating a default notification channel for devices running API level >= 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.app_name);
            // Creating a channel with an id that already exists does not change that channel's
            // importance, so calling this on every message is harmless.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // Configuring and setting on click intent
        Intent notificationTapIntent = new Intent(this, DeckActivity.class);
        // Extras do not make PendingIntents distinct: the card id gives each card's tap intent its
        // own request code, so a notification still showing keeps its own card.
        notificationTapIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationTapIntent.putExtra("EXTRA_CARD_ID", cardId);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, String.valueOf(cardId).hashCode(),
                notificationTapIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Creating the notification itself
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setContentText(alert)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(alert))
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setColor(getResources().getColor(R.color.accent, getTheme()))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL);

        // The millisecond clock is cast to int, which keeps only the low 32 bits, so the id can be
        // negative. The same value goes to every action so the receiver can cancel this
        // notification.
        final int actionNotificationId = (int) System.currentTimeMillis();
        // Add actions to notification
        if (actions != null) {
            for (Action action : actions){

                // Intent for the action
                Intent intent = new Intent(this, NotificationActionReceiver.class);
                intent.setAction(NotificationActionReceiver.ACTION_PERFORM_NOTIFICATION_ACTION);

                // Parameter name and localized label
                String actionParameterName = null;
                if (action.parameter != null) {
                    actionParameterName = action.parameter.name;
                }
                // Falls back to the raw action name when no localized label is given.
                String localizedLabel = action.localizedLabel != null ? action.localizedLabel : action.actionName;

                // Passing extras to the broadcast receiver
                intent.putExtra(NotificationActionReceiver.EXTRA_NOTIFICATION_PARAMETER_NAME, actionParameterName);
                intent.putExtra(NotificationActionReceiver.EXTRA_NOTIFICATION_ACTION_NAME, action.actionName);
                intent.putExtra(NotificationActionReceiver.EXTRA_CARD_ID, cardId);
                intent.putExtra(NotificationActionReceiver.EXTRA_ID_NOTIFICATION, actionNotificationId);
                intent.putExtra(NotificationActionReceiver.EXTRA_NOTIFICATION_ACTION_LOCALIZED_LABEL, localizedLabel);
                intent.putExtra(NotificationActionReceiver.EXTRA_NOTIFICATION_CARD_TYPE_ID,notificationId);
                intent.putExtra(NotificationActionReceiver.EXTRA_NOTIFICATION_CARD_TYPE_TYPE,cardTypeType);

                // The request code comes from the notification (card and id) and the action, so
                // that each action of each notification has its own PendingIntent. Mutable, so that
                // the typed reply (RemoteInput) is filled in on Android 12 and later.
                PendingIntent actionIntent = PendingIntent.getBroadcast(this,
                        (cardId + actionNotificationId + action.actionName).hashCode(), intent,
                        PendingIntent.FLAG_MUTABLE);

                // Action with parameter
                if (action.parameter != null) {
                    // The key must match the one the receiver reads with
                    // RemoteInput.getResultsFromIntent.
                    RemoteInput remoteInput = new RemoteInput.Builder(NotificationActionReceiver.KEY_NOTIFICATION_REMOTE_INPUT)
                            .setLabel(localizedLabel)
                            .build();

                    NotificationCompat.Action notificationAction;
                    notificationAction = new NotificationCompat.Action.Builder(R.drawable.ic_reply, localizedLabel,
                            actionIntent)
                            .addRemoteInput(remoteInput)
                            .build();

                    notificationBuilder.addAction(notificationAction);
                }

                // Action with no parameter
                else {
                    // An action without a parameter is a plain button that sends the broadcast
                    // straight away.
                    notificationBuilder.addAction(R.drawable.ic_reply, localizedLabel, actionIntent);
                }
            }
        }
        // The notification is keyed by the pair of cardId as tag and actionNotificationId. The
        // receiver cancels it with the same pair.
        notificationManager.notify(cardId, actionNotificationId, notificationBuilder.build());
    }

    /**
     * Gets a localized notification string.
     * If the alert string is null, uses a placeholder string.
     * Otherwise the alert is parsed as a JSON object: a non-empty first "loc-args" entry is used as
     * the title of a new card, else "loc-key" is looked up as a string resource.
     * If the alert is not JSON, it is returned as is.
     * @param alert text provided by the backend to be used as push notification string
     * @return push notification string (to the user)
     */
    private String getLocalizedAlert(@Nullable String alert) {
        // A null alert becomes the generic "new content" text.
        if (alert == null) return getString(R.string.notification_new_content_available);
        try {
            JSONObject jsonAlert = new JSONObject(alert);
            // isNull is true both for a missing key and for an explicit JSON null. A non-empty
            // first "loc-args" entry takes precedence over "loc-key".
            if (!jsonAlert.isNull("loc-args")) {
                JSONArray locArgs = jsonAlert.optJSONArray("loc-args");
                if (locArgs.length() > 0 && !locArgs.optString(0).isEmpty()) {
                    return getString(R.string.notification_new_card_with_title_added, locArgs.optString(0));
                }
            }
            if (!jsonAlert.isNull("loc-key")) {
                String id_loc_key = jsonAlert.optString("loc-key");
                // getIdentifier returns 0 when no string resource has that name.
                int identifier = getResources().getIdentifier(id_loc_key, "string",getPackageName());
                if (identifier != 0) {// id is valid
                    return getString(identifier);
                }
            }
        } catch (JSONException e) {
            // Text that is not JSON is shown exactly as received.
            sLogger.debug("Could not convert notification string to a JSON object. Could be just a regular string rather than JSON string");
            return alert;
        }
        // Valid JSON with no usable "loc-args" or "loc-key" falls back to the generic text.
        return getString(R.string.notification_new_content_available);
    }

    /**
     * Checks if the app is in foreground
     * @return True if app is in foreground
     */
    private boolean isAppInForeground() {
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Stays false when there is no ActivityManager or no process has foreground importance.
        boolean foreground = false;
        if (am != null) {
            String[] activePackages = getActivePackages(am);
            if (activePackages.length > 0) {
                foreground = (activePackages[0].equals(getApplicationContext().getPackageName()));
            }
        }
        return foreground;
    }

    @SuppressWarnings("deprecation")
    private String[] getActivePackages(ActivityManager mActivityManager) {
        // Collects the packages of every process that currently has foreground importance.
        Set<String> activePackages = new HashSet<>();
        final List<ActivityManager.RunningAppProcessInfo> processInfos = mActivityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                activePackages.addAll(Arrays.asList(processInfo.pkgList));
            }
        }
        return activePackages.toArray(new String[0]);
    }

    /**
     * Deletes the Firebase token on a background thread
     */
    public static void reset() {
        // deleteToken blocks, so it runs on a background thread.
        AppExecutors.doOnBackgroundThread(() -> FirebaseMessaging.getInstance().deleteToken());
    }

    /**
     * Add a place holder card to show on the card deck (i.e. when "loading")
     *
     * @param cardId The card id that was received
     * @param reason The message reason; a placeholder is only added for NEW
     */
    private void addPlaceholderCard(String cardId, String cardTypeId, String reason) {
        // A placeholder is added only for NEW and only when both ids are present. cardTypeId is
        // passed for both of the last two arguments.
        if (cardId != null && cardTypeId != null && reason != null){
            if (reason.equalsIgnoreCase("NEW")){
                sLogger.debug("Adding placeholder card for cardTypeId " + cardTypeId + " , cardId " + cardId);
                RepositoriesHelper.getPlaceHolderCardRepository(this).insertPlaceHolderCard(cardId,cardTypeId,cardTypeId);
                ModelHelper.addPlaceholderCardAndGroup(cardId,cardTypeId,cardTypeId);
            }
        }
    }
}
