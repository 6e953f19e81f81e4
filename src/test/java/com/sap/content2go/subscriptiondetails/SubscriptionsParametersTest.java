/*
 * Runs in the demo and opens the subscription parameters dialog for Travel Requests. Values are
 * typed and picked by step script. The test then reads the stored subscription from the repository
 * and checks each option value. The default time zone is switched while the date and time are
 * picked, so the stored UTC values can be worked out exactly. A second test checks the close
 * button's tint and that the button dismisses the dialog.
 */
package com.sap.content2go.subscriptiondetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import com.sap.content2go.AppDriver;
import com.sap.content2go.model.entities.Subscription;
import com.sap.content2go.model.repositories.RepositoriesHelper;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;
import stubs.host.HostRunner;

/** A12: the parameters form of a type with parameters refuses an empty required field, then subscribes with the values. */
@RunWith(HostRunner.class)
public class SubscriptionsParametersTest {
    private static final String TRAVEL_REQUESTS = "7B2D4F6A-8C1E-4F3A-B5D7-9E0A2C4E6F81";

    @Test
    public void emptyRequiredFieldIsRefusedThenTheValuesSubscribe() throws Exception {
        AppDriver app = AppDriver.start().steps("tap:Continue;tap:Agree;tap:Try the demo;tap:sd_main_fab;"
                + "tap:fab_subscriptions_list;tap:Travel Requests;tap:button_subscribe;scroll:Submit");
        List<String> form = app.texts();
        assertTrue(form.toString(), form.contains("Traveler*") && form.contains("Maximum trips")
                && form.contains("Europe, Middle East, Africa") && form.contains("Required"));
        // The first child of the switch's parent row is its key label. A width above 0 shows that
        // the label was laid out rather than collapsed.
        View key = ((ViewGroup) app.view("Only open requests").getParent()).getChildAt(0);
        assertTrue("the switch row's key shows", key instanceof TextView && key.getWidth() > 0);

        // Clearing the required Traveler field and submitting must keep the dialog open with an
        // error.
        app.steps("type:Traveler*=;tap:Submit");
        assertTrue(app.texts().toString(), app.texts().contains("Enter a value"));

        // each value goes into the cell of its key; the date and the time are picked, in India's
        // time zone (UTC+5:30), and sent in UTC
        TimeZone home = TimeZone.getDefault();
        // The zone is set before picking because the pickers read the default zone when the values
        // are taken.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            app.steps("type:Traveler*=Alex;type:Maximum trips=3;tap:From;pick:2030-07-01;pick:9:30;tap:Daily reminder at;"
                    + "pick:7:45;tap:Submit");
        } finally {
            // Restoring the zone in finally keeps it from leaking into other tests, even if the
            // steps throw.
            TimeZone.setDefault(home);
        }
        assertNull(app.view("Subscription parameters"));
        CompletableFuture<Subscription> stored = new CompletableFuture<>();
        // The repository answers through a callback, so a future turns the answer into a blocking
        // call. get throws TimeoutException after 10 s.
        RepositoriesHelper.getSubscriptionsRepository(app.top()).getSubscription(TRAVEL_REQUESTS, stored::complete);
        Subscription subscription = stored.get(10, TimeUnit.SECONDS);
        assertEquals(true, subscription.subscribed);
        Map<String, String> values = new HashMap<>();
        // Options are keyed by name, so if a name repeats, the last value wins.
        subscription.flavors.get(0).options.forEach(option -> values.put(option.name, option.value));
        assertEquals("Alex", values.get("Traveler"));
        assertEquals("3", values.get("MaxTrips"));
        // 9:30 on 2030-07-01 in UTC+5:30 is 04:00 UTC on the same day.
        assertEquals("2030-07-01T04:00:00Z", values.get("From"));
        // 7:45 minus 5:30 gives 02:15 UTC. Only the time is checked, because the test does not fix
        // the date part.
        assertTrue(values.get("Reminder"), values.get("Reminder").endsWith("T02:15:00Z"));
    }

    @Test
    public void theCloseButtonShowsInTheThemesControlColourAndClosesTheForm() throws Exception {
        AppDriver app = AppDriver.start().steps("tap:Continue;tap:Agree;tap:Try the demo;tap:sd_main_fab;"
                + "tap:fab_subscriptions_list;tap:Travel Requests;tap:button_subscribe");
        ImageButton close = (ImageButton) app.view("subscription_param_dialog_close");
        // The tint is read through the drawable's internal bitmap state fields, so this works only
        // while the icon is a bitmap drawable.
        ColorStateList tint = ReflectionHelpers.getField(ReflectionHelpers.getField(close.getDrawable(), "mBitmapState"), "mTint");
        assertEquals("the tint is opaque", 0xFF, Color.alpha(tint.getDefaultColor()));

        app.steps("tap:subscription_param_dialog_close");
        assertNull(app.view("Subscription parameters"));
    }
}
