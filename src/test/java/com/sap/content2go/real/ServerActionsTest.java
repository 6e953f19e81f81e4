package com.sap.content2go.real;

import static org.junit.Assert.assertTrue;

import com.sap.content2go.AppDriver;
import com.sap.content2go.app.CardsApplication;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.entities.ActivityLog;
import com.sap.content2go.model.repositories.RepositoriesHelper;
import com.sap.content2go.model.repositories.activities.ActivityLogRepository;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.host.HostRunner;
import stubs.server.CardServer;

/**
 * A7 / A14 against the server: a server action with a parameter from the action form is done; the server refuses
 * an action on a record its back end has locked, and it fails. The activity log shows each pending, then its end,
 * and names a card that could not be displayed by its subscription.
 */
@RunWith(HostRunner.class)
public class ServerActionsTest {
    private static final String SALES_ORDERS = "7D2C9A41-3E5B-4C6D-8F70-1A2B3C4D5E6F";

    @After
    public void stopServer() {
        CardServer.stop();
    }

    @Test
    public void rejectWithReasonIsDoneAndApprovingALockedRequestFails() throws Exception {
        CardServer server = AppDriver.startServer("0");
        AppDriver app = RealMode.renderedDeck(server);
        String open = cardId(server, "LR1");
        String locked = cardId(server, "LR2");
        // what the activity log holds each time it changes
        List<String> seen = new CopyOnWriteArrayList<>();
        ActivityLogRepository log = RepositoriesHelper.getActivityLogRepository(CardsApplication.getApplicationInstance());
        log.addObserver(() -> log.getAllActivities(activities -> {
            for (ActivityLog entry : activities) {
                seen.add(entry.getCardId() + (entry.isPending() ? " pending" : entry.isActivitySuccessful() ? " done" : " failed"));
            }
        }));

        // the user finds Dana's request and rejects it with a reason: the server does it
        app.steps("type:text_search=Dana;scroll:card_expand_button;tap:card_expand_button;scroll:Reject;tap:Reject;"
                + "scroll:Submit;type:Reason *=Overlaps the release;tap:Submit;wait:2000");
        assertTrue(server.stateJson(), Pattern.compile("\"cardId\": \"" + open + "\",\\s*\"action\": \"rejectLeave\",\\s*"
                + "\"parameters\": \\{[^}]*\"comment\": \"Overlaps the release\"\\s*},\\s*\"status\": 204")
                .matcher(server.stateJson()).find());
        // the back end has locked Omar's request: the server refuses to approve it
        app.steps("type:text_search=Omar;scroll:card_expand_button;tap:card_expand_button;scroll:Approve;tap:Approve;wait:2000");
        assertTrue(server.stateJson(), Pattern.compile("\"cardId\": \"" + locked
                + "\",\\s*\"action\": \"approveLeave\",[^}]*},\\s*\"status\": 412").matcher(server.stateJson()).find());

        assertTrue(seen.toString(), seen.indexOf(open + " pending") >= 0
                && seen.indexOf(open + " pending") < seen.lastIndexOf(open + " done"));
        assertTrue(seen.toString(), seen.indexOf(locked + " pending") >= 0
                && seen.indexOf(locked + " pending") < seen.lastIndexOf(locked + " failed"));
        app.steps("type:text_search=;tap:More options;tap:Activity log");
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.contains("Reject performed for LEAVE REQUEST")
                && texts.contains("Approve failed for LEAVE REQUEST"));

        // while the log shows, the rendering queue logs a sales order that its renderer failed on: the row is named
        // by the card's subscription once that is found, and shows it when the user comes back to the log
        log.insertActivity(ModelHelper.getAllCards().stream().filter(card -> SALES_ORDERS.equals(card.getCardTypeId()))
                .findFirst().get().getCardId(), ActivityLog.ActivityType.RENDERING_FAILED, false, false, null);
        app.steps("background;foreground");
        assertTrue(app.texts().toString(), app.texts().contains("Sales Orders could not be displayed"));
    }

    /** The id of the card that the server shows for a leave request. */
    private static String cardId(CardServer server, String key) {
        Matcher matcher = Pattern.compile("\"([0-9A-F-]{36}) Leave Approvals " + key + "\"").matcher(server.stateJson());
        assertTrue(matcher.find());
        return matcher.group(1);
    }
}
