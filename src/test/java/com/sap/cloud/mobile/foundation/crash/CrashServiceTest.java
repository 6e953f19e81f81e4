/*
 * Checks what CrashService passes to its upload callback. Before consent, upload reports a
 * failure. After consent, with no crash files, it reports success with 0. A crash file with
 * cut-off JSON makes the upload report a failure that carries a Gson error. Each test starts the
 * service through SDKInitializer before calling upload.
 */
package com.sap.cloud.mobile.foundation.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sap.cloud.mobile.foundation.common.SettingsParameters;
import com.sap.cloud.mobile.foundation.common.SettingsProvider;
import com.sap.cloud.mobile.foundation.mobileservices.MobileService;
import com.sap.cloud.mobile.foundation.mobileservices.SDKInitializer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
@Config(application = Application.class)
public class CrashServiceTest {

    @Test
    public void uploadAnswersWithoutConsentAndWithNoCrashToSend() {
        CrashService crashes = new CrashService();
        SDKInitializer.start(RuntimeEnvironment.getApplication(), new MobileService[]{crashes}, null, null);
        List<Object> results = new ArrayList<>();
        // The first call comes before consent and the second after it, so the list holds both
        // results in call order.
        crashes.upload(results::add);
        crashes.setConsented(true);
        crashes.upload(results::add);
        // The assertion compares the printed forms of the results, which fixes both message and
        // order.
        assertEquals("[FAILURE(message=The user has not consented to crash reporting., code=UNKNOWN), SUCCESS(data=0)]",
                results.toString());
    }

    /** A crash file cut short (the process died while writing it) makes the upload fail, not throw. */
    @Test
    public void uploadFailsOnATruncatedCrashFile() throws Exception {
        CrashService crashes = new CrashService();
        Application app = RuntimeEnvironment.getApplication();
        SDKInitializer.start(app, new MobileService[]{crashes}, null, null);
        // Server address, application id and device id are set before the upload path runs.
        SettingsProvider.set(new SettingsParameters("http://localhost:1", "app.1", "dev-1"));
        File folder = new File(app.getFilesDir(), "crashes");
        folder.mkdirs();
        // The JSON stops in the middle of the timestamp value, so parsing this file fails.
        Files.writeString(new File(folder, "crash-1").toPath(), "{\"timestamp\":\"2024-01-01T00:");
        crashes.setConsented(true);
        List<Object> results = new ArrayList<>();
        crashes.upload(results::add);
        long deadline = System.currentTimeMillis() + 10_000;
        // This upload reports its result asynchronously, so the test idles the main looper until
        // the list fills or 10 seconds pass.
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The printed results double as the failure message, showing what came back instead.
        assertTrue(results.toString(), results.toString().startsWith("[FAILURE(message=Upload error: com.google.gson."));
    }
}
