/*
 * Starts ThemeDownloadService against a local server that answers every request with status 200
 * and an HTML page. It then runs the suspending downloadTheme to completion with runBlocking and
 * expects a FAILURE result carrying the unzip failure message and code. The server is stopped in
 * finally, even if the call or an assertion throws.
 */
package com.sap.cloud.mobile.foundation.theme;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.sap.cloud.mobile.foundation.mobileservices.MobileService;
import com.sap.cloud.mobile.foundation.mobileservices.SDKInitializer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
@Config(application = Application.class)
public class ThemeDownloadServiceTest {

    @Test
    public void anAnswerThatIsNoZipIsAnUnzipFailure() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html>maintenance</html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        ThemeDownloadService theme = new ThemeDownloadService(app);
        SDKInitializer.start(app, new MobileService[]{theme}, "key-1", null);
        try {
            // runBlocking calls this block with the coroutine scope and a continuation, which goes
            // in as the last argument of the suspend function.
            Object result = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> theme.downloadTheme(
                    "http://localhost:" + server.getAddress().getPort(), "my.app", false, cont));
            // Comparing the string form checks the message and the code together in one assertion.
            assertEquals("FAILURE(message=The theme archive could not be unpacked., code=THEME_DOWNLOAD_SERVICE_UNZIP_FAILURE)",
                    result.toString());
        } finally {
            server.stop(0);
        }
    }
}
