/*
 * Builds and holds a single static OkHttpClient and uses it to talk to the cards server:
 * downloading deck, card, subscription and news zips, sending card actions, managing
 * subscriptions, registering cards and the push token, and fetching business data and client
 * policies. init must succeed first, because it reads the stored server URL and OAuth settings,
 * assembles the client with OAuth and header interceptors, and publishes it through ClientProvider
 * and SettingsProvider; most request methods return early while isInitialized is false. Card
 * downloads share a FIFO queue: only the head URL is in flight, requestDeck sends it and handles
 * the status code, and popThisRequestAndHandleNextRequest removes it and starts the next one or a
 * follow-up full-deck download. Every other request is one asynchronous call whose result goes to
 * a callback on OkHttp's thread.
 */
package com.sap.content2go.model;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.test.espresso.idling.CountingIdlingResource;

import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.sap.cloud.mobile.foundation.authentication.AppLifecycleCallbackHandler;
import com.sap.cloud.mobile.foundation.authentication.OAuth2Configuration;
import com.sap.cloud.mobile.foundation.authentication.OAuth2Interceptor;
import com.sap.cloud.mobile.foundation.authentication.OAuth2WebViewProcessor;
import com.sap.cloud.mobile.foundation.authentication.SystemCertificateProvider;
import com.sap.cloud.mobile.foundation.common.ClientProvider;
import com.sap.cloud.mobile.foundation.common.SettingsParameters;
import com.sap.cloud.mobile.foundation.common.SettingsProvider;
import com.sap.cloud.mobile.foundation.mobileservices.ServiceResult;
import com.sap.cloud.mobile.foundation.networking.AppHeadersInterceptor;
import com.sap.cloud.mobile.foundation.networking.HttpException;
import com.sap.cloud.mobile.foundation.networking.WebkitCookieJar;
import com.sap.cloud.mobile.foundation.remotenotification.RemoteNotificationClient;
import com.sap.cloud.mobile.foundation.remotenotification.RemoteNotificationParameters;
import com.sap.cloud.mobile.foundation.settings.ClientPolicyService;
import com.sap.cloud.mobile.foundation.settings.policies.ClientPolicies;
import com.sap.cloud.mobile.foundation.settings.policies.SettingsTarget;
import com.sap.content2go.app.CardsApplication;
import com.sap.content2go.app.Constants;
import com.sap.content2go.app.MultilingualActivity;
import com.sap.content2go.location.LocationModel;
import com.sap.content2go.logging.LogModel;
import com.sap.content2go.model.json.CbsConfiguration;
import com.sap.content2go.model.repositories.RepositoriesHelper;
import com.sap.content2go.model.repositories.actions.ActionsRepository;
import com.sap.content2go.model.repositories.subscriptions.SubscriptionsRepository;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to help with handling network requests
 */
public class RealNetworkingHelper {

    private static final Logger sLogger = LoggerFactory.getLogger(RealNetworkingHelper.class);

    /**
     * Base for every request URL, read from shared preferences by init; null or empty makes
     * isInitialized false so request methods skip their work.
     */
    private static String sServerUrl;
    /**
     * Created by init only after every required setting is present, so it stays null when init
     * returns early on the first run; shutdownClient stops it but does not clear this field.
     */
    private static OkHttpClient sClient;
    /**
     * Keeps its earlier value, null on a first run, when the SettingsParameters constructor throws
     * in init; register, unregister and uploadLogs hand it to the SDK clients.
     */
    private static SettingsParameters sSettingsParameters;

    // API suffixes
    private static final String CARDS_DOWNLOAD_API_PREFIX = "/mobileservices/application/com.sap.mobile.platform.cards/CARDS";
    /**
     * Registration endpoints append "register/templated" or "register/json" to this prefix in
     * registerCard.
     */
    private static final String CARD_REGISTRATION_API_PREFIX = "/mobileservices/application/com.sap.mobile.platform.cards/CARDS/v1/";
    /**
     * Download paths below are appended after CARDS_DOWNLOAD_API_PREFIX; this one is also a prefix
     * of every other download path, which is why getDownloadCardType must rule out the single-card
     * path when it looks for it.
     */
    private static final String ALL_CARDS_DOWNLOAD_API = "/v7/deck";
    /**
     * Besides building subscription URLs, this string is the marker getDownloadCardType and
     * getDownloadCardTypeId search for, and it also matches flavor URLs since they begin with it.
     */
    private static final String SUBSCRIBED_CARD_DOWNLOAD_API = "/v7/deck/cardTypes/";
    /**
     * Positional arguments are the card type ID and then the flavor ID, filled by String.format in
     * getDownloadCardsUrl.
     */
    private static final String SUBSCRIBED_FLAVOR_DOWNLOAD_API = "/v7/deck/cardTypes/%1$s/flavors/%2$s";
    private static final String SINGLE_CARD_DOWNLOAD_API = "/v7/deck/cardInstances/";
    /**
     * Filled with the API version ("v1" or "v2"), the card instance ID and the action ID, in that
     * order, by sendSelectedAction.
     */
    private static final String CARD_ACTION_API = "/mobileservices/application/com.sap.mobile.platform.cards/CARDS/%1$s/action/cardInstance/%2$s/action/%3$s";
    private static final String CARD_DELETE_API = "/mobileservices/application/com.sap.mobile.platform.cards/CARDS/v1/deck/cardInstances/";
    private static final String SUBSCRIPTIONS_API = "/mobileservices/application/com.sap.mobile.platform.cards/CARDS/v2/cardTypes/subscriptions";
    /**
     * The single %s is the card type ID; subscribe and unsubscribe use different API versions in
     * their paths.
     */
    private static final String CARD_SUBSCRIBE_API = "/mobileservices/application/com.sap.mobile.platform.cards/CARDS/v2/cardTypes/%s/subscribe";
    private static final String CARD_UNSUBSCRIBE_API = "/mobileservices/application/com.sap.mobile.platform.cards/CARDS/v1/cardTypes/%s/unsubscribe";
    /**
     * Only the card type is formatted in; deleteFlavor appends the flavor ID after the trailing
     * "flavor/".
     */
    private static final String SUBSCRIPTION_FLAVOR_DELETE_API = "/mobileservices/application/com.sap.mobile.platform.cards/CARDS/v2/cardTypes/%s/unsubscribe/flavor/";
    private static final String NEWS_API = "/mobileservices/application/com.sap.mobile.platform.cards/CARDS/v1/news";

    // Idling resources
    private static final String IDLING_RESOURCE_UNSUBSCRIBE_REQUEST = "IDLING_RESOURCE_UNSUBSCRIBE_REQUEST";
    private static final String IDLING_RESOURCE_SUBSCRIPTION_DOWNLOAD = "IDLING_RESOURCE_SUBSCRIPTION_DOWNLOAD";
    /**
     * Espresso idling counter: unsubscribe increments it before sending and each of its two
     * callbacks decrements it once, so a test waits while the request is pending.
     */
    public static final CountingIdlingResource sUnsubscribeRequestIdlingResource = new CountingIdlingResource(IDLING_RESOURCE_UNSUBSCRIBE_REQUEST);
    /**
     * Incremented by requestDeck for every deck request it sends, retries included, and
     * decremented once in each callback, so tests wait until queued downloads stop running.
     */
    public static final CountingIdlingResource sSubscriptionDownloadIdlingResource = new CountingIdlingResource(IDLING_RESOURCE_SUBSCRIPTION_DOWNLOAD);

    private static LogModel sLogModel; // Used for uploading logs
    private static LocationModel sLocationModel; // Used to get user's current location
    /**
     * Last known position as "latitude,longitude", sent as the pos query parameter while it is at
     * most fifteen minutes old.
     */
    private static String sLocation;
    /**
     * Time in milliseconds from System.currentTimeMillis when sLocation was set; compared against
     * the fifteen-minute window in getDownloadCardsUrl.
     */
    private static long sLocationLastUpdatedTime;

    /**
     *  For queuing card download requests.
     *  We need this because quick cascading download requests (e.g. deck then singe card) can result in duplicate requests and errors
     */
    private static LinkedBlockingDeque<String> sDownloadCardsQueue = new LinkedBlockingDeque<>();

    /**
     *  Used for retrying full deck download because the latest full deck version (with new timestamp)
     *  has been silently pushed before (e.g. after user subscribes to card or downloads single card)
     */
    private static boolean sWaitingForFullDeck;

    /**
     * Set by enablePossiblyStaleDeck; when the next full-deck request answers 204 or 304, the deck
     * is requested once more without telling the UI. Cleared after every handled response and
     * before a 406/500 retry, so it causes at most one extra request.
     */
    private static boolean sPossibleStaleDeck;

    // The type of the card that is currently being downloaded
    private static String sDownloadCardType;

    /**
     * Reads stored settings, derives the OAuth authorize and token URLs, and builds the shared
     * client; if any required value is missing it logs and returns, leaving the static client as
     * it was.
     */
    public static void init(Context context) {
        sLogModel = RepositoriesHelper.getLogModel(context);
        sLocationModel = RepositoriesHelper.getLocationModel(context);
        // sServerUrl must be set before getOauthEndpoint runs, because that method derives the
        // OAuth host from it when no endpoint is stored.
        sServerUrl = SharedPrefsUtils.getServerUrl();
        final String clientId = SharedPrefsUtils.getClientId();
        final String baseUrl = getOauthEndpoint();
        final String authUrl = baseUrl + "/oauth2/api/v1/authorize";
        final String tokenUrl = baseUrl + "/oauth2/api/v1/token";
        String redirectUrl = SharedPrefsUtils.getRedirectUrl();
        // Without a stored redirect URL the OAuth base endpoint itself is used as the redirect
        // target.
        if (redirectUrl == null) {
            redirectUrl = baseUrl;
        }
        sLogger.info("OAuth client ID: " + clientId);
        sLogger.info("Server URL: " + sServerUrl);
        sLogger.info("Redirect URL: " + redirectUrl);
        sLogger.info("Auth URL: " + authUrl);
        sLogger.info("Token URL: " + tokenUrl);
        // Do not initialize client if the server URL and client ID do not exist, or if any OAuth endpoint cannot be determined.
        if (sServerUrl == null || sServerUrl.isEmpty() || clientId == null || clientId.isEmpty() ||
                redirectUrl == null || redirectUrl.isEmpty() || baseUrl == null || baseUrl.isEmpty()) {
            // Returning here leaves sClient unset on a first run, so later request methods see
            // isInitialized false and skip their work.
            sLogger.error("Error initializing networking helper");
            return;
        }

        // Authorization-code flow: the response type "code" makes the web login return a code that
        // is exchanged at the token URL.
        OAuth2Configuration oAuth2Configuration = new OAuth2Configuration.Builder(
                context.getApplicationContext())
                .clientId(clientId)
                .responseType("code")
                .authUrl(authUrl)
                .tokenUrl(tokenUrl)
                .redirectUrl(redirectUrl)
                .build();

        String json = FileSystemUtils.getCbsConfiguration(context);

        Gson gson = new Gson();

        // The configuration JSON comes from the file system; a null result from Gson is treated
        // the same as certificate authentication being off.
        CbsConfiguration cbsConfiguration = gson.fromJson(json, CbsConfiguration.class);
        OAuth2WebViewProcessor oAuth2WebViewProcessor = null;
        // With certificate authentication enabled the web view processor gets a
        // SystemCertificateProvider so the login can use a certificate from the device.
        if (cbsConfiguration != null && cbsConfiguration.androidCertificateAuthEnabled) {
            oAuth2WebViewProcessor = new OAuth2WebViewProcessor(oAuth2Configuration, new SystemCertificateProvider());
        } else {
            oAuth2WebViewProcessor = new OAuth2WebViewProcessor(oAuth2Configuration);
        }
        
        // Handed to the OAuth interceptor as its token store, so obtained tokens are kept between
        // calls.
        OAuth2TokenPersistentStore oAuth2UpdatePersistentStore = new OAuth2TokenPersistentStore();

        // Create OAuth interceptor
        OAuth2Interceptor oAuth2Interceptor =
                new OAuth2Interceptor(oAuth2WebViewProcessor, oAuth2UpdatePersistentStore);

        // Read once here and captured by the interceptor below, so a key saved later reaches
        // requests only after init runs again.
        String oDataPublicKey = SharedPrefsUtils.getODataPublicKey();

        // Create public key interceptor
        Interceptor publicKeyInterceptor = chain -> {
            // Adds the public key header to every request that passes through the client.
            Request request = chain.request().newBuilder()
                    .addHeader("X-CLIENT-X509-Public-Key", oDataPublicKey)
                    .build();
            return chain.proceed(request);
        };

        // Create user agent interceptor
        Interceptor userAgentInterceptor = chain -> {
            // Uses the JVM http.agent property, which on Android describes the device and runtime.
            Request request = chain.request().newBuilder()
                    .addHeader("User-Agent", System.getProperty("http.agent"))
                    .build();
            return chain.proceed(request);
        };

        // Create SMP sdk version interceptor
        Interceptor smpVersionInterceptor = chain -> {
            // Adds a fixed SDK version header to every request.
            Request request = chain.request().newBuilder()
                    .addHeader("X-SMP-SDK-VERSION", "SAPMCKFORANDROID-21.1.13")
                    .build();
            return chain.proceed(request);
        };

        // Create SMP appcid interceptor
        Interceptor appcidInterceptor = chain -> {
            // Evaluated per request rather than at init, so the header becomes "true" as soon as
            // ModelHelper records a successful registration.
            String shouldInterceptAppcid = String.valueOf(ModelHelper.hasRegistered());
            Request request = chain.request().newBuilder()
                    .addHeader("X-SMP-Appcid-Enforced", shouldInterceptAppcid)
                    .build();
            return chain.proceed(request);
        };

        // Create App Headers Interceptor
        AppHeadersInterceptor appHeadersInterceptor;
        // ANDROID_ID identifies this device to the server through the app headers and settings
        // parameters.
        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        try {
            // If the server URL is rejected, the fallback interceptor is built from the
            // application ID and device ID only, and sSettingsParameters keeps its previous value.
            sSettingsParameters = new SettingsParameters(sServerUrl, "com.sap.mobile.platform.cards", deviceId, null);
            appHeadersInterceptor = new AppHeadersInterceptor(sSettingsParameters);
        } catch (IllegalArgumentException e) {
            sLogger.error("IllegalArgumentException while creating settings parameters with " +
                    "server URL " + sServerUrl);
            appHeadersInterceptor = new AppHeadersInterceptor("com.sap.mobile.platform.cards", deviceId);
        }

        // Runs closest to the network: a 403 whose X-MESSAGE-CODE is TRAFFIC_REG_WIPED, received
        // while an activity is showing, calls resetApp on the application; the response is passed
        // back to the caller in every case.
        Interceptor wipeStatusInterceptor = chain -> {
            Response response = chain.proceed(chain.request());
            if (response.code() == 403) {
                String messageCode = response.headers().get("X-MESSAGE-CODE");
                if (messageCode != null && messageCode.equals("TRAFFIC_REG_WIPED") &&
                        AppLifecycleCallbackHandler.getInstance().getActivity() != null) {
                    CardsApplication application = CardsApplication.getApplicationInstance();
                    application.resetApp();
                }
            }
            return response;
        };

        // Application interceptors run in the order added, so the OAuth interceptor wraps all the
        // others and wipeStatusInterceptor sees each raw response first; cookies go through
        // WebkitCookieJar, sharing the WebView cookie store that register later clears of session
        // cookies.
        sClient = new OkHttpClient.Builder()
                .addInterceptor(oAuth2Interceptor)
                .addInterceptor(publicKeyInterceptor)
                .addInterceptor(userAgentInterceptor)
                .addInterceptor(smpVersionInterceptor)
                .addInterceptor(appcidInterceptor)
                .addInterceptor(appHeadersInterceptor)
                .addInterceptor(wipeStatusInterceptor)
                .cookieJar(new WebkitCookieJar())
                .connectTimeout(120000, TimeUnit.MILLISECONDS)
                .readTimeout(120000, TimeUnit.MILLISECONDS)
                .writeTimeout(120000, TimeUnit.MILLISECONDS)
                .build();
        // Publishes the client and settings so other components reading these providers use the
        // same configured client.
        ClientProvider.set(sClient);
        SettingsProvider.set(sSettingsParameters);

        // Asks Play services to update the security provider in the background; requests are not
        // held back, and a failure is only logged.
        ProviderInstaller.installIfNeededAsync(context, new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {
                // Nothing to do on success
            }

            @Override
            public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
                sLogger.warn("Failed to update security provider");
            }
        });

    }

    /**
     * Cancels queued and running calls, stops the dispatcher's executor, evicts pooled connections
     * and closes the cache if one is set; sClient is left non-null.
     */
    public static void shutdownClient() {
        if (sClient != null) {
            // Cancel any pending requests
            sClient.dispatcher().cancelAll();

            // Shutdown the dispatchers executor service
            sClient.dispatcher().executorService().shutdown();

            // Clear the connection pool
            sClient.connectionPool().evictAll();

            // Attempt to close the cache
            try {
                Cache cache = sClient.cache();
                if (cache != null) {
                    cache.close();
                }
            } catch (IOException e) {
                sLogger.error("IOException when closing OkHttpClient's cache");
            }

            sLogger.debug("OkHttpClient has been shut down");
        }
    }

    /** Returns the OAuth endpoint, either the stored one or one derived from the server URL. */
    @Nullable
    private static String getOauthEndpoint() {
        // A stored, non-empty endpoint wins; otherwise the endpoint is derived from the server
        // host, and null is returned when that is not possible, which makes init abort.
        String oauthEndpoint = SharedPrefsUtils.getOauthEndpoint();
        if (oauthEndpoint == null || oauthEndpoint.isEmpty()) {
            if (sServerUrl == null) {
                sLogger.error("Could not determine redirect URL because server URL is null");
                return null;
            }
            try {
                URL url = new URL(sServerUrl);
                String host = url.getHost();
                // Example: host "p-acct-sys.cert.x.y" splits into "p-acct-sys", "cert", "x", "y";
                // the first label split on "-" gives system "sys".
                String[] hostArray = host.split("\\.");
                String hostPrefix = hostArray[0];
                String[] hostPrefixArray = hostPrefix.split("-");
                // A first label without a hyphen cannot yield a system name, so null is returned.
                if (hostPrefixArray.length == 1) {
                    // In the case of custom server URLs
                    return null;
                } else {
                    String system = hostPrefixArray[hostPrefixArray.length - 1];
                    StringBuilder hostBuilder = new StringBuilder();
                    for (int i = 1; i < hostArray.length; i++) {
                        String hostSuffix = hostArray[i];
                        if (!hostSuffix.equalsIgnoreCase("svc") && !hostSuffix.equalsIgnoreCase("cert")) {
                            if (hostBuilder.length() > 0) {
                                hostBuilder.append(".");
                            }
                            hostBuilder.append(hostSuffix);
                        }
                    }
                    return "https://oauthasservices-" + system + "." + hostBuilder.toString();
                }
            } catch (MalformedURLException e) {
                sLogger.error("MalformedURLException while getting redirect URL for server URL " +
                        sServerUrl);
                return null;
            }
        }
        return oauthEndpoint;
    }

    /**
     * Gets Firebase device token and sends request to server to register the device token
     * @param callback Callback for what to do on response
     */
    public static void register(final NetworkingHelper.Callback callback) {
        // Registration needs the configured client, so it is skipped without calling back until
        // init has succeeded.
        if (sClient == null) {
            sLogger.debug("Skipping registering Firebase device token because client not yet initialized");
            return;
        }
        // Only a success listener is attached, so everything below runs once Firebase supplies the
        // token.
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> {
                    try {
                        // Declares push capability for subscription notifications, with the phone
                        // form factor, in the registration parameters.
                        RemoteNotificationParameters.Capability cap = new RemoteNotificationParameters.Capability("push", "c2g.subscriptions", "true");
                        RemoteNotificationParameters parameters = new RemoteNotificationParameters.Builder()
                                .formFactor("phone")
                                .capabilities(new RemoteNotificationParameters.Capability[]{cap})
                                .build();
                        RemoteNotificationClient notificationClient =
                                new RemoteNotificationClient(sClient, sSettingsParameters);
                        notificationClient.registerDeviceToken(token, parameters, new RemoteNotificationClient.CallbackListener() {
                            @Override
                            public void onSuccess() {
                                // Recording registration switches the appcid interceptor's header
                                // to "true"; session cookies in the WebView store are then cleared
                                // before reporting success with a null result.
                                ModelHelper.setRegistered();
                                CookieManager.getInstance().removeSessionCookies(null);
                                callback.onSuccess(null);
                            }

                            @Override
                            public void onError(Throwable error) {
                                // HttpException carries the server response, so its status code is
                                // logged; other errors log only their class name.
                                if (error instanceof HttpException) {
                                    Response response = ((HttpException) error).response();
                                    int code = response.code();
                                    sLogger.error("Registration request got bad response code: " + code);
                                } else {
                                    // Log Throwable class instead of message to avoid logging strange stuff like full file paths
                                    // That's also why we don't log the error itself
                                    final String exception = error.getClass().getSimpleName();
                                    sLogger.error("Error while registering device token: " + exception);
                                }
                                callback.onFailureOrBadResponse(false);
                            }
                        });
                    } catch (MalformedURLException e) {
                        sLogger.error("MalformedURLException while creating RemoteNotificationClient!\nURL: " +
                                sSettingsParameters.getBackendUrl() + "\nApplication ID: " + sSettingsParameters.getApplicationId());
                        callback.onFailureOrBadResponse(false);
                    }
                });
    }

    /**
     * Sends request to server to unregister device token
     * @param callback Callback for what to do on response
     */
    static void unregister(NetworkingHelper.Callback callback) {
        // Uses the same client and settings as register; a MalformedURLException from the
        // notification client is reported as a failure.
        try {
            RemoteNotificationClient notificationClient =
                    new RemoteNotificationClient(sClient, sSettingsParameters);
            notificationClient.unregisterDeviceToken(new RemoteNotificationClient.CallbackListener() {
                @Override
                public void onSuccess() {
                    sLogger.info("Unregistered user successfully from the server");
                    callback.onSuccess(null);
                }

                @Override
                public void onError(Throwable error) {
                    sLogger.warn("Failed to unregister user from server");
                    callback.onFailureOrBadResponse(false);
                }
            });
        } catch (MalformedURLException e) {
            sLogger.error("MalformedURLException while creating RemoteNotificationClient!\nURL: " +
                    sSettingsParameters.getBackendUrl() + "\nApplication ID: " + sSettingsParameters.getApplicationId());
            callback.onFailureOrBadResponse(false);
        }
    }

    /**
     * The four download entry points differ only in the arguments given to getDownloadCardsUrl;
     * each then queues the URL, and it is sent at once only if the queue was empty.
     */
    static void downloadCards() {
        sLogger.info("Enqueuing deck download");
        String url = getDownloadCardsUrl(null, null, null);
        enqueueAndMakeDownloadCardsRequest(url);
    }

    static void downloadSingleCard(String cardInstanceId) {
        sLogger.info("Enqueuing single-card download. Card ID: " + cardInstanceId);
        String url = getDownloadCardsUrl(null, cardInstanceId, null);
        enqueueAndMakeDownloadCardsRequest(url);
    }

    static void downloadSubscribedCard(String cardTypeId) {
        sLogger.info("Enqueuing subscription download. Card type ID: " + cardTypeId);
        String url = getDownloadCardsUrl(cardTypeId, null, null);
        enqueueAndMakeDownloadCardsRequest(url);
    }

    static void downloadSubscribedFlavor(String cardTypeId, String flavorId) {
        sLogger.info("Enqueuing subscribed flavor download. Card type ID: " + cardTypeId + "Flavor ID: " + flavorId);
        String url = getDownloadCardsUrl(cardTypeId, null, flavorId);
        enqueueAndMakeDownloadCardsRequest(url);
    }
    
    /**
     * Picks the path by precedence: instance ID, then flavor, then card type, else the whole deck.
     * Example: cardTypeId "T1" with flavorId "F2" gives "/v7/deck/cardTypes/T1/flavors/F2".
     */
    private static String getDownloadCardsUrl(final String cardTypeId, final String cardInstanceId, final String flavorId) {
        String api;
        if (cardInstanceId != null) {
            api = SINGLE_CARD_DOWNLOAD_API + cardInstanceId;
        } else if (flavorId != null) {
            api = String.format(SUBSCRIBED_FLAVOR_DOWNLOAD_API, cardTypeId, flavorId);
        } else if (cardTypeId != null) {
            api = SUBSCRIBED_CARD_DOWNLOAD_API + cardTypeId;
        } else {
            api = ALL_CARDS_DOWNLOAD_API;
        }

        // HttpUrl.parse returns null for a string that is not a valid http or https URL, for
        // example when sServerUrl has no scheme; the caller then logs that queuing failed.
        HttpUrl baseUrl = HttpUrl.parse(sServerUrl + CARDS_DOWNLOAD_API_PREFIX + api);
        if (baseUrl == null) {
            sLogger.error("Error parsing base URL for card download");
            return null;
        }
        HttpUrl.Builder urlBuilder = baseUrl.newBuilder();
        // Tells the server the device language so card content can come back localized.
        urlBuilder.addQueryParameter("SAP-Language", Locale.getDefault().getLanguage());
        // Only the whole-deck request carries async=true, which is why that request can get a 202
        // handled in requestDeck.
        if (cardTypeId == null && cardInstanceId == null) {
            // Add async param if downloading deck (and not just a card type)
            urlBuilder.addQueryParameter("async", "true");
        }

        // If first download, force download everything
        if (SharedPrefsUtils.isFirstDownload()) {
            // The first-download flag is cleared as soon as a URL is built, before the request
            // runs, so only one URL ever carries forceDownload.
            urlBuilder.addQueryParameter("forceDownload", "true");
            SharedPrefsUtils.saveNotFirstDownload();
        }

        // If the last user location is less than 15 minutes old, use it. Otherwise, get the
        // user's current location (prompting for permission) and re-enqueue the request with it.
        final long FIFTEEN_MINUTES = 1000 * 60 * 15;
        // Example: a location stored 14 minutes ago is added as pos; one 16 minutes old, or none,
        // sends this request without pos and starts a location lookup.
        if (sLocation != null && (System.currentTimeMillis() - sLocationLastUpdatedTime) <= FIFTEEN_MINUTES) {
            urlBuilder.addQueryParameter("pos", sLocation);
        } else {
            Activity activity = AppLifecycleCallbackHandler.getInstance().getActivity();
            if (activity instanceof MultilingualActivity) {
                // The lookup may first ask for location permission through
                // askUserForLocationPermission; only MultilingualActivity instances are used,
                // since that cast is made there.
                sLocationModel.getCurrentLocation(activity, () -> askUserForLocationPermission(activity), new LocationModel.CurrentLocationCallback() {
                    @Override
                    public void onSuccess(String address, double latitude, double longitude) {
                        sLocation = latitude + "," + longitude;
                        sLocationLastUpdatedTime = System.currentTimeMillis();
                        // Before pos is added the builder still yields the URL this method
                        // returned, so this removes that queued copy; adding pos changes the
                        // shared builder, and the new URL is queued.
                        popThisRequestAndHandleNextRequest(urlBuilder.build().toString());
                        urlBuilder.addQueryParameter("pos", sLocation);
                        sLogger.debug("Got user location. Enqueueing download request with the location.");
                        enqueueAndMakeDownloadCardsRequest(urlBuilder.build().toString());
                    }

                    @Override
                    public void onFailure() {
                        // The request without location is made anyway
                    }
                });
            }
        }

        return urlBuilder.build().toString();
    }

    private static void enqueueAndMakeDownloadCardsRequest(String url) {
        // The deque is unbounded, so offer fails only if something is wrong; a null URL from
        // getDownloadCardsUrl is logged and not added.
        if (url == null || !sDownloadCardsQueue.offer(url)) {
            sLogger.error("Failed to enqueue download cards request");
        }
        // Example: a deck download, then a single-card download: the first makes the size 1 and is
        // sent, the second makes it 2 and waits until the first is popped.
        if (sDownloadCardsQueue.size() == 1) {
            // Only make one request at a time. In popThisRequestAndHandleNextRequest, if
            // there are any more download cards requests in queue, another one will be called
            requestDeck(false);
        }
    }

    /**
     * Peeks instead of polling, so the URL stays at the head while in flight and through retries,
     * and enqueueAndMakeDownloadCardsRequest sees a non-empty queue meanwhile; the URL leaves only
     * through popThisRequestAndHandleNextRequest.
     */
    private synchronized static void requestDeck(boolean retrying) {
        if (!isInitialized()) {
            sLogger.warn("Skipping downloading cards because client or server URL has not been initialized");
            return;
        }

        final String url = sDownloadCardsQueue.peek();
        if (url == null) {
            sLogger.warn("Popped null URL from download queue. Returning.");
            return;
        }

        Request.Builder requestBuilder = new Request.Builder()
                .get()
                .url(url)
                .addHeader("SAP-PASSPORT", PassportHeaderHelper.getSAPPassportHeader(PassportHeaderHelper.ACTION.MOBILE_CARDS_REFRESH));

        // A stored ETag makes the request conditional, so the server can answer 304 when nothing
        // changed; one ETag is shared by all download URLs.
        String etag = SharedPrefsUtils.getEtag();
        if (etag != null) {
            requestBuilder = requestBuilder.header("if-none-match", etag);
        }

        // pos is the last query parameter added, so splitting on "&pos" logs the URL without the
        // location: "...&async=true&pos=1.0,2.0" is logged as "...&async=true".
        String urlWithoutLocation = url.split("&pos")[0];
        sLogger.info("Enqueueing download-deck request. URL: " + urlWithoutLocation);
        sLogger.info("Download deck request SAP-PASSPORT header Transaction ID is :  " + PassportHeaderHelper.getTransactionID());
        sLogger.info("Download deck request SAP-PASSPORT header Root Context ID is :  " + PassportHeaderHelper.getRootContextID());

        // Each call's callback decrements once, and a retry increments again, keeping the counter
        // balanced per attempt.
        sSubscriptionDownloadIdlingResource.increment();

        Request request = requestBuilder.build();

        sClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {

                // Shared static value read later by popThisRequestAndHandleNextRequest to decide
                // on a follow-up full-deck download.
                sDownloadCardType = getDownloadCardType(url);
                sSubscriptionDownloadIdlingResource.decrement();

                // A transport failure is retried once with retrying set; the second failure
                // reports to the UI and pops the URL.
                if (retrying) {
                    sLogger.error("Download request failed! URL: " + call.request().url());

                    NetworkingHelper.broadcastZipDownloadComplete(false, sDownloadCardType, getDownloadCardTypeId(url));

                    // When done, pop this request and make next if any
                    popThisRequestAndHandleNextRequest(url);
                } else {
                    sLogger.info("Download request failed. Retrying once...");
                    requestDeck(true);
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                sDownloadCardType = getDownloadCardType(url);
                sSubscriptionDownloadIdlingResource.decrement();

                final int responseCode = response.code();
                // Only the 200 branch reads the body, so other responses are closed at once; their
                // code and headers can still be read afterwards.
                if (responseCode != 200) {
                    response.close();
                }

                switch(responseCode) {
                    case 200: {
                        sLogger.info("Download request got " + responseCode + " response. Saving etag and downloading zip");
                        // The new ETag becomes the if-none-match value of the next download
                        // request.
                        SharedPrefsUtils.saveEtag(response.header("Etag"));
                        ResponseBody body = response.body();

                        // A missing or empty Content-Length counts as unknown (-1): a body sent
                        // without that header, for example a chunked one, is still read.
                        final String contentLengthString = response.header("Content-Length");
                        int contentLength = contentLengthString != null && !contentLengthString.isEmpty() ?
                                Integer.parseInt(contentLengthString) : -1;

                        // It's okay if body is null. It's considered an empty zip.
                        if (body != null && contentLength != 0) {
                            sLogger.debug("Downloading zip from response");
                            FileSystemUtils.downloadZip(body.source(), "DECK_ZIP");
                            body.close();
                        } else {
                            sLogger.warn("Download request got " + responseCode + " response but body is null or content length is zero! Skipping downloading zip from body");
                        }

                        // A successful whole-deck download ends any wait caused by an earlier 202.
                        if ("EXTRA_ZIP_DOWNLOAD_ALL_CARDS".equals(sDownloadCardType)) {
                            sWaitingForFullDeck = false;
                        }

                        NetworkingHelper.broadcastZipDownloadComplete(true, sDownloadCardType, getDownloadCardTypeId(url));
                        break;
                    }
                    // The server is preparing the deck asynchronously: nothing is broadcast, and
                    // the flag lets a later non-deck download trigger a fresh deck download when
                    // the queue empties.
                    case 202: {
                        sLogger.info("Download request got " + responseCode + " response. Waiting for silent notification to download again.");
                        sWaitingForFullDeck = true;
                        break;
                    }
                    // 204 and 304 both mean nothing new; the ETag is still saved in case the
                    // server changed it.
                    case 204:
                    case 304: {
                        sLogger.info("Download request got " + responseCode + " response, indicating no change since last download. Saving etag");
                        // Update etag, in case it changed
                        SharedPrefsUtils.saveEtag(response.header("Etag"));
                        // 304 response indicates that the zip hasn't changed on the server

                        if ("EXTRA_ZIP_DOWNLOAD_ALL_CARDS".equals(sDownloadCardType)) {
                            sWaitingForFullDeck = false;

                            // Requests the same head URL again without broadcasting, and returns
                            // so it is not popped; the second response pops it, and clearing the
                            // flag first limits this to one extra request.
                            if (sPossibleStaleDeck) {
                                // When possible stale deck, make another request without broadcasting to UI
                                sPossibleStaleDeck = false;
                                requestDeck(false);
                                return;
                            }
                        }

                        NetworkingHelper.broadcastZipDownloadComplete(false, sDownloadCardType, getDownloadCardTypeId(url));
                        break;
                    }
                    // A whole-deck request stops waiting for a pushed deck here whether or not it
                    // is retried.
                    case 406:
                    case 500: {
                        if ("EXTRA_ZIP_DOWNLOAD_ALL_CARDS".equals(sDownloadCardType)) {
                            sWaitingForFullDeck = false;
                        }

                        // Returning keeps this URL at the head for the retry. A 500 received on a
                        // retry reports failure to the UI and falls through to the pop.
                        if (responseCode == 406 || !retrying) {
                            // Always retry on 406; retry on 500 only once
                            sLogger.warn("Download request got " + responseCode + " response. Retrying");
                            // 406 retries again on each 406, with no limit; 500 retries once,
                            // since the retry carries retrying=true and then falls through to the
                            // failure broadcast.
                            sPossibleStaleDeck = false;
                            requestDeck(true);
                            return;
                        }
                        NetworkingHelper.broadcastZipDownloadComplete(false, sDownloadCardType, getDownloadCardTypeId(url));
                        break;
                    }
                    default: {
                        sLogger.warn("Download request got bad response code: " + responseCode);

                        NetworkingHelper.broadcastZipDownloadComplete(false, sDownloadCardType, getDownloadCardTypeId(url));
                        break;
                    }
                }

                // Every branch that reaches here is finished with this URL, so the stale flag is
                // cleared and the next queued download starts.
                sPossibleStaleDeck = false;
                popThisRequestAndHandleNextRequest(url);
            }
        });
    }

    private static void popThisRequestAndHandleNextRequest(String url) {
        // remove deletes the first equal URL, so two identical queued URLs leave one behind; if
        // nothing is removed, no next request is started.
        boolean removed = sDownloadCardsQueue.remove(url);
        if (removed) {
            // Example: a 202 for the deck sets sWaitingForFullDeck, then a subscribed-card
            // download runs; when it is popped with an empty queue and a non-deck type,
            // downloadCards queues a new deck request.
            if (sDownloadCardsQueue.size() > 0) {
                requestDeck(false);
            } else if (!"EXTRA_ZIP_DOWNLOAD_ALL_CARDS".equals(sDownloadCardType) && sWaitingForFullDeck) {
                sLogger.debug("Making extra deck download since full deck download might have been interrupted by subscribe card or single card downloads");
                downloadCards();
            }
        } else {
            sLogger.warn("Failed to remove download cards request from queue");
        }
    }

    static void getNews(final NetworkingHelper.Callback callback) {
        if (!isInitialized()) {
            sLogger.warn("Skipping getting news because client or server URL has not been initialized");
            return;
        }

        final String api = NEWS_API;

        // News uses its own path under the server URL with only the language parameter, and no
        // ETag or queue.
        HttpUrl baseUrl = HttpUrl.parse(sServerUrl + api);
        if (baseUrl == null) {
            sLogger.error("Error parsing base URL for getting news");
            return;
        }
        HttpUrl.Builder urlBuilder = baseUrl.newBuilder();
        urlBuilder.addQueryParameter("SAP-Language", Locale.getDefault().getLanguage());

        String url = urlBuilder.build().toString();

        Request request = new Request.Builder()
                .get()
                .url(url)
                .addHeader("SAP-PASSPORT", PassportHeaderHelper.getSAPPassportHeader(PassportHeaderHelper.ACTION.MOBILE_CARDS_NEWS))
                .build();

        sClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onFailureOrBadResponse(true);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                final int responseCode = response.code();

                // A 200 with a body is unzipped and the callback receives "200". A 200 without a
                // usable length gives onSuccess(null), and a 204 gives "204". Any other status
                // code calls onFailureOrBadResponse.
                switch (responseCode) {
                    case 200: {
                        ResponseBody body = response.body();

                        final String contentLengthString = response.header("Content-Length");
                        // Unlike the deck download, a missing Content-Length counts as 0 here, so
                        // a body without that header is not read and onSuccess gets null.
                        int contentLength = contentLengthString != null && !contentLengthString.isEmpty() ?
                                Integer.parseInt(contentLengthString) : 0;

                        // It's okay if body is null. It's considered an empty zip.
                        if (body != null && contentLength > 0) {
                            sLogger.debug("Downloading news zip");
                            FileSystemUtils.downloadZip(body.source(), "NEWS_ZIP");
                            body.close();
                            callback.onSuccess(Integer.toString(responseCode));
                        } else {
                            sLogger.warn("Download news request got " + responseCode + " response but body is null or content length is zero! Skipping downloading zip from body");
                            callback.onSuccess(null);
                        }

                        break;
                    }
                    case 204: {
                        sLogger.debug("No news items found");
                        callback.onSuccess(Integer.toString(responseCode));
                        break;
                    }
                    default: {
                        sLogger.warn("News request got bad response code: " + responseCode);
                        // Error responses are closed here since their body is never read.
                        response.close();
                        callback.onFailureOrBadResponse(false);
                    }
                }
            }
        });
    }

    /**
     * odataUrl is appended to the server URL as a path, and JSON is requested through the Accept
     * header.
     */
    static void getBusinessData(final String odataUrl, final NetworkingHelper.Callback callback) {
        if (!isInitialized()) {
            sLogger.warn("Skipping getting news because client or server URL has not been initialized");
            return;
        }

        HttpUrl baseUrl = HttpUrl.parse(sServerUrl + odataUrl);
        if (baseUrl == null) {
            sLogger.error("Error parsing base URL for getting business data");
            return;
        }
        HttpUrl.Builder urlBuilder = baseUrl.newBuilder();
        urlBuilder.addQueryParameter("SAP-Language", Locale.getDefault().getLanguage());

        String url = urlBuilder.build().toString();

        Request request = new Request.Builder()
                .get()
                .url(url)
                .addHeader("Accept", "application/json")
                .build();

        sClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onFailureOrBadResponse(true);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // Every response, whatever its status code, is passed to onSuccess as a JSON text
                // with status, content-type and data fields; only transport failures call
                // onFailureOrBadResponse.
                ResponseBody responseBody = response.body();
                String contentType = response.header("Content-Type");
                try {
                    if (responseBody != null){
                        String data = responseBody.byteString().utf8();
                        // Backslashes are escaped first so the backslashes added by the later
                        // replacements are not doubled; example: a body a"b becomes a\"b, and a
                        // newline becomes the two characters \n.
                        data = data.replace("\\", "\\\\");
                        data = data.replace("\b", "\\b");
                        data = data.replace("\f", "\\f");
                        data = data.replace("\t", "\\t");
                        data = data.replace("\n", "\\n");
                        data = data.replace("\r", "\\r");
                        data = data.replace("\"", "\\\"");
                        callback.onSuccess("{"+
                                "\"status\": \"" + response.code() + "\", "+
                                "\"headers\": {"+
                                "\"content-type\": \"" + contentType + "\""+
                                "}, "+
                                "\"data\": \"" + data + "\""+
                                "}");
                    } else {
                        // A missing body is reported as the string "{}" in the data field.
                        callback.onSuccess("{"+
                                "\"status\": \"" + response.code() + "\", "+
                                "\"headers\": {"+
                                "\"content-type\": \"" + contentType + "\""+
                                "}, "+
                                "\"data\": \"{}\""+
                                "}");
                    }
                } catch (Exception e){
                    // Any exception while reading or building the text becomes a status "500"
                    // envelope holding the exception message as an error field.
                    callback.onSuccess("{"+
                            "\"status\": \"500\", "+
                            "\"headers\": {"+
                            "\"content-type\": \"application/json\""+
                            "}, "+
                            "\"data\": \"{\\\"error\\\": \\\""+e.getLocalizedMessage()+"\\\"}\""+
                            "}");
                } finally {
                    // Runs after either branch or the exception envelope, releasing the
                    // connection.
                    responseBody.close();
                }

            }
        });
    }

    /**
     * Posts the user's chosen action for a card; notification actions use the v1 endpoint, all
     * others v2.
     */
    static void sendSelectedAction(final String cardId, final String actionId,
                                   final boolean actionFromNotification, final JSONArray paramsArray,
                                   final ActionsRepository.SendActionCallback callback) {
        if (!isInitialized()) {
            sLogger.warn("Skipping sending selected action request because client or server URL has not been initialized");
            return;
        }


        // If action from notification, use v1 endpoint and post only the first parameter object
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody;
        String version;
        if (actionFromNotification) {
            version = "v1";
            // Example: params [{"a":1},{"b":2}] from a notification send {"a":1}; a null array or
            // a first element that is not an object sends {}.
            final JSONObject JSONData = paramsArray == null || paramsArray.optJSONObject(0) == null
                    ? new JSONObject()
                    : paramsArray.optJSONObject(0);
            requestBody = RequestBody.create(JSON, JSONData.toString());
        } else {
            version = "v2";
            // The v2 body is the whole array, or [] when no parameters were given.
            final JSONArray actionParametersArray = paramsArray == null ? new JSONArray() : paramsArray;
            requestBody = RequestBody.create(JSON, actionParametersArray.toString());
        }
        final String api = String.format(CARD_ACTION_API, version, cardId, actionId);
        String url = sServerUrl + api;

        Request request = new Request.Builder()
                .post(requestBody)
                .url(url)
                .addHeader("SAP-PASSPORT", PassportHeaderHelper.getSAPPassportHeader(PassportHeaderHelper.ACTION.MOBILE_CARDS_ACTION))
                .build();

        sLogger.info("Performing action on server");
        sLogger.info("Server action request SAP-PASSPORT header Transaction ID is :  " + PassportHeaderHelper.getTransactionID());
        sLogger.info("Server action request SAP-PASSPORT header Root Context ID is :  " + PassportHeaderHelper.getRootContextID());

        sClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                sLogger.warn("Failed to send actions to server");
                // Transport failures map to NO_CONNECTION so callers can tell them apart from
                // server rejections.
                callback.onFailureOrBadResponse(ActionsRepository.ActionFailedReason.NO_CONNECTION);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                final int responseCode = response.code();
                ResponseBody body = response.body();
                // 204 is the only success; any other code, 200 included, goes to the failure path.
                if (responseCode == 204) {
                    sLogger.info("Actions successfully performed by server");
                    callback.onSuccess();
                } else {
                    sLogger.error("Actions could not be performed by server");
                    ActionsRepository.ActionFailedReason reason =
                            ActionsRepository.ActionFailedReason.ERROR;
                    // Parse response JSON message
                    if (body != null) {
                        try {
                            JSONObject responseJSON = new JSONObject(body.string());
                            // A body without "statusCode" throws JSONException, leaving the reason
                            // as ERROR, because the switch below runs only after this succeeds.
                            String statusCode = responseJSON.getString("statusCode");
                            sLogger.info("Response from unsuccessful action performed:\n" + responseJSON.toString());
                            // 404 gives NO_BACKEND and 700 CARD_DELETED; for 502 the server's
                            // inner statusCode decides, e.g. {"statusCode":"401"} gives
                            // UNAUTHORIZED; other codes stay ERROR.
                            switch (responseCode) {
                                case 404:
                                    reason = ActionsRepository.ActionFailedReason.NO_BACKEND;
                                    break;
                                case 412:
                                    reason = ActionsRepository.ActionFailedReason.ERROR;
                                    break;
                                case 700:
                                    reason = ActionsRepository.ActionFailedReason.CARD_DELETED;
                                    break;
                                case 502:
                                    switch (statusCode) {
                                        case "400":
                                            reason = ActionsRepository.ActionFailedReason.WRONG_INPUT;
                                            break;
                                        case "401":
                                            reason = ActionsRepository.ActionFailedReason.UNAUTHORIZED;
                                            break;
                                        default:
                                            reason = ActionsRepository.ActionFailedReason.ERROR;
                                            break;
                                    }
                                    break;
                                default:
                            }
                        } catch (JSONException jsone) {
                            sLogger.error("JSONException while performing action");
                        } finally {
                            body.close();
                        }
                    }
                    callback.onFailureOrBadResponse(reason);
                }
            }
        });
    }

    /**
     * Deletes a card instance on the server; the callback may be null, and each use checks it.
     */
    static void deleteCard(final String cardId, final NetworkingHelper.Callback callback) {
        if (!isInitialized()) {
            sLogger.warn("Skipping delete request because client or server URL has not been initialized");
            return;
        }

        String url = sServerUrl + CARD_DELETE_API + cardId;
        Request request = new Request.Builder()
                .delete()
                .url(url)
                .addHeader("SAP-PASSPORT", PassportHeaderHelper.getSAPPassportHeader(PassportHeaderHelper.ACTION.MOBILE_CARDS_DELETE))
                .build();

        sClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                sLogger.warn("Delete card request failed for card ID " + cardId);
                if (callback != null) {
                    callback.onFailureOrBadResponse(true);
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // Closed before checking, since only the status code is used and it stays
                // available after close.
                response.close();
                // isErrorResponse treats 400 and above as failure, so 1xx to 3xx count as success.
                if (isErrorResponse(response.code())) {
                    sLogger.warn("Delete request got bad response code ("+response.code()+"). Card ID: " + cardId);
                    if (callback != null) {
                        callback.onFailureOrBadResponse(false);
                    }
                } else {
                    sLogger.info("Delete request successful. Card ID: " + cardId);
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            }
        });
    }

    /**
     * Fetches the subscription list and hands its raw body to the callback.
     */
    static void getSubscriptions(final NetworkingHelper.Callback callback) {
        if (!isInitialized()) {
            sLogger.warn("Skipping get subscriptions request because client or server URL has not been initialized");
            return;
        }

        String url = sServerUrl + SUBSCRIPTIONS_API;
        Request request = new Request.Builder()
                .get()
                .url(url)
                .addHeader("SAP-PASSPORT", PassportHeaderHelper.getSAPPassportHeader(PassportHeaderHelper.ACTION.MOBILE_CARDS_SUBSCRIPTIONS_LIST))
                .build();

        sClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onFailureOrBadResponse(true);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                int code = response.code();
                if (200 <= code && code <= 299) {
                    sLogger.info("Subscriptions list request successful. Response code: " + code);
                    ResponseBody body = response.body();
                    // string() reads and closes the body; a missing body is passed on as an empty
                    // JSON array "[]".
                    String bodyStr = body == null ? "[]" : body.string();
                    callback.onSuccess(bodyStr);
                } else {
                    sLogger.warn("Subscriptions list request got bad response code: " + code);
                    response.close();
                    callback.onFailureOrBadResponse(false);
                }
            }
        });
    }

    /**
     * Subscribes to a card type; null parameters send an empty JSON array as the body.
     */
    static void subscribe(final String cardTypeId, JSONArray parametersArray,
                          final SubscriptionsRepository.SetOperationCallback callback) {
        if (!isInitialized()) {
            sLogger.warn("Skipping subscribe request because client or server URL has not been initialized");
            return;
        }

        RequestBody body = parametersArray != null ? RequestBody.create(MediaType.parse("application/json; charset=utf-8"), parametersArray.toString()) : createEmptyRequestBody();

        String url = sServerUrl + String.format(CARD_SUBSCRIBE_API, cardTypeId);
        Request request = new Request.Builder()
                .post(body)
                .url(url)
                .addHeader("SAP-PASSPORT", PassportHeaderHelper.getSAPPassportHeader(PassportHeaderHelper.ACTION.MOBILE_CARDS_SUBSCRIBE))
                .build();

        sClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                sLogger.warn("Subscribe request failed for card type ID " + cardTypeId);
                callback.onFailureOrBadResponse(false);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                int code = response.code();
                response.close();
                if (200 <= code && code <= 299) {
                    sLogger.info("Subscribe request successful for card type ID " + cardTypeId);
                    // The subscribed card type's cards are queued for download before the caller
                    // hears of success.
                    downloadSubscribedCard(cardTypeId);
                    callback.onSuccess();
                } else {
                    sLogger.warn("Subscribe request got bad response code for card type ID " + cardTypeId);
                    // The failure argument is true only for 404; transport failures pass false.
                    callback.onFailureOrBadResponse(code == 404);
                }
            }
        });
    }

    static void unsubscribe(final String cardTypeId, final SubscriptionsRepository.SetOperationCallback callback) {
        if (!isInitialized()) {
            sLogger.warn("Skipping unsubscribe request because client or server URL has not been initialized");
            return;
        }

        String url = sServerUrl + String.format(CARD_UNSUBSCRIBE_API, cardTypeId);
        Request request = new Request.Builder()
                .delete()
                .url(url)
                .addHeader("SAP-PASSPORT", PassportHeaderHelper.getSAPPassportHeader(PassportHeaderHelper.ACTION.MOBILE_CARDS_UNSUBSCRIBE))
                .build();
        // Incremented just before sending; each callback path decrements once after the caller is
        // notified.
        sUnsubscribeRequestIdlingResource.increment();

        sClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                sLogger.warn("Unsubscribe request failed for card type ID " + cardTypeId);
                callback.onFailureOrBadResponse(false);
                sUnsubscribeRequestIdlingResource.decrement();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                int code = response.code();
                response.close();
                if (isErrorResponse(code)) {
                    sLogger.warn("Unsubscribe request got bad response code ("+response.code()+") for card type ID " + cardTypeId);
                    // 404 is reported separately, as with subscribe and deleteFlavor.
                    callback.onFailureOrBadResponse(code == 404);
                } else {
                    sLogger.info("Unsubscribe request successful for card type ID " + cardTypeId);
                    callback.onSuccess();
                }
                sUnsubscribeRequestIdlingResource.decrement();
            }
        });
    }

    static void deleteFlavor(final String cardTypeId, final String flavorId,
                             final SubscriptionsRepository.SetOperationCallback callback) {
        if (!isInitialized()) {
            sLogger.warn("Skipping deleting flavor request because client or server URL has not been initialized");
            return;
        }

        // Example: card type "T1" and flavor "F2" give ".../cardTypes/T1/unsubscribe/flavor/F2"
        // after the server URL.
        String url = sServerUrl + String.format(SUBSCRIPTION_FLAVOR_DELETE_API, cardTypeId) + flavorId;
        Request request = new Request.Builder()
                .delete()
                .url(url)
                .addHeader("SAP-PASSPORT", PassportHeaderHelper.getSAPPassportHeader(PassportHeaderHelper.ACTION.MOBILE_CARDS_UNSUBSCRIBE))
                .build();

        sClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                sLogger.warn("Delete flavor request failed for card type ID " + cardTypeId);
                callback.onFailureOrBadResponse(false);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                int code = response.code();
                response.close();
                if (isErrorResponse(code)) {
                    sLogger.warn("Delete flavor request got bad response code ("+response.code()+") for card type ID " + cardTypeId
                            + " flavor ID " + flavorId);
                    callback.onFailureOrBadResponse(code == 404);
                } else {
                    sLogger.info("Delete flavor successful for card type ID " + cardTypeId + " flavor ID " + flavorId);
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * apiKey selects between the templated and JSON registration endpoints; jsonCardObject is
     * posted unchanged as the body.
     */
    static void registerCard(final String apiKey, final String jsonCardObject, final NetworkingHelper.Callback callback) {
        if (!isInitialized()) {
            sLogger.warn("Skipping card-registration request because client or server URL has not been initialized");
            return;
        }

        String api = "";
        switch (apiKey) {
            case "SAP_PO_DECK_SERVICE_CARD_REGISTRATION_TEMPLATED_URL":
                api += CARD_REGISTRATION_API_PREFIX+"register/templated";
                break;
            case "SAP_PO_DECK_SERVICE_CARD_REGISTRATION_URL":
                api += CARD_REGISTRATION_API_PREFIX+"register/json";
                break;
        }

        // An unknown apiKey leaves api empty; the method logs and returns without calling the
        // callback.
        if (api.isEmpty()){
            sLogger.error("Failed to match card registration URL");
            return;
        }

        Request request = new Request.Builder()
                .post(RequestBody.create(MediaType.parse("application/json"), jsonCardObject))
                .url(sServerUrl + api)
                .addHeader("SAP-PASSPORT", PassportHeaderHelper.getSAPPassportHeader(PassportHeaderHelper.ACTION.MOBILE_CARDS_REGISTER_CARD))
                .build();

        sClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Transport failures are logged and reported to the callback.
                sLogger.error("Card-registration request failed");
                callback.onFailureOrBadResponse(true);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                int responseCode = response.code();
                ResponseBody responseBody = response.body();
                sLogger.info("Card-registration request got " + responseCode + " response");

                if (200 <= responseCode && responseCode <= 299) {
                    JSONObject returnJsonObj = new JSONObject();
                    try {
                        // optString gives "" when the response has no "id". After the callback, a
                        // whole-deck download is queued so the new card arrives. On a
                        // JSONException the failure callback runs.
                        String cardId = new JSONObject(responseBody.string()).optString("id");
                        returnJsonObj.put("cardId", cardId);
                        returnJsonObj.put("responseCode", responseCode);
                        callback.onSuccess(returnJsonObj.toString());
                        downloadCards();
                    } catch (JSONException e){
                        sLogger.error("Failed to create json of response code and cardId from register card response");
                        callback.onFailureOrBadResponse(false);
                    }
                } else {
                    sLogger.warn("Card could not be registered by server");
                    // The error body is read and logged together with the status code before the
                    // failure is reported.
                    if (responseBody != null) {
                        sLogger.warn("Response from unsuccessful card registration "
                                + responseCode + responseBody.string());
                    }
                    callback.onFailureOrBadResponse(false);
                }
            }
        });
    }

    /**
     * Asks the SDK's ClientPolicyService for device-level policies and passes them on as a JSON
     * string; any result that is not SUCCESS is read as FAILURE for its message. No isInitialized
     * check is made here.
     */
    static void getClientPolicies(final NetworkingHelper.Callback callback){
        ClientPolicyService clientPolicyService = new ClientPolicyService();
        clientPolicyService.retrieveClientPolicies(SettingsTarget.DEVICE, serviceResult -> {
            if(serviceResult instanceof ServiceResult.SUCCESS){
                sLogger.info("Got settings from server");
                callback.onSuccess(((ClientPolicies) ((ServiceResult.SUCCESS) serviceResult).getData()).toJsonString());
            } else {
                sLogger.error("Error when trying to get settings from server: " + ((ServiceResult.FAILURE) serviceResult).getMessage());
                callback.onFailureOrBadResponse(false);
            }
        });
    }

    /**
     * Needs both the client and settings parameters; LogModel decides whether anything is
     * uploaded.
     */
    static void uploadLogs() {
        if (sClient != null && sSettingsParameters != null) {
            // The model decides whether logs should be uploaded
            sLogModel.uploadLogsIfAppropriate(sClient, sSettingsParameters);
        }
    }

    /**
     * An empty JSON array "[]" serves as the body when subscribe gets no parameters.
     */
    private static RequestBody createEmptyRequestBody() {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new JSONArray().toString());
    }

    /**
     * True once init has built a client and a non-empty server URL is known; request methods check
     * this before building URLs.
     */
    public static boolean isInitialized() {
        return sClient != null &&
                sServerUrl != null &&
                !sServerUrl.isEmpty();
    }
    
    /**
     * The card type ID of a subscription or flavor download URL: ".../v7/deck/cardTypes/T1?..." and
     * ".../v7/deck/cardTypes/T1/flavors/F2?..." give "T1"; other URLs give null.
     */
    private static String getDownloadCardTypeId(String url) {
        // Splits on "/v7/deck/cardTypes/", takes what follows, and cuts at the first "/" or "?";
        // single-card and whole-deck URLs lack that marker and give null.
        return url.contains(SUBSCRIBED_CARD_DOWNLOAD_API) ? url.split(SUBSCRIBED_CARD_DOWNLOAD_API)[1].split("[/?]")[0] : null;
    }

    /**
     * Checks subscriptions first because every download path contains "/v7/deck": cardTypes URLs,
     * flavors included, are subscriptions, other URLs without cardInstances are the whole deck,
     * and single-card URLs give null.
     */
    private static String getDownloadCardType(String url) {
        if (url.contains(SUBSCRIBED_CARD_DOWNLOAD_API)) {
            return "EXTRA_ZIP_DOWNLOAD_SUBSCRIBED_CARD";
        } else if (url.contains(ALL_CARDS_DOWNLOAD_API) && !url.contains(SINGLE_CARD_DOWNLOAD_API)) {
            return "EXTRA_ZIP_DOWNLOAD_ALL_CARDS";
        } else {
            return null;
        }
    }

    /**
     * Consumed by requestDeck when a whole-deck request next returns 204 or 304.
     */
    static void enablePossiblyStaleDeck() {
        sPossibleStaleDeck = true;
    }

    /**
     * Fine location is requested through the activity's own permission helper with the app's
     * location request code; the caller has already checked that the activity is a
     * MultilingualActivity.
     */
    private static void askUserForLocationPermission(Activity activity) {
        final String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        ((MultilingualActivity) activity).askUserForPermission(permission, Constants.REQUEST_CODE_LOCATION_PERMISSIONS);
    }

    /**
     * Example: 404 and 500 are errors, while 204 and 304 are not.
     */
    private static boolean isErrorResponse(int code) {
        return code >= 400;
    }
}
