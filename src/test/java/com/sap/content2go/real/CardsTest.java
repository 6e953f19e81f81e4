package com.sap.content2go.real;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import com.sap.cloud.mobile.onboarding.QRCodeReaderActivityTest;
import com.sap.content2go.AppDriver;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.entities.News;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import stubs.host.HostRunner;
import stubs.server.CardServer;

/**
 * A3 / B4 / A8 / A9 against the server: the deck's and the news' zips; share a card by e-mail, delete it, then open
 * the shared link (and, deleted again, scan its QR code): the server registers it again.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardsTest {

    @After
    public void stopServer() {
        CardServer.stop();
    }

    @Test
    public void deletedCardComesBackFromItsSharedLink() throws Exception {
        CardServer server = AppDriver.startServer("0");
        Matcher card = Pattern.compile("\"([0-9A-F-]{36}) Sales Orders 1001\"").matcher(server.stateJson());
        AppDriver app = RealMode.renderedDeck(server).steps("type:text_search=Brightline;tap:card_share");
        assertTrue(card.reset(server.stateJson()).find());
        String cardId = card.group(1);
        List<Intent> asked = app.otherAppRequests();
        Intent email = asked.get(asked.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        Matcher link = Pattern.compile("https://mobilecards/register\\?link=\\S+")
                .matcher(email.getCharSequenceExtra(Intent.EXTRA_TEXT));
        assertTrue(link.find());

        // the full-screen card's delete: the server drops the card
        app.steps("tap:card_subscription_name;tap:More options;tap:Delete;wait:2000");
        String state = server.stateJson();
        assertFalse(state, state.contains("Sales Orders 1001"));
        assertFalse(state, Pattern.compile("\"deliveredCards\": \\{[^}]*" + cardId).matcher(state).find());
        assertFalse(ModelHelper.cardExists(cardId));

        // the user opens the link from the mail app: the server registers the card, and it comes to the deck
        app.steps("background").open(new Intent(Intent.ACTION_VIEW, Uri.parse(link.group())));
        assertTrue(server.stateJson(), server.stateJson().contains("\"cardId\": \"" + cardId + "\",\n      \"status\": 201"));
        assertTrue(app.waitFor(() -> ModelHelper.cardExists(cardId), 30000));

        // deleted again, it comes back as the user shows the camera the link's QR code from the deck's add menu
        app.steps("type:text_search=Brightline;tap:card_subscription_name;tap:More options;tap:Delete;wait:2000");
        assertFalse(ModelHelper.cardExists(cardId));
        app.steps("tap:image_search_left;tap:sd_main_fab;tap:Add card from QR code;allow;camera:"
                + QRCodeReaderActivityTest.picture(link.group()));
        assertTrue(app.waitFor(() -> ModelHelper.cardExists(cardId), 30000));
    }

    @Test
    public void aDeckSentChunkedBringsItsCards() throws Exception {
        CardServer server = CardServer.start("--port", "0", "--chunked");
        server.useTrustStore();
        RealMode.renderedDeck(server);
        assertFalse(ModelHelper.getAllCards().isEmpty());
    }

    @Test
    public void theNewsLoadWhenTheLastPendingNewsZipIsBroken() throws Exception {
        AppDriver app = RealMode.registered(AppDriver.startServer("0"));
        // a news download cut off in its first entry, named later than the one fetched next
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("news.png"));
            out.write(new byte[4096]);
        }
        File widgets = new File(RuntimeEnvironment.getApplication().getFilesDir(), "widgets");
        widgets.mkdirs();
        Files.write(new File(widgets, "news_" + (System.currentTimeMillis() + 60000) + ".zip").toPath(),
                Arrays.copyOf(zip.toByteArray(), 40));
        AtomicReference<List<News>> news = new AtomicReference<>();
        ModelHelper.getLatestNews(news::set);
        assertTrue(app.waitFor(() -> news.get() != null, 30000));
        assertFalse(news.get().isEmpty());
    }
}
