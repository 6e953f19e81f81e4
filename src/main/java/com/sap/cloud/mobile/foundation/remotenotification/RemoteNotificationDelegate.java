/*
 * Builds the push endpoint addresses once in the constructor from the settings and provider, then
 * turns each operation into an OkHttp request against them. Register, unregister and status
 * updates are queued on the client and answered on OkHttp's callback thread;
 * unregisterDeviceTokenSync blocks the calling thread instead. Responses go through answer, which
 * maps success to onSuccess and other status codes to onError; transport failures reach onError
 * with the IOException.
 */
package com.sap.cloud.mobile.foundation.remotenotification;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sap.cloud.mobile.foundation.common.SettingsParameters;
import com.sap.cloud.mobile.foundation.networking.HttpException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Talks to the server's push registration endpoints:
 * <ul>
 * <li>register: {@code PUT {backend}/mobileservices/push/v1/runtime/applications/{appId}/os/{android|baidu}/devices/{deviceId}}
 * with a JSON body of the push token and the {@link RemoteNotificationParameters};</li>
 * <li>unregister: {@code DELETE} on the same address;</li>
 * <li>notification status: {@code PUT {backend}/mobileservices/push/v1/runtime/applications/{appId}/notifications/{id}/status}
 * with {@code {"status": "..."}}.</li>
 * </ul>
 * A response that is not 2xx reaches the listener as an {@link HttpException}.
 */
class RemoteNotificationDelegate {

    private static final Logger sLogger = LoggerFactory.getLogger(RemoteNotificationDelegate.class);
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final OkHttpClient mClient;
    /**
     * mApplicationUrl is the base for status updates; mDeviceUrl, built from it, is the address
     * for register and unregister.
     */
    private final HttpUrl mApplicationUrl;
    private final HttpUrl mDeviceUrl;

    RemoteNotificationDelegate(OkHttpClient client, SettingsParameters parameters) throws MalformedURLException {
        // Defaults to GOOGLE, which selects the "android" path segment.
        this(client, parameters, BasePushService.PushProvider.GOOGLE);
    }

    RemoteNotificationDelegate(OkHttpClient client, SettingsParameters parameters,
                               BasePushService.PushProvider provider) throws MalformedURLException {
        // Checked in this order, so a null client fails before the settings are read.
        if (client == null || parameters == null) {
            throw new IllegalArgumentException("Client and settings parameters are required.");
        }
        if (parameters.getApplicationId() == null || parameters.getDeviceId() == null) {
            throw new IllegalArgumentException("Application ID and device ID are required.");
        }
        // new URL rejects a malformed or null string with MalformedURLException; HttpUrl.get
        // returns null for a scheme other than http or https, such as ftp, which is reported the
        // same way.
        HttpUrl backend = HttpUrl.get(new URL(parameters.getBackendUrl()));
        if (backend == null) {
            throw new MalformedURLException("Not an HTTP URL: " + parameters.getBackendUrl());
        }
        mClient = client;
        mApplicationUrl = backend.newBuilder()
                .addPathSegments("mobileservices/push/v1/runtime/applications")
                .addPathSegment(parameters.getApplicationId())
                .build();
        mDeviceUrl = mApplicationUrl.newBuilder()
                .addPathSegment("os")
                .addPathSegment(provider == BasePushService.PushProvider.BAIDU ? "baidu" : "android")
                .addPathSegment("devices")
                .addPathSegment(parameters.getDeviceId())
                .build();
    }

    void registerDeviceToken(String token, RemoteNotificationParameters parameters,
                             RemoteNotificationClient.CallbackListener callback) {
        // The parameters' fields become the JSON object; pushToken is added afterwards and
        // replaces any field already named so.
        JsonObject body = new Gson().toJsonTree(parameters).getAsJsonObject();
        body.addProperty("pushToken", token);
        enqueue(new Request.Builder().url(mDeviceUrl).put(RequestBody.create(body.toString(), JSON)).build(), callback);
    }

    void unregisterDeviceToken(RemoteNotificationClient.CallbackListener callback) {
        enqueue(new Request.Builder().url(mDeviceUrl).delete().build(), callback);
    }

    /**
     * The response is closed by try-with-resources once answer has read its status.
     */
    void unregisterDeviceTokenSync(RemoteNotificationClient.CallbackListener callback) {
        try (Response response = mClient.newCall(new Request.Builder().url(mDeviceUrl).delete().build()).execute()) {
            answer(response, callback);
        } catch (IOException e) {
            callback.onError(e);
        }
    }

    void updateNotificationStatus(String notificationId, String status,
                                  RemoteNotificationClient.CallbackListener callback) {
        // The ID is encoded as one segment: "42" gives
        // .../applications/app/notifications/42/status.
        HttpUrl url = mApplicationUrl.newBuilder()
                .addPathSegment("notifications")
                .addPathSegment(notificationId)
                .addPathSegment("status")
                .build();
        // With status "CONSUMED" the body is {"status":"CONSUMED"}.
        JsonObject body = new JsonObject();
        body.addProperty("status", status);
        enqueue(new Request.Builder().url(url).put(RequestBody.create(body.toString(), JSON)).build(), callback);
    }

    private void enqueue(Request request, RemoteNotificationClient.CallbackListener callback) {
        // OkHttp runs these callbacks on its own worker thread, so listeners are not called on the
        // main thread.
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Logs only the method and encoded path, not the body with the push token.
                sLogger.warn("Push request {} {} failed: {}", request.method(), request.url().encodedPath(), e.getMessage());
                if (callback != null) {
                    callback.onError(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing the response releases its connection; answer reads only the status code.
                try (Response r = response) {
                    answer(r, callback);
                }
            }
        });
    }

    private static void answer(Response response, RemoteNotificationClient.CallbackListener callback) {
        // A null callback makes the call fire-and-forget; otherwise a 200 goes to onSuccess and a
        // 404 to onError with an HttpException built from the response.
        if (callback == null) {
            return;
        }
        if (response.isSuccessful()) {
            callback.onSuccess();
        } else {
            callback.onError(new HttpException(response));
        }
    }
}
