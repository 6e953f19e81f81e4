/*
 * Runs the demo and checks the reminder settings of the Sales Orders subscription. A fixed
 * location is set through a system property, and the form is then filled by step script. The test
 * reads the stored time reminder and place straight from the time and location models, then
 * reopens the screen to check that it shows the same values.
 */
package com.sap.content2go.remindersettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.content2go.AppDriver;
import com.sap.content2go.location.LocationModel;
import com.sap.content2go.model.json.Timestamp;
import com.sap.content2go.model.repositories.RepositoriesHelper;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.host.HostRunner;
import stubs.host.LocationStandIn;

/** A13 in demo mode: a subscription's reminder settings save a weekly time reminder and a place with its range. */
@RunWith(HostRunner.class)
public class ReminderSettingsTest {
    /**
     * This type id is passed to both models to look up what was saved for the Sales Orders
     * subscription.
     */
    private static final String SALES_ORDERS = "3F1C2B6A-5D4E-4A8B-9C7D-1E2F3A4B5C6D";

    /**
     * The fix is a process-wide system property, so it is cleared after each test to keep it from
     * leaking into later tests.
     */
    @After
    public void forgetTheFix() {
        System.clearProperty(LocationStandIn.FIX);
    }

    @Test
    public void savesATimeReminderAndTheCurrentLocationWithARange() throws Exception {
        System.setProperty(LocationStandIn.FIX, "49.2933,8.6419");
        // The script picks tomorrow at 7:45 and switches the repeat from Never to Weekly.
        AppDriver app = AppDriver.start().steps("tap:Continue;tap:Agree;tap:Try the demo;tap:sd_main_fab;"
                + "tap:fab_subscriptions_list;tap:Sales Orders;tap:toolbar_subscription_reminders_button;"
                + "tap:Notifications;tap:Reminder;tap:Date;pick:" + LocalDate.now().plusDays(1) + ";tap:Time;pick:7:45"
                + ";tap:Never;tap:Weekly");
        assertEquals(ReminderSettingsActivity.class, app.top().getClass());
        // the place is where the device is: the user confirms and allows the app the location
        app.steps("scroll:Range;tap:Location;tap:Place;tap:OK;allow;tap:500 m;tap:100 m");

        Timestamp reminder = RepositoriesHelper.getTimeModel(app.top()).getUserDefinedTime(SALES_ORDERS, null);
        Calendar saved = Calendar.getInstance();
        saved.setTimeInMillis(reminder.timestamp);
        // Comparing the day of the year still holds across a year end, where both tomorrow and the
        // saved date fall on day 1.
        assertEquals(LocalDate.now().plusDays(1).getDayOfYear(), saved.get(Calendar.DAY_OF_YEAR));
        assertEquals(7, saved.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, saved.get(Calendar.MINUTE));
        assertEquals(2, reminder.repeat); // weekly
        LocationModel.UserDefinedCardLocation place =
                RepositoriesHelper.getLocationModel(app.top()).getUserLocation(SALES_ORDERS, null);
        assertTrue(place.isEnabled());
        // A tolerance of 1e-6 allows for floating-point rounding of the stored coordinates.
        assertEquals(49.2933, place.getLatitude(), 1e-6);
        assertEquals(8.6419, place.getLongitude(), 1e-6);
        // The range is 100 because it was changed away from the 500 m choice.
        assertEquals(100, place.getRangeInMeters());

        // the screen shows what was saved when it opens again
        app.steps("back;tap:toolbar_subscription_reminders_button");
        List<String> shown = app.texts();
        assertTrue(shown.toString(), shown.contains("7:45 AM") && shown.contains("Weekly"));
        app.steps("scroll:Range");
        shown = app.texts();
        // The coordinates are shown with five decimals, so 49.2933 appears as "49.29330".
        assertTrue(shown.toString(), shown.contains("49.29330, 8.64190") && shown.contains("100 m"));
    }
}
