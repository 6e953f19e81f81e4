/*
 * Runs in the demo and checks a subscription's detail screen. The "cards ready to view" count and
 * the thumbnail list are compared with the cards held in ModelHelper. The tests unsubscribe and
 * subscribe again, delete flavors one at a time and then all at once, and wait for the deck to
 * render cards again. Rendering happens only while the deck is in front, so the tests go back to
 * it before counting.
 */
package com.sap.content2go.subscriptiondetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.sap.content2go.AppDriver;
import com.sap.content2go.R;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.entities.Card;
import com.sap.content2go.deck.DeckJobsTest;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.host.HostRunner;

/** A11 in demo mode: a type's cards ready with thumbnails, unsubscribe and subscribe again; flavors deleted one and all. */
@RunWith(HostRunner.class)
public class SubscriptionDetailTest {
    /**
     * Cards are counted by comparing each card's type id with this value.
     */
    private static final String SALES_ORDERS = "3F1C2B6A-5D4E-4A8B-9C7D-1E2F3A4B5C6D";

    @Test
    public void unsubscribeAndSubscribeAgainThenDeleteFlavors() throws Exception {
        // The test starts from a demo deck whose cards are already rendered, so the count begins
        // at two.
        AppDriver app = DeckJobsTest.renderedDemoDeck().steps("tap:sd_main_fab;tap:fab_subscriptions_list;tap:Sales Orders");
        assertEquals(SubscriptionDetailActivity.class, app.top().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("2 cards ready to view"));
        RecyclerView thumbnails = app.top().findViewById(R.id.thumbnails_recycler_view);
        assertEquals(2, thumbnails.getAdapter().getItemCount());

        app.steps("tap:Unsubscribe");
        assertTrue(app.texts().toString(), app.texts().contains("0 cards ready to view"));
        // Unsubscribing removes the type's cards from the model, not only from the screen.
        assertEquals(0, ordersInDeck());

        // The until: step waits for the button to flip back, which shows that the subscribe has
        // finished.
        app.steps("tap:Subscribe;until:Unsubscribe");

        app.steps("back;tap:Weather");
        // Weather starts with two flavors, so deleting one leaves one.
        assertEquals(2, flavors(app).getAdapter().getItemCount());
        app.steps("tap:subscription_flavor_delete");
        assertEquals(1, flavors(app).getAdapter().getItemCount());
        app.steps("tap:Delete all");
        // Once the last flavor is gone, the list view is hidden and no item row is left.
        assertEquals(View.GONE, flavors(app).getVisibility());
        assertNull(app.view("subscription_flavor_item"));

        // back on the deck, the subscribed type's cards come in again
        app.steps("back;back");
        // The cards return only after the deck renders them again, which may take up to 60 s.
        assertTrue(app.waitFor(() -> ordersInDeck() == 2, 60000));
    }

    /** The count follows the cards that the deck (rendering while in front, here left mid-way) has rendered. */
    @Test
    public void theCountFollowsTheCardsTheDeckRendered() throws Exception {
        AppDriver app = AppDriver.start().steps("tap:Continue;tap:Agree;tap:Try the demo;tap:sd_main_fab;"
                + "tap:fab_subscriptions_list;tap:Team Calendar;tap:Subscribe;until:Unsubscribe");
        assertTrue(app.texts().toString(), app.texts().contains("0 cards ready to view"));
        app.steps("back;back");
        // The test waits up to 90 s for the rendering progress view to hide before it counts.
        assertTrue(app.waitFor(() -> app.top().findViewById(R.id.progress_rendering).getVisibility() != View.VISIBLE, 90000));
        app.steps("tap:sd_main_fab;tap:fab_subscriptions_list;tap:Team Calendar");
        // Only one Team Calendar card has been rendered, and the screen reports that count as is.
        assertTrue(app.texts().toString(), app.texts().contains("1 cards ready to view"));
        app.steps("back;tap:Weather");
        assertTrue(app.texts().toString(), app.texts().contains("2 cards ready to view"));
        assertEquals(2, ((RecyclerView) app.top().findViewById(R.id.thumbnails_recycler_view)).getAdapter().getItemCount());
    }

    private static RecyclerView flavors(AppDriver app) {
        return app.top().findViewById(R.id.flavors_recycler_view);
    }

    /**
     * The count is taken from the model, not the screen, and it is 0 when the model holds no
     * cards.
     */
    private static int ordersInDeck() {
        int count = 0;
        for (Card card : ModelHelper.getAllCards()) {
            count += SALES_ORDERS.equals(card.getCardTypeId()) ? 1 : 0;
        }
        return count;
    }
}
