/*
 * Drives the app through demo onboarding and checks its reminders under Robolectric. It covers
 * time reminders set on the reminder settings screen, geofence entries handed to
 * LocationIntentService, and a monthly repeat. The helper remindAt onboards, waits through
 * waitForGroup until the subscription's group exists, opens the settings for it and fills the date
 * and time pickers with 9:30. Tests then read the armed alarm from the shadow AlarmManager and
 * fire it, or take notifications from the shadow NotificationManager and send their content
 * intents. After each such step, app.settle lets the resulting activity start before app.top() is
 * checked.
 */
package com.sap.content2go.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.location.Geofence;
import com.sap.content2go.AppDriver;
import com.sap.content2go.deck.DeckActivity;
import com.sap.content2go.exposedcard.ExposedCardActivity;
import com.sap.content2go.location.LocationIntentService;
import com.sap.content2go.model.ModelHelper;
import java.util.ArrayList;
import org.robolectric.Robolectric;
import com.sap.content2go.remindersettings.ReminderSettingsActivity;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import stubs.host.HostRunner;

/** B3: time and location reminders notify and open their cards. */
@RunWith(HostRunner.class)
public class RemindersTest {
    /**
     * Subscription card type id. remindAt passes it as EXTRA_SUBSCRIPTION_CARD_TYPE_ID and waits
     * for it as a group id, and the notification's intent must carry it back.
     */
    private static final String SALES_ORDERS = "3F1C2B6A-5D4E-4A8B-9C7D-1E2F3A4B5C6D";

    @Test
    public void aTimeReminderSetForASubscriptionFiresANotificationThatOpensIt() throws Exception {
        Calendar tomorrow = Calendar.getInstance();
        // Adding one day puts the chosen date after now, so an alarm at 9:30 on it lies ahead
        // whatever the time of the run.
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        AppDriver app = remindAt(tomorrow);
        Application context = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The earliest pending alarm, left in place; null means the reminder armed nothing.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull("alarm armed", alarm);
        // The expected trigger is the picked day at exactly 9:30:00.000, because the time picker
        // sets only hour and minute. For example, a run at 14:07:12.345 expects tomorrow at
        // 09:30:00.000.
        tomorrow.set(Calendar.HOUR_OF_DAY, 9);
        tomorrow.set(Calendar.MINUTE, 30);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        assertEquals(tomorrow.getTimeInMillis(), alarm.triggerAtTime);
        // fireAlarm delivers the alarm's pending intent as the system would; settle then gives the
        // app time to post the notification.
        shadowOf(alarms).fireAlarm(alarm);
        app.settle();

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) takes the first posted notification and throws if the alarm posted none.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Subscription reminder", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // getSavedIntent reads the intent wrapped in the notification's PendingIntent, so its
        // extra can be checked before it is sent.
        assertEquals(SALES_ORDERS, shadowOf(shown.contentIntent).getSavedIntent()
                .getStringExtra("EXTRA_SUBSCRIPTION_CARD_TYPE_ID"));
        shown.contentIntent.send();
        app.settle();
        // the deck scrolls to the subscription's group
        assertEquals(DeckActivity.class, app.top().getClass());
        // The top DeckActivity's intent must no longer hold the subscription extra once the
        // notification has opened it.
        assertFalse(app.top().getIntent().hasExtra("EXTRA_SUBSCRIPTION_CARD_TYPE_ID"));
    }

    @Test
    public void enteringTwoCardsGeofencesNotifiesAndEachNotificationOpensItsCard() throws Exception {
        AppDriver app = AppDriver.start().steps("tap:Continue;tap:Agree;tap:Try the demo");
        // At least two cards are needed because the loop reads indexes 0 and 1; the wait gives up
        // after 60000 ms.
        app.waitFor(() -> ModelHelper.getAllCards().size() > 1, 60000);
        // The app is sent to the background before the geofence events arrive.
        app.step("background");
        Application context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Kept for the tap after the loop, which must open this first card and not the second.
        String first = ModelHelper.getAllCards().get(0).getCardId();
        for (String cardId : List.of(first, ModelHelper.getAllCards().get(1).getCardId())) {
            // the intent that the app gave Play services for the card's geofence, with what Play services adds to it
            Geofence geofence = new Geofence.Builder().setRequestId(cardId).setCircularRegion(52.52, 13.40, 500)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
            // The geofence is written to a Parcel, and the marshalled bytes go into the list extra
            // as one byte array per geofence.
            Parcel parcel = Parcel.obtain();
            ((Parcelable) geofence).writeToParcel(parcel, 0);
            ArrayList<byte[]> geofences = new ArrayList<>();
            geofences.add(parcel.marshall());
            // marshall has already copied the bytes, so the parcel can go back to the pool.
            parcel.recycle();
            // The triggering fix lies about 13 m from the geofence centre, well inside its 500 m
            // radius.
            Location fix = new Location("fused");
            fix.setLatitude(52.5201);
            fix.setLongitude(13.4001);
            Intent event = new Intent(context, LocationIntentService.class)
                    .putExtra("EXTRA_CARD_ID", cardId).putExtra("EXTRA_NOTIFICATION_CARD_TITLE", "Order " + cardId)
                    .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                    .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                    .putExtra("com.google.android.location.intent.extra.triggering_location", fix);
            // Count before the event, so the poll below waits for a notification that is new.
            int shown = shadowOf(notifications).size();
            // startCommand hands the event to the service; the notification may be posted on
            // another thread, hence the polling.
            Robolectric.buildService(LocationIntentService.class, event).create().startCommand(0, 1).get();
            // Polls at most 100 times at 50 ms, about 5 s. If no notification arrives the test
            // goes on, and findFirst().get() fails later.
            for (int i = 0; i < 100 && shadowOf(notifications).size() == shown; i++) {
                Thread.sleep(50);
            }
            // Lets the app run on before the second card's event, so the first card's notification
            // is the older one.
            app.step("wait:100");
        }
        // the user taps the older one
        shadowOf(notifications).getAllNotifications().stream().filter(n -> ("Order " + first)
                .equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())).findFirst().get().contentIntent.send();
        // Settles after the send so the card's activity is on top before the checks.
        app.settle();
        assertEquals(ExposedCardActivity.class, app.top().getClass());
        // The tapped notification must open its own card, not the one notified later.
        assertEquals(first, app.top().getIntent().getStringExtra("EXTRA_CARD_ID"));
    }

    @Test
    public void aMonthlyReminderStartedOnThe31stComesOnEachMonthsLastDay() throws Exception {
        Calendar start = Calendar.getInstance();
        // Sets January 31 of last year and keeps the current time of day; the picker takes only
        // the date.
        start.set(start.get(Calendar.YEAR) - 1, Calendar.JANUARY, 31);
        // After remindAt the repeat is changed from Never to Monthly, so the next alarm is a later
        // month's occurrence of a day that many months lack.
        AppDriver app = remindAt(start).steps("tap:Never;tap:Monthly");
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        // The alarm's day must be its month's last day, for example 30 in April or 28 in a
        // non-leap February. The message prints the whole date if it is not.
        assertEquals(next.getTime().toString(), next.getActualMaximum(Calendar.DAY_OF_MONTH), next.get(Calendar.DAY_OF_MONTH));
    }

    /** The user sets a reminder of the Sales Orders subscription (subscription detail, Reminders) on that day at 9:30. */
    private static AppDriver remindAt(Calendar day) throws Exception {
        // Same demo onboarding as the geofence test.
        AppDriver app = AppDriver.start().steps("tap:Continue;tap:Agree;tap:Try the demo");
        Application context = RuntimeEnvironment.getApplication();
        // The subscription's group must be in the model before its settings are opened.
        waitForGroup(app, SALES_ORDERS);
        // The settings screen is started directly with the subscription id; FLAG_ACTIVITY_NEW_TASK
        // is required when an activity is started from the Application context.
        context.startActivity(new Intent(context, ReminderSettingsActivity.class)
                .putExtra("EXTRA_SUBSCRIPTION_CARD_TYPE_ID", SALES_ORDERS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        app.settle();
        app.steps("tap:Notifications;tap:Reminder;tap:Date");
        // The dialog shown last, here the date picker that "tap:Date" opened.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH and the picker's month are both zero-based, so the month is passed
        // unchanged.
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        app.steps("tap:OK;tap:Time");
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(9, 30);
        // OK confirms the time, and the driver is returned so callers can chain further steps.
        return app.steps("tap:OK");
    }

    /** Waits until the deck shows the group of that id (the demo deck renders in the background). */
    static void waitForGroup(AppDriver app, String groupId) throws Exception {
        // At most 60 checks 500 ms apart, about 30 s. The method returns quietly if the group
        // never appears, leaving the caller's later checks to fail.
        for (int i = 0; i < 60 && ModelHelper.getAllGroups().stream().noneMatch(g -> groupId.equals(g.getGroupId())); i++) {
            app.step("wait:500");
        }
    }
}
