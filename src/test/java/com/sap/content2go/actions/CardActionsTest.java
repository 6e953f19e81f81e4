package com.sap.content2go.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.sap.content2go.AppDriver;
import com.sap.content2go.deck.DeckJobsTest;
import com.sap.content2go.model.ModelHelper;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.host.HostRunner;

/** A7: a card's actions in the deck: a local e-mail action, and a server action with a parameter form. */
@RunWith(HostRunner.class)
public class CardActionsTest {
    private static final String SALES_ORDERS = "3F1C2B6A-5D4E-4A8B-9C7D-1E2F3A4B5C6D";

    @Test
    public void emailGoesToAnotherAppAndRejectIsSentWithItsReason() throws Exception {
        AppDriver app = DeckJobsTest.renderedDemoDeck()
                .steps("scroll:card_expand_button;tap:card_expand_button;tap:Email orders@acme.example");
        List<Intent> asked = app.otherAppRequests();
        Intent email = asked.get(asked.size() - 1);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertArrayEquals(new String[] {"orders@acme.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        int salesOrders = ModelHelper.getGroup(SALES_ORDERS).getCardIdsAsList().size();
        app.steps("scroll:Reject;tap:Reject;scroll:Submit");
        assertTrue(app.texts().toString(), app.texts().contains("Reason *"));
        app.steps("type:Reason *=Too expensive;tap:Submit");
        // demo mode treats the action as sent: the card is done and leaves the deck
        assertEquals(null, app.view("Submit"));
        assertEquals(salesOrders - 1, ModelHelper.getGroup(SALES_ORDERS).getCardIdsAsList().size());
    }
}
