/*
 * Handles geofence events delivered as intents and posts a high-priority notification when the
 * device enters a geofence. Each intent is checked for null, then for an error, then for the
 * transition type. Processing stops at the first failed check with a log line. The card or
 * subscription extras on the incoming intent choose the notification's title and text, and they
 * are copied onto an intent that opens DeckActivity when the notification is tapped.
 */
package com.sap.content2go.location;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.sap.content2go.R;
import com.sap.content2go.deck.DeckActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationIntentService extends IntentService {
    private static final Logger sLogger = LoggerFactory.getLogger(LocationIntentService.class);

    public LocationIntentService() {
        super("LocationIntentService");
    }

    @Override
    protected void onHandleIntent(@Nullable final Intent intent) {
        if (intent == null) {
            sLogger.error("Got null intent");
            return;
        }

        // IntentService runs this method on a worker thread, one intent at a time.
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);

        if (event.hasError()) {
            sLogger.error("Error handling intent");
            return;
        }

        // Only entering is handled; exit and dwell transitions are logged as errors and dropped.
        if (event.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_ENTER) {
            sLogger.error("Invalid geofence transition");
            return;
        }


        // Only the first triggering geofence's request id is read, and it is used only for
        // logging.
        final String requestId = event.getTriggeringGeofences().get(0).getRequestId();
        sLogger.info("Entering geofence: " + requestId);

        NotificationManager notificationManager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            sLogger.error("Failed to get notification manager");
            return;
        }

        // create channel for Android Oreo
        final String ntfChannelId = getString(R.string.default_notification_channel_id);

        // Notification channels exist from Android 8.0 (API 26). Creating a channel whose id
        // already exists is allowed, so this runs on every event.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String ntfChannelName = getString(R.string.app_name);

            final NotificationChannel channel = new NotificationChannel(ntfChannelId,
                    ntfChannelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        String cardId = intent.getStringExtra("EXTRA_CARD_ID");
        String subscriptionCardTypeId = intent.getStringExtra("EXTRA_SUBSCRIPTION_CARD_TYPE_ID");
        String cardTitle = intent.getStringExtra("EXTRA_NOTIFICATION_CARD_TITLE");

        final Intent deckActivityIntent = new Intent(this, DeckActivity.class);
        // SINGLE_TOP lets a DeckActivity already at the top receive this intent instead of a new
        // copy being started.
        deckActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String messageText = null;

        // A card id takes precedence over a subscription type id. With neither, the message text
        // stays null, the title is the raw extra, and the tap intent carries no id.
        if (cardId != null) {
            deckActivityIntent.putExtra("EXTRA_CARD_ID", cardId);

            // An empty title counts as missing and falls back to the generic time-and-location
            // strings.
            if (cardTitle != null && !cardTitle.isEmpty()) {
                // cardId set -> Card instance
                messageText = getString(R.string.card_location_notification_text);
            } else {
                // cardId set, but no title, meaning this is a time and location card
                cardTitle = getString(R.string.card_location_notification_generic_title);
                messageText = getString(R.string.card_time_location_notification_generic_text);
            }
        } else if (subscriptionCardTypeId != null) {
            // subscription card type set -> generic subscription notification
            deckActivityIntent.putExtra("EXTRA_SUBSCRIPTION_CARD_TYPE_ID", subscriptionCardTypeId);
            cardTitle = getString(R.string.subscription_location_notification_generic_title);
            messageText = getString(R.string.subscription_time_location_notification_text);
        }

        // Extras do not make PendingIntents distinct, so the card or subscription id gives each
        // notification's intent its own request code.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this,
                String.valueOf(cardId != null ? cardId : subscriptionCardTypeId).hashCode(), deckActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Auto-cancel removes the notification once it is tapped, and DEFAULT_ALL adds the default
        // sound, vibration and lights.
        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getApplicationContext(), ntfChannelId)
                        .setContentTitle(cardTitle)
                        .setContentText(messageText)
                        .setSmallIcon(R.drawable.ic_location)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setColor(getResources().getColor(R.color.accent, getTheme()))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setDefaults(NotificationCompat.DEFAULT_ALL);

        final long now = System.currentTimeMillis();
        // The current time in milliseconds, cast to int, is the notification id. The cast keeps
        // only the low 32 bits, and notifications posted at different moments normally get
        // different ids, so they do not replace each other.
        notificationManager.notify(null, (int) now, builder.build());
    }
}
