/*
 * Runs in the demo, opens the subscriptions list from the deck's add menu, and checks the texts
 * shown before and after the filter is switched.
 */
package com.sap.content2go.subscriptionslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.content2go.AppDriver;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.host.HostRunner;

/** A10: the subscriptions list from the deck's add menu, with its all / subscribed filter. */
@RunWith(HostRunner.class)
public class SubscriptionsListTest {

    @Test
    public void listsTheDemoSubscriptionsAndFiltersTheSubscribedOnes() throws Exception {
        AppDriver app = AppDriver.start().steps("tap:Continue;tap:Agree;tap:Try the demo;tap:sd_main_fab;"
                + "tap:fab_subscriptions_list");
        assertEquals(SubscriptionsListActivity.class, app.top().getClass());
        List<String> all = app.texts();
        assertTrue(all.toString(), all.contains("Travel Requests") && all.contains("Sales Orders"));

        // With the Subscribed filter on, the demo still shows Sales Orders but hides the
        // unsubscribed Travel Requests.
        app.steps("tap:spinner_filter;tap:Subscribed");
        List<String> subscribed = app.texts();
        assertTrue(subscribed.toString(), subscribed.contains("Sales Orders"));
        assertFalse(subscribed.toString(), subscribed.contains("Travel Requests"));
    }
}
