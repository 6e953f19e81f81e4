package com.sap.content2go.deck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.sap.content2go.AppDriver;
import com.sap.content2go.R;
import com.sap.content2go.layout.CardFrontImageView;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.host.HostRunner;

/** A3 and A4 in demo mode: the deck's groups of rendered cards, swipe, reorder, refresh, text search. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class DeckJobsTest {

    private static final String NEWS = "News from around the company, also shown in the news widget.";
    private static final String ORDERS = "Sales orders waiting for your approval.";

    /** Onboards in demo mode and waits until the rendering queue has rendered the demo deck. */
    public static AppDriver renderedDemoDeck() throws Exception {
        AppDriver app = AppDriver.start().steps("tap:Continue;tap:Agree;tap:Try the demo");
        assertTrue("rendering did not finish", app.waitFor(
                () -> app.top().findViewById(R.id.progress_rendering).getVisibility() != View.VISIBLE, 90000));
        return app;
    }

    @Test
    public void demoCardsShowInTheirGroupsAsRenderedImagesSwipeAndReorder() throws Exception {
        AppDriver app = renderedDemoDeck();
        RecyclerView deck = app.top().findViewById(R.id.recycler_view_cards);
        deck.scrollToPosition(0);
        app.settle();
        assertEquals(NEWS, groupName(deck, 0));
        assertEquals(ORDERS, groupName(deck, 1));

        RecyclerView cards = deck.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.horizontal_recycler_view);
        CardFrontImageView image = cards.getChildAt(0).findViewById(R.id.card_image_view);
        BitmapDrawable shown = (BitmapDrawable) image.getDrawable();
        assertNotNull(shown);
        // the news card is shorter than the card's frame: decoded at a quarter of the card's size
        // and scaled to its width, it shows whole
        assertEquals(image.getWidth() / 4, shown.getBitmap().getWidth());
        assertTrue(shown.getBitmap().getHeight() < image.getHeight() / 4);

        // swipe to the next card of the news group
        TabLayout tabs = ((View) cards.getParent()).findViewById(R.id.tab_layout);
        assertEquals(0, tabs.getSelectedTabPosition());
        app.swipe(cards, "left");
        assertEquals(1, tabs.getSelectedTabPosition());

        // a long press on the news group drags it onto the sales orders' place
        app.steps("drag:" + NEWS + "=" + ORDERS);
        deck.scrollToPosition(0);
        app.settle();
        assertEquals(ORDERS, groupName(deck, 0));
        assertEquals(NEWS, groupName(deck, 1));
    }

    @Test
    public void pullToRefreshAndTextSearch() throws Exception {
        AppDriver app = renderedDemoDeck();
        SwipeRefreshLayout refresh = app.top().findViewById(R.id.layout_swipe_refresh);
        RecyclerView deck = app.top().findViewById(R.id.recycler_view_cards);
        deck.scrollToPosition(0);
        app.settle();
        // a pull with the list at the top: the spinner turns until the refresh is done
        app.swipe(deck, "down");
        assertTrue(app.waitFor(() -> !refresh.isRefreshing(), 20000));

        app.steps("type:text_search=office");
        assertEquals(1, deck.getAdapter().getItemCount());
        assertEquals(NEWS, groupName(deck, 0));

        app.steps("type:text_search=zebracrossing");
        assertEquals(0, deck.getAdapter().getItemCount());
        assertTrue(app.texts().toString(), app.texts().contains("No cards found."));
    }

    @Test
    public void aCardsActionsShowItsRelatedCards() throws Exception {
        AppDriver app = renderedDemoDeck().steps("scroll:card_expand_button;tap:card_expand_button;tap:Show related cards");
        RecyclerView deck = app.top().findViewById(R.id.recycler_view_cards);
        // the two sales orders share their customer: each shows as a result of its own
        assertEquals(2, deck.getAdapter().getItemCount());
        Field ids = GroupAdapter.class.getDeclaredField("mCardIds");
        ids.setAccessible(true);
        Set<Object> shown = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            assertEquals(ORDERS, groupName(deck, i));
            View cards = deck.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.horizontal_recycler_view);
            shown.addAll((List<?>) ids.get(((RecyclerView) cards).getAdapter()));
        }
        assertEquals(Set.of("8A1B2C3D-0001-4E5F-8A9B-0C1D2E3F4A5B", "8A1B2C3D-0002-4E5F-8A9B-0C1D2E3F4A5B"), shown);
    }

    private static String groupName(RecyclerView deck, int position) {
        View group = deck.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) group.findViewById(R.id.card_group_name)).getText().toString();
    }
}
