package com.sap.content2go.exposedcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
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

    @Test
    public void cardOpensFullScreenFlipsIsSharedByEmailAndOpensItsSubscription() throws Exception {
        AppDriver app = DeckJobsTest.renderedDemoDeck();
        // the first sales order has a back side
        RecyclerView deck = app.top().findViewById(R.id.recycler_view_cards);
        deck.scrollToPosition(1);
        app.settle();
        RecyclerView orders = deck.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.horizontal_recycler_view);
        orders.getChildAt(0).performClick();
        app.settle();
        assertEquals(ExposedCardActivity.class, app.top().getClass());
        String cardId = app.top().getIntent().getStringExtra("EXTRA_CARD_ID");

        EasyFlipView flip = app.top().findViewById(R.id.exposed_card_flip_view);
        app.steps("tap:exposed_card_button_flip;wait:1000");
        assertEquals(EasyFlipView.FlipState.BACK_SIDE, flip.getCurrentFlipState());
        app.steps("back;wait:1000");
        assertEquals(ExposedCardActivity.class, app.top().getClass());
        assertEquals(EasyFlipView.FlipState.FRONT_SIDE, flip.getCurrentFlipState());

        app.steps("tap:exposed_card_button_overflow;tap:Share");
        List<Intent> asked = app.otherAppRequests();
        Intent chooser = asked.get(asked.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());

        app.steps("tap:exposed_card_button_overflow;tap:Open subscription");
        assertEquals(SubscriptionDetailActivity.class, app.top().getClass());
        assertEquals(ModelHelper.getCard(cardId).getCardTypeId(),
                app.top().getIntent().getStringExtra("EXTRA_SUBSCRIPTION_CARD_TYPE_ID"));
    }

    @Test
    public void deletedCardLeavesTheDeck() throws Exception {
        AppDriver app = DeckJobsTest.renderedDemoDeck().steps("tap:card_image_view");
        String cardId = app.top().getIntent().getStringExtra("EXTRA_CARD_ID");
        assertNotNull(ModelHelper.getCard(cardId));

        app.steps("tap:exposed_card_button_overflow;tap:Delete");
        assertEquals(com.sap.content2go.deck.DeckActivity.class, app.top().getClass());
        assertNull(ModelHelper.getCard(cardId));
    }
}
