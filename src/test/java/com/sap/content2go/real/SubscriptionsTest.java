/*
 * Checks subscription changes against a live card server. Each test first registers the app
 * through RealMode.registered and then opens a subscription from the deck's add menu. It then
 * compares the app's screen with the server's stateJson() record. One test subscribes with a form
 * value and deletes the resulting flavor; the other unsubscribes a type.
 */
package com.sap.content2go.real;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.google.firebase.messaging.RemoteMessage;
import com.sap.content2go.AppDriver;
import com.sap.content2go.R;
import com.sap.content2go.background.PushMessageTest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.host.HostRunner;
import stubs.server.CardServer;

/** A11 / A12 against the server: subscribe with parameters, delete the flavor; unsubscribe. */
@RunWith(HostRunner.class)
public class SubscriptionsTest {
    /**
     * This card-type id goes into the pushed refresh and is looked up in the server's subscribed
     * list.
     */
    private static final String SALES_ORDERS = "7D2C9A41-3E5B-4C6D-8F70-1A2B3C4D5E6F";

    /**
     * This runs after every test, pass or fail, so no server is left running for the next one.
     */
    @After
    public void stopServer() {
        CardServer.stop();
    }

    @Test
    public void subscribeWithParametersThenDeleteTheFlavor() throws Exception {
        CardServer server = AppDriver.startServer("0");
        AppDriver app = RealMode.registered(server).steps("tap:sd_main_fab;tap:Subscriptions;tap:Flight Status;tap:Subscribe");
        // while the user fills in the form, the screen shows the download; another subscription's download does not end it
        PushMessageTest.deliver(app, new RemoteMessage.Builder("cards@fcm").addData("reason", "REFRESH_DUE")
                .addData("contentAvailable", "true").addData("card.type.id", SALES_ORDERS).build());
        // The pause gives the pushed Sales Orders refresh time to be handled before the banner is
        // checked.
        app.steps("wait:2000");
        View downloading = app.top().findViewById(R.id.text_downloading_subscription);
        // The other subscription's download has not hidden the downloading banner.
        assertEquals(View.VISIBLE, downloading.getVisibility());
        app.steps("tap:UA900 San Francisco - Frankfurt;tap:Submit;until:subscription_flavor_item");
        // The banner may take up to 30 s to hide after this subscription's own download.
        assertTrue("its own download ends it", app.waitFor(() -> downloading.getVisibility() != View.VISIBLE, 30000));
        // The picked flight reached the server as the flightNumber parameter.
        assertTrue(server.stateJson(), server.stateJson().contains("\"flightNumber\": \"UA900\""));
        assertTrue(app.texts().toString(), app.texts().toString().contains("UA900 San Francisco - Frankfurt"));
        // the flavor gets its server id when the list is fetched again
        app.steps("back;back;tap:sd_main_fab;tap:Subscriptions;tap:Flight Status;tap:subscription_flavor_delete;until:Subscribe");
        // Deleting the flavor removed the UA900 parameters from the server.
        assertFalse(server.stateJson(), server.stateJson().contains("\"flightNumber\": \"UA900\""));
    }

    @Test
    public void unsubscribe() throws Exception {
        CardServer server = AppDriver.startServer("0");
        AppDriver app = RealMode.registered(server).steps("tap:sd_main_fab;tap:Subscriptions;tap:Sales Orders;"
                + "tap:Unsubscribe;until:Subscribe");
        // For example, the state text `"subscribed": ["A", "B"], ...` splits into `: ["A", "B"`,
        // which is the list alone. If the key is missing, the [1] index throws.
        String subscribed = server.stateJson().split("\"subscribed\"")[1].split("]")[0];
        assertFalse(app.texts() + "\n" + subscribed, subscribed.contains(SALES_ORDERS));
    }
}
