package com.sap.cloud.mobile.foundation.networking;

import com.sap.cloud.mobile.foundation.common.ClientProvider;
import com.sap.cloud.mobile.foundation.mobileservices.ApplicationStates;
import com.sap.cloud.mobile.foundation.mobileservices.SDKEvent;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Network interceptor that reads the server's error answers that concern the whole application:
 * an unsuccessful response that marks this application version inactive fires
 * {@link SDKEvent.ApplicationInactive} with the active versions. The response is returned as it is.
 */
public class ErrorResponseInterceptor implements Interceptor {

    private static final Logger sLogger = LoggerFactory.getLogger(ErrorResponseInterceptor.class);

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (!response.isSuccessful() && response.header(ClientProvider.HTTP_HEADER_X_APP_VERSION_INACTIVE) != null) {
            String active = response.header(ClientProvider.HTTP_HEADER_X_APP_VERSIONS_ACTIVE);
            sLogger.warn("Application version is inactive; active versions: {}", active);
            ApplicationStates.fireEvent(new SDKEvent.ApplicationInactive(active));
        }
        return response;
    }
}
