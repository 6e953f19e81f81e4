/*
 * Plays Firebase Cloud Messaging and the system notification UI against the demo app: deliver
 * builds the app's messaging service and calls onMessageReceived on a separate thread, then
 * settles, and reply fills a notification action's reply field and fires its pending intent. The
 * first test checks that a subscription-change message updates data without notifying, while a
 * modified-card message shows a notification with Approve and Reject, and that a typed reject
 * reason reaches the app's broadcast, a toast and the activity log. The second checks that two
 * notifications each open their own card.
 */
package com.sap.content2go.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import com.google.firebase.messaging.RemoteMessage;
import com.sap.content2go.AppDriver;
import com.sap.content2go.exposedcard.ExposedCardActivity;
import com.sap.content2go.firebase.CardsFirebaseMessagingService;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.entities.ActivityLog;
import com.sap.content2go.model.entities.Subscription;
import com.sap.content2go.model.repositories.RepositoriesHelper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import stubs.host.HostRunner;

/** B2: push messages update the subscriptions or the cards and notify; a notification action is sent. */
@RunWith(HostRunner.class)
public class PushMessageTest {
    /**
     * Id of the demo sales-orders card group; messages use it as card type and category.
     */
    private static final String SALES_ORDERS = "3F1C2B6A-5D4E-4A8B-9C7D-1E2F3A4B5C6D";
    /**
     * Id of one order card in that group, named by the modified-card message.
     */
    private static final String ORDER_CARD = "8A1B2C3D-0001-4E5F-8A9B-0C1D2E3F4A5B";

    @Test
    public void aModifiedCardIsNotifiedWithItsActionsAndTheTypedReplyIsSent() throws Exception {
        AppDriver app = AppDriver.start().steps("tap:Continue;tap:Agree;tap:Try the demo;background");
        Application context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        deliver(app, new RemoteMessage.Builder("cards@fcm").addData("reason", "SUBSCRIPTION_CHANGE").build());
        List<Subscription> found = new ArrayList<>();
        // The lookup answers through a callback, so settle runs before found is read.
        RepositoriesHelper.getSubscriptionsRepository(context).getSubscription(SALES_ORDERS, found::add);
        app.settle();
        assertNotNull("subscriptions updated", found.get(0));
        // A subscription change alone must not show any notification.
        assertEquals(0, shadowOf(notifications).size());

        // Both card.type.id and category name the sales-orders group, whose actions the
        // notification is expected to offer.
        deliver(app, new RemoteMessage.Builder("cards@fcm")
                .addData("reason", "MODIFIED").addData("contentAvailable", "true")
                .addData("alert", "Sales order 1 was changed")
                .addData("card.instance.id", ORDER_CARD).addData("card.type.id", SALES_ORDERS)
                .addData("category", SALES_ORDERS).build());
        assertEquals(1, shadowOf(notifications).size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Sales order 1 was changed", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Exactly two actions, in the order Approve then Reject; the reply below goes to
        // actions[1].
        assertEquals(2, shown.actions.length);
        assertEquals("Approve", shown.actions[0].title.toString());
        Notification.Action reject = shown.actions[1];
        assertEquals("Reject", reject.title.toString());

        // the user types a reason and sends it
        reply(reject, "Too expensive");
        app.settle();

        // The newest broadcast is taken as the one the reject action fired.
        Intent received = shadowOf(context).getBroadcastIntents().get(shadowOf(context).getBroadcastIntents().size() - 1);
        assertEquals("reject", received.getStringExtra("EXTRA_NOTIFICATION_ACTION_NAME"));
        assertEquals(ORDER_CARD, received.getStringExtra("EXTRA_CARD_ID"));
        // The typed reason travels in the intent's remote-input results under this key.
        assertEquals("Too expensive", RemoteInput.getResultsFromIntent(received).getCharSequence(
                "KEY_NOTIFICATION_REMOTE_INPUT").toString());
        assertEquals("Action performed successfully.", ShadowToast.getTextOfLatestToast());
        // After the action succeeds, the notification must be gone.
        assertEquals(0, shadowOf(notifications).size());
        List<ActivityLog> logs = new ArrayList<>();
        RepositoriesHelper.getActivityLogRepository(context).getAllActivities(logs::addAll);
        app.settle();
        // The first entry returned must be the server action for this card, named Reject.
        assertEquals(ActivityLog.ActivityType.SERVER_ACTION, logs.get(0).getActivityType());
        assertEquals(ORDER_CARD, logs.get(0).getCardId());
        assertEquals("Reject", logs.get(0).getServerActionName());
    }

    @Test
    public void twoNotificationsShownTogetherEachOpenTheirOwnCard() throws Exception {
        AppDriver app = AppDriver.start().steps("tap:Continue;tap:Agree;tap:Try the demo");
        // Waits up to 60 seconds for at least two cards, since the test needs two distinct card
        // ids.
        app.waitFor(() -> ModelHelper.getAllCards().size() > 1, 60000);
        List<String> cards = List.of(ModelHelper.getAllCards().get(0).getCardId(), ModelHelper.getAllCards().get(1).getCardId());
        // As in the first test, the app is in the background before the messages arrive.
        app.step("background");
        for (String card : cards) {
            deliver(app, new RemoteMessage.Builder("cards@fcm").addData("alert", "Changed: " + card)
                    .addData("card.instance.id", card).addData("category", SALES_ORDERS).build());
        }
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // the user taps the older one
        shadowOf(notifications).getAllNotifications().stream().filter(n -> ("Changed: " + cards.get(0))
                .equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())).findFirst().get().contentIntent.send();
        app.settle();
        assertEquals(ExposedCardActivity.class, app.top().getClass());
        // The opened screen must carry the first card's id, not the id from the later
        // notification.
        assertEquals(cards.get(0), app.top().getIntent().getStringExtra("EXTRA_CARD_ID"));
    }

    /** Plays the notification's UI: the user types the text into the action's reply field and sends it. */
    public static void reply(Notification.Action action, String text) throws Exception {
        Intent reply = new Intent();
        Bundle typed = new Bundle();
        // Only the first reply field is filled, and its key comes from the action itself, so it
        // matches whatever key the app declared.
        typed.putCharSequence(action.getRemoteInputs()[0].getResultKey(), text);
        // The platform RemoteInput writes the typed values into the fill-in intent, where
        // RemoteInput.getResultsFromIntent reads them back.
        android.app.RemoteInput.addResultsToIntent(action.getRemoteInputs(), reply, typed);
        // Sending with a fill-in intent merges the typed results into the action's own intent
        // before it is delivered.
        action.actionIntent.send(RuntimeEnvironment.getApplication(), 0, reply);
    }

    /** Plays FCM: hands the message to the app's messaging service on a worker thread. */
    public static void deliver(AppDriver app, RemoteMessage message) throws Exception {
        // A fresh service each call, created through Robolectric so its lifecycle onCreate has
        // run.
        CardsFirebaseMessagingService service = Robolectric.buildService(CardsFirebaseMessagingService.class).create().get();
        // onMessageReceived runs off the main thread; join waits for it to end before settle runs
        // any work it posted to the main looper.
        Thread worker = new Thread(() -> service.onMessageReceived(message), "Firebase-Messaging-Intent-Handle");
        worker.start();
        worker.join();
        app.settle();
    }
}
