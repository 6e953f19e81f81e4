package com.sap.content2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.content2go.controller.ConfigurationActivity;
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
}
