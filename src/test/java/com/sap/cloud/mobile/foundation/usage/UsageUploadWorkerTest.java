/*
 * Records one usage event, enqueues UsageUploadWorker once through WorkManager and waits for the
 * work to finish. It then checks that the work succeeded, that the server received the event at
 * the application's usage path, and that the store holds no app versions for now. The server
 * answers every upload with 201 and keeps each request's path and body. The settings and HTTP
 * client are set before the work is enqueued, and the application id app.1 from the settings
 * appears in the upload path.
 */
package com.sap.cloud.mobile.foundation.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.sap.cloud.mobile.foundation.common.ClientProvider;
import com.sap.cloud.mobile.foundation.common.SettingsParameters;
import com.sap.cloud.mobile.foundation.common.SettingsProvider;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
@Config(application = Application.class)
public class UsageUploadWorkerTest {

	private HttpServer mServer;

	@After
	public void stop() {
		mServer.stop(0);
	}

	/** Work enqueued in the app's process runs: the records go up and are removed once the server took them. */
	@Test
	public void uploadsTheRecordsAndRemovesThem() throws Exception {
		// Thread-safe list because the handler thread appends while the test thread reads.
		List<String> sent = new CopyOnWriteArrayList<>();
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", exchange -> {
			sent.add(exchange.getRequestURI().getPath() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(201, -1);
			exchange.close();
		});
		mServer.start();
		Application app = RuntimeEnvironment.getApplication();
		SettingsProvider.set(new SettingsParameters("http://localhost:" + mServer.getAddress().getPort(), "app.1", "dev-1"));
		ClientProvider.set(new OkHttpClient());
		AppUsage.initialize(app);
		AppUsage.event("appStart", "1.0");

		OneTimeWorkRequest request = OneTimeWorkRequest.from(UsageUploadWorker.class);
		WorkManager.getInstance(app).enqueue(request);
		WorkInfo info = null;
		long deadline = System.currentTimeMillis() + 10_000;
		// info is null before the first query; the loop idles the main looper, sleeps 20 ms and
		// queries again until the state is finished or 10 seconds pass.
		while ((info == null || !info.getState().isFinished()) && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			info = WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
		}
		assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
		// The message argument prints the recorded request if the check fails; the trailing space
		// separates path from body, so the path must end exactly at app.1.
		assertTrue(sent.get(0), sent.get(0).startsWith("/mobileservices/application/app.1/usage/v1/runtime/application/app.1 ")
				&& sent.get(0).contains("appStart"));
		// An empty result for "default" and the current date shows the uploaded records were
		// removed.
		assertTrue(AppUsage.getStore().getAppVersions("default", new Date()).isEmpty());
	}
}
