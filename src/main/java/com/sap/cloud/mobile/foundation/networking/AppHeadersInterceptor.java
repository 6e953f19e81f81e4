package com.sap.cloud.mobile.foundation.networking;

import android.os.Build;

import com.sap.cloud.mobile.foundation.authentication.AppLifecycleCallbackHandler;
import com.sap.cloud.mobile.foundation.common.SettingsParameters;
import com.sap.cloud.mobile.foundation.common.SettingsProvider;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * An interceptor that adds header entries to all requests.
 */
public class AppHeadersInterceptor implements Interceptor {

    /*
     * The SDK version sent in the SDK version header.
     */
    private final String version = "SAPCPSDKFORAND-5.1.2";

    /**
     * Fixed at construction, so every request through this instance gets the same identifiers.
     */
    private final String applicationId;
    private final String deviceId;
    private final String applicationVersion;

    /**
     * Kept only for getAPIKey; intercept never sends it.
     */
    private String apiKey = null;

    /**
     * Constructs an application headers interceptor.
     *
     * @param applicationId the application identifier, must not be null
     * @param deviceId an optional device identifier, null to not set
     * @param applicationVersion an optional version, or null to not set
     */
    public AppHeadersInterceptor(String applicationId, String deviceId, String applicationVersion) {
        this.applicationId = applicationId;
        this.deviceId = deviceId;
        this.applicationVersion = applicationVersion;
    }

    /**
     * Constructs an application headers interceptor.
     *
     * @param applicationId the application identifier, must not be null
     */
    public AppHeadersInterceptor(String applicationId) {
        this(applicationId, null, null);
    }

    /**
     * Constructs an application headers interceptor.
     *
     * @param applicationId the application identifier, must not be null
     * @param deviceId the optional device identifier, or null to not set
     */
    public AppHeadersInterceptor(String applicationId, String deviceId) {
        this(applicationId, deviceId, null);
    }

    /**
     * Constructs an application headers interceptor.
     *
     * @param applicationId the application identifier, must not be null
     * @param deviceId the optional device identifier, or null to not set
     * @param applicationVersion the optional application version, or null to not set
     * @param apiKey the API Key (deprecated)
     */
    @Deprecated
    public AppHeadersInterceptor(String applicationId, String deviceId, String applicationVersion, String apiKey) {
        this(applicationId, deviceId, applicationVersion);
        this.apiKey = apiKey;
    }

    /**
     * Constructs an application headers interceptor based on the passed-in parameters.
     *
     * @param parameters The application parameters.
     */
    public AppHeadersInterceptor(SettingsParameters parameters) {
        this(parameters.getApplicationId(), parameters.getDeviceId(), parameters.getApplicationVersion());
    }

    /**
     * Constructs an application headers interceptor based on the default configuration parameters.
     */
    public AppHeadersInterceptor() {
        this(SettingsProvider.get());
    }

    /**
     * Gets the application identifier.
     *
     * @return the identifier.
     */
    public String getApplicationId() {
        return this.applicationId;
    }

    /**
     * Gets the optional device identifier.
     *
     * @return the identifier.
     */
    public String getDeviceId() {
        return this.deviceId;
    }

    /**
     * Gets the optional application version.
     *
     * @return the version
     */
    public String getApplicationVersion() {
        return this.applicationVersion;
    }

    /**
     * Gets the API Key (deprecated).
     *
     * @return the key.
     */
    @Deprecated
    public String getAPIKey() {return this.apiKey; }

    /**
     * Adds each header only when the request lacks it, so a value set by the caller or an earlier
     * interceptor wins. Nothing is replaced or removed.
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Headers.Builder headersBuilder = request.headers().newBuilder();

        if (request.header("X-SMP-APPID") == null) {
            // applicationId must not be null here, because OkHttp's Headers.Builder.add rejects a
            // null value with an exception and the call fails.
            headersBuilder.add("X-SMP-APPID", applicationId);
        }

        if (deviceId != null && request.header("X-SMP-DEVICEID") == null) {
            headersBuilder.add("X-SMP-DEVICEID", deviceId);
        }

        if (applicationVersion != null && request.header("X-APP-VERSION") == null) {
            headersBuilder.add("X-APP-VERSION", applicationVersion);
        }

        if (request.header("X-SMP-SDK-VERSION") == null) {
            headersBuilder.add("X-SMP-SDK-VERSION", version);
        }
        // Without a current activity no locale is read and no Accept-Language header is added.
        if (request.header("Accept-Language") == null && AppLifecycleCallbackHandler.getInstance().getActivity() != null) {
            Locale locale;
            // From API 24 the configuration holds a locale list, and index 0 is the primary
            // locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = AppLifecycleCallbackHandler.getInstance().getActivity().getResources().getConfiguration().getLocales().get(0);
            } else {
                //noinspection deprecation
                locale = AppLifecycleCallbackHandler.getInstance().getActivity().getResources().getConfiguration().locale;
            }
            String languageCode = locale.getLanguage();
            String q09Language = languageCode + ";q=0.9";
            String languageCountryCode = languageCode + '-' + locale.getCountry();
            // For language en and country US this yields "en-US, en;q=0.9". The exact tag is
            // preferred and the bare language is the fallback.
            String acceptValue = languageCountryCode + ", " + q09Language;
            headersBuilder.add("Accept-Language", acceptValue);
        }

        Headers updatedHeaders = headersBuilder.build();
        // The builder only adds, so a larger size means at least one header was added. Otherwise
        // the original request is passed on unchanged.
        if (updatedHeaders.size() > request.headers().size()) {
            request = request.newBuilder().headers(updatedHeaders).build();
            return chain.proceed(request);
        }
        return chain.proceed(request);
    }

}
