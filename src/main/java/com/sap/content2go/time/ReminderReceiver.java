package com.sap.content2go.time;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.sap.content2go.R;
import com.sap.content2go.deck.DeckActivity;
import com.sap.content2go.model.repositories.RepositoriesHelper;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fired by the broadcast alarm that TimeModel schedules. It posts one notification per card and
 * one per card type or flavor due at that moment, then schedules the next alarm.
 */
public class ReminderReceiver extends BroadcastReceiver {

    private static final Logger sLogger = LoggerFactory.getLogger(ReminderReceiver.class);
    // Starts at the current time, truncated to int, and counts up, so each notification has its own id.
    private static final AtomicInteger sNextNotificationId = new AtomicInteger((int) System.currentTimeMillis());

    @Override
    public void onReceive(Context context, Intent intent) {

        // TODO: account for possible delays, and that the reminders
        // could be of different types/categories, with different sounds
        // and vibration patterns.

        sLogger.info("Alarm!");

        // Both getters read the batch of entries due now. updateAlarm must run after them because
        // it replaces that batch.
        TimeModel timeModel = RepositoriesHelper.getTimeModel(context);
        // dirty way to support multiple card alerts at the same time
        HashMap<String, String> cardIdsAndTitle = timeModel.getCardIdsAndTitleForNextAlarm();
        List<String> cardTypeIds = timeModel.getCardTypeIdsForNextAlarm();

        String cardGenericNotificationMessage =  context.getString(R.string.card_time_location_notification_generic_text);
        String cardTypeGenericNotificationTitle =  context.getString(R.string.subscription_time_notification_generic_title);
        String cardTypeGenericNotificationMessage =  context.getString(R.string.subscription_time_location_notification_text);

        // The keys are distinct card ids, so a card with several entries at the same moment gets
        // only one notification.
        for(String cardId:cardIdsAndTitle.keySet()){
            String generalTitle = cardIdsAndTitle.get(cardId);
            // A card without a title is stored with an empty string rather than null, so the empty
            // check is what selects the fallback title.
            if ((generalTitle == null) || (generalTitle.equals("")))
                generalTitle = context.getString(R.string.card_time_notification_generic_title);


            buildNotification(context, "EXTRA_CARD_ID", cardId, generalTitle, cardGenericNotificationMessage);
        }

        for(String cardTypeId:cardTypeIds){
            // The value is a flavor id when the entry has one and a card type id otherwise. Both
            // go under the same extra.
            buildNotification(context, "EXTRA_SUBSCRIPTION_CARD_TYPE_ID", cardTypeId, cardTypeGenericNotificationTitle, cardTypeGenericNotificationMessage);
        }

        //Check, if there is any event left
        timeModel.updateAlarm();
    }

    /**
     * intentExtera is the extra name DeckActivity reads, and cardIdOrType is its value.
     */
    private void buildNotification( Context context, String intentExtera, String cardIdOrType, String generalNotificationTitle, String genericNotificationMessage ) {

        String channelId = context.getString(R.string.default_notification_channel_id);

        // first, create a NotificationManager
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            sLogger.error("Failed to get notification manager");
            return;
        }

        // From Android O on, we need a channel for all notifications
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelName = context.getString(R.string.app_name);
            // Creating a channel whose id already exists does not change the importance the user
            // or the first call set, so repeating this for every notification has no further
            // effect.
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // next, create the notification target - that's the activity which will open up when the user
        // taps the notification - which is our deck
        Intent intent = new Intent(context, DeckActivity.class);
        // If DeckActivity is already on top, the intent goes to that instance instead of starting
        // a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(intentExtera, cardIdOrType);
        // Apps targeting Android 12 or later must declare mutability, so FLAG_IMMUTABLE is needed
        // here. Extras do not make PendingIntents distinct, so the card or type id gives each its
        // own request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, cardIdOrType.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // now, some vanilla Android boilerplate to create a notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context.getApplicationContext(),
                channelId)
                .setContentTitle(generalNotificationTitle)
                .setContentText(genericNotificationMessage)
                .setSmallIcon(R.drawable.ic_reminder)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setColor(context.getResources().getColor(R.color.accent, context.getTheme()))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL);
        // Each notification gets the next id, so earlier reminders stay visible instead of being
        // replaced. It stays untagged, so opening the deck clears it.
        notificationManager.notify(null, sNextNotificationId.getAndIncrement(), builder.build());
    }
}
