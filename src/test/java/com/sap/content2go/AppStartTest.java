package com.sap.content2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.content2go.controller.ConfigurationActivity;
import com.sap.content2go.deck.DeckActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.host.HostRunner;

/** A1: the app starts from its launcher; a first run goes through onboarding to the configuration screen. */
@RunWith(HostRunner.class)
public class AppStartTest {

    @Test
    public void firstRunGoesToConfigurationWithTheLicenseDialog() throws Exception {
        AppDriver app = AppDriver.start();
        assertEquals(ConfigurationActivity.class, app.top().getClass());
        assertTrue(app.texts().contains("Continue"));
    }

    @Test
    public void demoChosenAfterTheLicenseOpensTheDeck() throws Exception {
        AppDriver app = AppDriver.start().steps("tap:Continue;tap:Agree;tap:Try the demo");
        assertEquals(DeckActivity.class, app.top().getClass());
        // the demo deck's groups (their order follows the rendering)
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.contains("Company News") || texts.contains("Sales Orders")
                || texts.contains("Weather in Berlin"));
    }
}
