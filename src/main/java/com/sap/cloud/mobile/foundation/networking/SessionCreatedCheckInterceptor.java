package com.sap.cloud.mobile.foundation.networking;

import com.sap.cloud.mobile.foundation.mobileservices.ApplicationStates;
import com.sap.cloud.mobile.foundation.mobileservices.SDKEvent;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Network interceptor that fires {@link SDKEvent.SessionCreated} when the server answers an
 * authorized request successfully and sets a cookie: from then on the session cookie identifies
 * the user.
 */
public class SessionCreatedCheckInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (!ApplicationStates.INSTANCE.getAuthenticated()
                && response.isSuccessful()
                && chain.request().header("Authorization") != null
                && !response.headers("Set-Cookie").isEmpty()) {
            ApplicationStates.fireEvent(SDKEvent.SessionCreated.INSTANCE);
        }
        return response;
    }
}
