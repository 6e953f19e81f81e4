/*
 * Opens one demo card full screen and checks what it offers there. The first test scrolls the deck
 * to the sales orders group, finds the card with a back side by its index in the group's card ids,
 * and clicks it. It then checks the toolbar shadow across a flip, the share and open subscription
 * menu items, and the e-mail chooser intent sent to another app. The second test opens the first
 * card and deletes it from the overflow menu. Every check reads app.top() or ModelHelper after the
 * AppDriver steps.
 */
package com.sap.content2go.exposedcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.sap.content2go.AppDriver;
import com.sap.content2go.R;
import com.sap.content2go.deck.DeckJobsTest;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.subscriptiondetails.SubscriptionDetailActivity;
import com.wajahatkarim3.easyflipview.EasyFlipView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.host.HostRunner;

/** A8 (with A9's compose) in demo mode: a card opens full screen, flips, is shared by e-mail, opens its subscription, is deleted. */
@RunWith(HostRunner.class)
public class ExposedCardTest {
    private static final String SALES_ORDERS = "3F1C2B6A-5D4E-4A8B-9C7D-1E2F3A4B5C6D";
    private static final String ORDER_WITH_BACK = "8A1B2C3D-0001-4E5F-8A9B-0C1D2E3F4A5B";

    @Test
    public void cardOpensFullScreenFlipsIsSharedByEmailAndOpensItsSubscription() throws Exception {
        AppDriver app = DeckJobsTest.renderedDemoDeck();
        // sales order 4711 (the sales orders group, second in the deck) has a back side
        RecyclerView deck = app.top().findViewById(R.id.recycler_view_cards);
        // The group's row must be laid out before its view holder can be read.
        deck.scrollToPosition(1);
        app.settle();
        RecyclerView orders = deck.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.horizontal_recycler_view);
        // The card's index in the group is also its position in the group's horizontal list;
        // indexOf gives -1 if the card is missing.
        int position = ModelHelper.getGroup(SALES_ORDERS).getCardIdsAsList().indexOf(ORDER_WITH_BACK);
        orders.scrollToPosition(position);
        app.settle();
        // The clicked item view must open ExposedCardActivity for exactly this card.
        orders.findViewHolderForAdapterPosition(position).itemView.performClick();
        app.settle();
        assertEquals(ExposedCardActivity.class, app.top().getClass());
        String cardId = app.top().getIntent().getStringExtra("EXTRA_CARD_ID");
        assertEquals(ORDER_WITH_BACK, cardId);

        EasyFlipView flip = app.top().findViewById(R.id.exposed_card_flip_view);
        // the front scrolled down casts the toolbar's shadow; the back, at its top, casts none
        View toolbar = app.top().findViewById(R.id.exposed_card_toolbar);
        // Swiping up scrolls the front side down so the toolbar gets its shadow.
        app.steps("swipe:exposed_card_front_scroll_view=up");
        assertTrue(toolbar.getElevation() > 0);
        // The wait lets the flip animation finish before the state is read.
        app.steps("tap:exposed_card_button_flip;wait:1000");
        assertEquals(EasyFlipView.FlipState.BACK_SIDE, flip.getCurrentFlipState());
        assertEquals(0f, toolbar.getElevation(), 0f);
        // Back on the back side flips to the front and keeps the card's activity open.
        app.steps("back;wait:1000");
        assertEquals(ExposedCardActivity.class, app.top().getClass());
        assertEquals(EasyFlipView.FlipState.FRONT_SIDE, flip.getCurrentFlipState());
        assertTrue(toolbar.getElevation() > 0);

        app.steps("tap:exposed_card_button_overflow;tap:Share");
        // Intents the app sent to other apps; the share sends the last one.
        List<Intent> asked = app.otherAppRequests();
        Intent chooser = asked.get(asked.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the e-mail intent, a SENDTO with a mailto address.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());

        app.steps("tap:exposed_card_button_overflow;tap:Open subscription");
        assertEquals(SubscriptionDetailActivity.class, app.top().getClass());
        // The subscription detail screen must receive the card's own card type id.
        assertEquals(ModelHelper.getCard(cardId).getCardTypeId(),
                app.top().getIntent().getStringExtra("EXTRA_SUBSCRIPTION_CARD_TYPE_ID"));
    }

    @Test
    public void deletedCardLeavesTheDeck() throws Exception {
        // Taps the first card image in the deck, opening that card full screen.
        AppDriver app = DeckJobsTest.renderedDemoDeck().steps("tap:card_image_view");
        String cardId = app.top().getIntent().getStringExtra("EXTRA_CARD_ID");
        assertNotNull(ModelHelper.getCard(cardId));

        // Deleting returns to the deck and removes the card from the model.
        app.steps("tap:exposed_card_button_overflow;tap:Delete");
        assertEquals(com.sap.content2go.deck.DeckActivity.class, app.top().getClass());
        assertNull(ModelHelper.getCard(cardId));
    }
}
