package com.sap.content2go;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stubs.host.HostRunner;

/**
 * Starts the app as a user does (see {@link AppDriver}), with the user's steps from the system property
 * {@code steps}, separated by {@code ;}; README.md ("Start the app") lists the steps and the settings. For each
 * screen it prints the visible texts and writes a PNG under {@code target/start/}.
 * <pre>mvn -B -ntp test -Dtest=StartApp -Dsteps='tap:Continue;tap:Agree;tap:Try the demo'</pre>
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver app = AppDriver.start().verbose(true);
        app.show();
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                app.step(step.trim());
                app.show();
            }
        }
        if (AppDriver.sServer != null) {
            System.out.println("--- server state: " + AppDriver.sServer.stateJson());
        }
    }
}
