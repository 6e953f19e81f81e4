package com.sap.content2go.real;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import com.google.firebase.messaging.RemoteMessage;
import com.sap.cloud.mobile.foundation.common.ClientProvider;
import com.sap.content2go.AppDriver;
import com.sap.content2go.app.CardsApplication;
import com.sap.content2go.background.PushMessageTest;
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

    @Test
    public void aReplyTypedInANotificationReachesTheServerOnlineAndAfterAnOfflineRetry() throws Exception {
        CardServer server = AppDriver.startServer("0");
        AppDriver app = RealMode.renderedDeck(server).steps("background");
        String open = cardId(server, "LR1");
        String locked = cardId(server, "LR2");
        notifyAndReply(app, open, "Overlaps the release");
        assertTrue(server.stateJson(), app.waitFor(() -> arrived(server, open, "reject", "Overlaps the release", 204), 10000));

        // the device goes offline: the app's connections fail, so the reply waits for the network; then the
        // server gets it, and refuses it as its back end has locked Omar's request
        offline(() -> {
            notifyAndReply(app, locked, "Team offsite");
            app.steps("wait:2000");
        });
        assertNotNull("the retry waits for the network", app.runJob(0));
        assertTrue(server.stateJson(), app.waitFor(() -> arrived(server, locked, "reject", "Team offsite", 412), 10000));
    }

    @Test
    public void anActionTakenOfflineInTheAppIsSentAgainUnderItsServerName() throws Exception {
        CardServer server = AppDriver.startServer("0");
        AppDriver app = RealMode.renderedDeck(server);
        String open = cardId(server, "LR1");
        // the device goes offline while the user rejects Dana's request; then the network returns
        offline(() -> app.steps("type:text_search=Dana;scroll:card_expand_button;tap:card_expand_button;scroll:Reject;"
                + "tap:Reject;scroll:Submit;type:Reason *=Overlaps the release;tap:Submit;wait:2000"));
        assertTrue(server.stateJson(), server.stateJson().contains("\"actions\": []"));
        CardsApplication.getApplicationInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(server.stateJson(), app.waitFor(() -> arrived(server, open, "rejectLeave", "Overlaps the release", 204), 10000));
    }

    /** Plays FCM and the user: a notification about the card, whose Reject action gets the typed reason. */
    private static void notifyAndReply(AppDriver app, String cardId, String reason) throws Exception {
        PushMessageTest.deliver(app, new RemoteMessage.Builder("cards@fcm").addData("alert", "Leave request")
                .addData("card.instance.id", cardId).addData("category", "A14E7B22-9C3D-4E5F-8A6B-7C8D9E0F1A2B").build());
        NotificationManager notifications = (NotificationManager) CardsApplication.getApplicationInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        PushMessageTest.reply(shadowOf(notifications).getAllNotifications().get(0).actions[1], reason);
        app.settle();
    }

    /** Runs the steps while the app's connections fail, as they do with the device offline. */
    private static void offline(Steps steps) throws Exception {
        ClientProvider.get().connectionPool().evictAll();
        System.setProperty("http.nonProxyHosts", "");
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", "1");
        try {
            steps.run();
        } finally {
            System.clearProperty("http.nonProxyHosts");
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    private interface Steps {
        void run() throws Exception;
    }

    /** Whether the server got that action on the card's leave request with that reason, and answered so. */
    private static boolean arrived(CardServer server, String cardId, String action, String reason, int status) {
        return Pattern.compile("\"cardId\": \"" + cardId + "\",\\s*\"action\": \"" + action + "\",[^}]*"
                + "\"comment\": \"" + reason + "\"\\s*},\\s*\"status\": " + status).matcher(server.stateJson()).find();
    }

    /** The id of the card that the server shows for a leave request. */
    private static String cardId(CardServer server, String key) {
        Matcher matcher = Pattern.compile("\"([0-9A-F-]{36}) Leave Approvals " + key + "\"").matcher(server.stateJson());
        assertTrue(matcher.find());
        return matcher.group(1);
    }
}
