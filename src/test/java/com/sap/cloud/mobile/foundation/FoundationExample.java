/*
 * Runs twenty jobs of the mobile foundation library, one per test, and prints each outcome through
 * show as "job | text". Calls that block on the network run on the single worker thread. Meanwhile
 * the test thread keeps idling the main looper with idleUntil, because the library starts
 * activities, shows dialogs and posts callbacks there, and the test thread answers those screens
 * through startedActivity, browse and finishActivity. serve starts a JDK HttpServer on a loopback
 * port, records every request in mRequests and sets mBase. Library settings and the client are set
 * through SettingsProvider and ClientProvider before the jobs that read them. stop tears down the
 * worker and both kinds of server after each test.
 */
package com.sap.cloud.mobile.foundation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.startup.AppInitializer;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.sap.cloud.mobile.foundation.authentication.AppLifecycleCallbackHandler;
import com.sap.cloud.mobile.foundation.authentication.BasicAuthActivity;
import com.sap.cloud.mobile.foundation.authentication.BasicAuthDialogAuthenticator;
import com.sap.cloud.mobile.foundation.authentication.BrowserWhitelist;
import com.sap.cloud.mobile.foundation.authentication.CertificateRequest;
import com.sap.cloud.mobile.foundation.authentication.ChooseCertificateActivity;
import com.sap.cloud.mobile.foundation.authentication.ChooseCertificateProvider;
import com.sap.cloud.mobile.foundation.authentication.OAuth2AuthorizationActivity;
import com.sap.cloud.mobile.foundation.authentication.OAuth2BrowserProcessor;
import com.sap.cloud.mobile.foundation.authentication.OAuth2Interceptor;
import com.sap.cloud.mobile.foundation.authentication.OAuth2PasswordProcessor;
import com.sap.cloud.mobile.foundation.authentication.OAuth2RedirectActivity;
import com.sap.cloud.mobile.foundation.authentication.OAuth2TokenInMemoryStore;
import com.sap.cloud.mobile.foundation.authentication.OAuth2WebOption;
import com.sap.cloud.mobile.foundation.authentication.OAuth2WebViewProcessor;
import com.sap.cloud.mobile.foundation.authentication.SamlConfiguration;
import com.sap.cloud.mobile.foundation.authentication.SamlInterceptor;
import com.sap.cloud.mobile.foundation.authentication.SamlWebViewProcessor;
import com.sap.cloud.mobile.foundation.authentication.WebViewActivity;
import com.sap.cloud.mobile.foundation.clientresources.ClientResources;
import com.sap.cloud.mobile.foundation.clientresources.ResourceBundle;
import com.sap.cloud.mobile.foundation.common.ClientProvider;
import com.sap.cloud.mobile.foundation.common.DiscoveryServiceProvider;
import com.sap.cloud.mobile.foundation.common.KeyStoreHelper;
import com.sap.cloud.mobile.foundation.common.SettingsParameters;
import com.sap.cloud.mobile.foundation.common.SettingsProvider;
import com.sap.cloud.mobile.foundation.configurationprovider.ConfigurationLoader;
import com.sap.cloud.mobile.foundation.configurationprovider.ConfigurationLoaderCallback;
import com.sap.cloud.mobile.foundation.configurationprovider.ConfigurationProvider;
import com.sap.cloud.mobile.foundation.configurationprovider.ConfigurationProviderError;
import com.sap.cloud.mobile.foundation.configurationprovider.DefaultPersistenceMethod;
import com.sap.cloud.mobile.foundation.configurationprovider.DiscoveryServiceConfigurationProvider;
import com.sap.cloud.mobile.foundation.configurationprovider.ProviderIdentifier;
import com.sap.cloud.mobile.foundation.configurationprovider.ProviderInputs;
import com.sap.cloud.mobile.foundation.configurationprovider.UserInputs;
import com.sap.cloud.mobile.foundation.core.SDKProcessObserverInitializer;
import com.sap.cloud.mobile.foundation.crash.CrashService;
import com.sap.cloud.mobile.foundation.ext.AppExtensionService;
import com.sap.cloud.mobile.foundation.logging.LogUploadType;
import com.sap.cloud.mobile.foundation.logging.Logging;
import com.sap.cloud.mobile.foundation.logging.LoggingService;
import com.sap.cloud.mobile.foundation.mobileservices.ApplicationState;
import com.sap.cloud.mobile.foundation.mobileservices.ApplicationStates;
import com.sap.cloud.mobile.foundation.mobileservices.MobileService;
import com.sap.cloud.mobile.foundation.mobileservices.SDKEvent;
import com.sap.cloud.mobile.foundation.mobileservices.SDKInitializer;
import com.sap.cloud.mobile.foundation.model.AppConfig;
import com.sap.cloud.mobile.foundation.model.BasicAuth;
import com.sap.cloud.mobile.foundation.model.OAuth;
import com.sap.cloud.mobile.foundation.model.OAuthClient;
import com.sap.cloud.mobile.foundation.model.OAuthClientPassword;
import com.sap.cloud.mobile.foundation.model.OAuthConfig;
import com.sap.cloud.mobile.foundation.networking.APIKeyInterceptor;
import com.sap.cloud.mobile.foundation.networking.AppHeadersInterceptor;
import com.sap.cloud.mobile.foundation.networking.BlockedUserInterceptor;
import com.sap.cloud.mobile.foundation.networking.LockWipePolicy;
import com.sap.cloud.mobile.foundation.networking.PassportInterceptor;
import com.sap.cloud.mobile.foundation.networking.WebkitCookieJar;
import com.sap.cloud.mobile.foundation.remotenotification.BasePushService;
import com.sap.cloud.mobile.foundation.remotenotification.FirebasePushService;
import com.sap.cloud.mobile.foundation.remotenotification.SAPFirebaseMessagingService;
import com.sap.cloud.mobile.foundation.safetynet.AttestationService;
import com.sap.cloud.mobile.foundation.securestore.SecureKeyValueStore;
import com.sap.cloud.mobile.foundation.settings.ClientPolicyService;
import com.sap.cloud.mobile.foundation.settings.CustomSettingsService;
import com.sap.cloud.mobile.foundation.settings.policies.ClientPolicies;
import com.sap.cloud.mobile.foundation.settings.policies.SettingsTarget;
import com.sap.cloud.mobile.foundation.theme.ThemeDownloadService;
import com.sap.cloud.mobile.foundation.usage.AppUsage;
import com.sap.cloud.mobile.foundation.usage.UsageUploadWorker;
import com.sap.cloud.mobile.foundation.user.DeviceUser;
import com.sap.cloud.mobile.foundation.user.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.host.AttestationStandIn;
import stubs.host.HostRunner;
import stubs.server.CardServer;

/**
 * Runs each job F1 to F20 of the foundation library from a short example, as a caller of the library
 * would, on input the example makes, and prints what the job did:
 * <pre>mvn -B -ntp test -Dtest=FoundationExample</pre>
 * Jobs that talk to a server use the server stand-in ({@link CardServer}) or, for endpoints it doesn't
 * serve, a small HTTP server in this example; the example also plays the host's parts (the browser
 * behind the sign-in web view, the system's activity starts).
 */
@RunWith(HostRunner.class)
@Config(application = Application.class, shadows = {AttestationStandIn.class, AttestationStandIn.Availability.class})
public class FoundationExample {

    // The application id used in NEWS and in the settings of the jobs that talk to CardServer.
    private static final String APP_ID = "com.sap.mobile.platform.cards";
    private static final String CLIENT_ID = "cards-sample-client";
    // The protected resource fetched in F1, built from the application id, so it is
    // "/mobileservices/application/" + APP_ID + "/CARDS/v1/news".
    private static final String NEWS = "/mobileservices/application/" + APP_ID + "/CARDS/v1/news";

    // The Robolectric application that every job passes to the library as its context.
    private final Application mApp = RuntimeEnvironment.getApplication();
    // One thread, so the blocking calls a job submits run in order while the test thread keeps the
    // main looper going.
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    // Written by the server's handler thread and read by the test thread, hence copy-on-write.
    // Each entry is the method and URI, followed by the body when there is one.
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    // Set only by serve; it stays null when a job uses only CardServer, and stop checks for that.
    private HttpServer mServer;
    private String mBase;
    private ActivityController<Activity> mHost;

    @After
    public void stop() {
        // shutdownNow interrupts a call still blocked on the network, so a failed job does not
        // keep the worker busy.
        mWorker.shutdownNow();
        if (mServer != null) {
            mServer.stop(0);
        }
        // Called even when the job started no CardServer.
        CardServer.stop();
    }

    /** F1: the OAuth2 interceptor signs in through the web view, the browser / custom tab, and a password grant, and refreshes. */
    @Test
    public void f01_oauth2() throws Exception {
        // Port 0 takes a free port. The access token lives 2 s, so the 2.5 s sleep below outlasts
        // it.
        CardServer server = CardServer.start("--port", "0", "--http", "--token-lifetime", "2");
        String base = server.baseUrl();
        OAuthConfig config = new OAuthConfig.Builder()
                .authorizationEndpoint(base + "/oauth2/api/v1/authorize")
                .tokenEndpoint(base + "/oauth2/api/v1/token")
                .addClient(new OAuthClient.Builder().clientID(CLIENT_ID).redirectURL(base + "/oauth2/redirect")
                        .grantType("authorization_code").build())
                .build();
        startHostActivity();

        // web view: the sign-in page is the host's (the example follows the page's redirect as the browser would)
        OAuth2TokenInMemoryStore tokens = new OAuth2TokenInMemoryStore();
        // The processor gets the config and its own plain client for the token endpoint. The
        // interceptor keeps the tokens in the in-memory store, which is read back by URL after
        // each call.
        OAuth2Interceptor interceptor = new OAuth2Interceptor(new OAuth2WebViewProcessor(config, null, new OkHttpClient()), tokens);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();
        // The fetch blocks until sign-in is done, so it runs on the worker while the test thread
        // answers the sign-in screen.
        Future<String> news = mWorker.submit(() -> fetch(client, base + NEWS));
        // Waits for the library's start request for WebViewActivity and builds the activity with
        // that intent.
        ActivityController<WebViewActivity> webView = startedActivity(WebViewActivity.class);
        WebView view = webView.get().findViewById(webView.get().getResources()
                .getIdentifier("webview", "id", mApp.getPackageName()));
        ShadowWebView page = shadowOf(view);
        // browse fetches the sign-in page without following redirects, keeps its cookies and
        // returns the Location header, the redirect URL carrying the authorization answer.
        String redirect = browse(page.getLastLoadedUrl());
        // Reporting the redirect URL as a started page hands it to the library's web view client,
        // as the web view would when following the redirect.
        page.getWebViewClient().onPageStarted(view, redirect, null);
        // The activity is taken down only after the redirect has been handed over, so the pending
        // fetch can finish.
        finishActivity(webView);
        show("F1", "web view sign-in, then " + NEWS + " -> " + await(news) + ", token "
                + tokens.getToken(base + NEWS).getAccessToken().substring(0, 6) + "...");

        // refresh: the access token lives 2 s; the next call gets 401 and the interceptor refreshes
        Thread.sleep(2500);
        String refreshed = await(mWorker.submit(() -> fetch(client, base + NEWS)));
        show("F1", "after expiry: 401, refresh_token grant -> " + refreshed + ", token "
                + tokens.getToken(base + NEWS).getAccessToken().substring(0, 6) + "..., sign-ins " + count(server.stateJson(), "\"client_id\""));

        // browser / custom tab: the browser answers the redirect URL to OAuth2RedirectActivity
        OkHttpClient browserClient = new OkHttpClient.Builder().addInterceptor(new OAuth2Interceptor(
                new OAuth2BrowserProcessor(config, null, new OkHttpClient(), OAuth2WebOption.BROWSER, new BrowserWhitelist()))).build();
        Future<String> viaBrowser = mWorker.submit(() -> fetch(browserClient, base + NEWS));
        // OAuth2AuthorizationActivity is started first and then starts the browser's view intent,
        // which is taken from the application's shadow next.
        ActivityController<OAuth2AuthorizationActivity> auth = startedActivity(OAuth2AuthorizationActivity.class);
        Intent view2 = shadowOf(mApp).getNextStartedActivity();
        String answer = browse(view2.getDataString());
        // Building OAuth2RedirectActivity with the redirect as VIEW data plays the browser
        // returning to the app. Its follow-up intent is delivered to the authorization activity
        // with newIntent.
        Robolectric.buildActivity(OAuth2RedirectActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(answer))).setup();
        auth.newIntent(shadowOf(mApp).getNextStartedActivity());
        show("F1", "browser sign-in (" + view2.getAction() + " " + view2.getDataString().split("\\?")[0]
                + "), then " + await(viaBrowser));

        // password grant, against this example's token endpoint
        serve(exchange -> {
            String form = body(exchange);
            if (exchange.getRequestURI().getPath().equals("/data")) {
                String bearer = exchange.getRequestHeaders().getFirst("Authorization");
                exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer");
                // Without an Authorization header, /data answers 401 with a Bearer challenge. With
                // one, it echoes the header in the body.
                reply(exchange, bearer == null ? 401 : 200, "text/plain", bearer == null ? "" : "data for " + bearer);
                return;
            }
            String auth2 = exchange.getRequestHeaders().getFirst("Authorization");
            // The token request must be a password grant with passcode 4711 and Basic client
            // authentication of "pw-client" with an empty secret. Anything else gets 400
            // invalid_grant.
            boolean ok = form.contains("grant_type=password") && form.contains("passcode=4711")
                    && ("Basic " + Base64.getEncoder().encodeToString("pw-client:".getBytes())).equals(auth2);
            reply(exchange, ok ? 200 : 400, "application/json", ok
                    ? "{\"access_token\":\"pw-" + System.nanoTime() + "\",\"token_type\":\"Bearer\",\"expires_in\":60}"
                    : "{\"error\":\"invalid_grant\"}");
        });
        OAuthClientPassword pwClient = new OAuthClientPassword.Builder().clientID("pw-client").redirectURL(mBase)
                .grantType("password").passcode("4711").build();
        OAuthConfig pwConfig = new OAuthConfig.Builder().authorizationEndpoint(mBase + "/authorize")
                .tokenEndpoint(mBase + "/token").addOauthClient(pwClient).build();
        OAuth2TokenInMemoryStore store = new OAuth2TokenInMemoryStore();
        // The password processor gets its client object directly as well as through the config.
        OAuth2Interceptor pwInterceptor = new OAuth2Interceptor(new OAuth2PasswordProcessor(pwConfig, pwClient, new OkHttpClient()), store);
        OkHttpClient pwHttp = new OkHttpClient.Builder().addInterceptor(pwInterceptor).build();
        // The interceptor obtains a token from /token by the password grant, so /data answers 200
        // with that bearer echoed.
        show("F1", "password grant, then /data -> " + await(mWorker.submit(() -> get(pwHttp, mBase + "/data"))));
    }

    /** F2: the SAML interceptor sees the login challenge, signs in through the web view and resends. */
    @Test
    public void f02_saml() throws Exception {
        // /saml/login sets a session cookie and redirects to the finish URL. A request carrying
        // that cookie gets data. Any other request gets the login-request header and a form, which
        // is the challenge the interceptor reacts to.
        serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (path.equals("/saml/login")) {
                // nanoTime makes each session value different.
                exchange.getResponseHeaders().add("Set-Cookie", "SAMLSESSION=s-" + System.nanoTime() + "; Path=/");
                exchange.getResponseHeaders().add("Location", mBase + "/saml/finish");
                reply(exchange, 302, "text/plain", "");
            } else if (cookie != null && cookie.contains("SAMLSESSION=")) {
                reply(exchange, 200, "text/plain", "data for " + cookie);
            } else {
                exchange.getResponseHeaders().add("com.sap.cloud.security.login", "login-request");
                reply(exchange, 200, "text/html", "<form>login</form>");
            }
        });
        startHostActivity();
        SamlConfiguration config = new SamlConfiguration.Builder(new SettingsParameters(mBase, "my.app")).authUrl(mBase + "/saml/login")
                .finishUrl(mBase + "/saml/finish").build();
        // The resend carries the session cookie only through this jar, which reads the cookies
        // browse put into CookieManager. Without it, the resend would be challenged again.
        OkHttpClient client = new OkHttpClient.Builder().cookieJar(new WebkitCookieJar())
                .addInterceptor(new SamlInterceptor(new SamlWebViewProcessor(config))).build();
        // The first call is challenged and then waits for the web view sign-in, so it runs on the
        // worker.
        Future<String> data = mWorker.submit(() -> get(client, mBase + "/data"));
        ActivityController<WebViewActivity> webView = startedActivity(WebViewActivity.class);
        WebView view = webView.get().findViewById(webView.get().getResources()
                .getIdentifier("webview", "id", mApp.getPackageName()));
        // browse loads the login URL, stores SAMLSESSION and returns the finish URL it redirects
        // to.
        String finish = browse(shadowOf(view).getLastLoadedUrl());
        // Reporting the finish URL as a started page is what completes the sign-in on the
        // library's side.
        shadowOf(view).getWebViewClient().onPageStarted(view, finish, null);
        finishActivity(webView);
        show("F2", "challenge, web view sign-in, resend -> " + await(data));
    }

    /** F3: a server's Basic challenge: the library's authenticator asks the user on the basic-auth screen and sends again. */
    @Test
    public void f03_basicAuthScreen() throws Exception {
        // Only the Basic credentials for user "jane" and password "secret" get 200. Every other
        // request gets 401.
        serve(exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            boolean ok = ("Basic " + Base64.getEncoder().encodeToString("jane:secret".getBytes())).equals(auth);
            // Every answer carries the Basic challenge, so on a 401 OkHttp asks the authenticator
            // for credentials.
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"cards\"");
            reply(exchange, ok ? 200 : 401, "text/plain", ok ? "data for jane" : "");
        });
        startHostActivity();
        OkHttpClient client = new OkHttpClient.Builder().authenticator(new BasicAuthDialogAuthenticator()).build();
        // The first pass types the name with spaces around it, while the server accepts only the
        // unpadded name, so its result shows whether the screen trims the name. The null pass
        // cancels instead.
        for (String user : new String[]{" jane ", null}) {
            Future<String> data = mWorker.submit(() -> get(client, mBase + "/data"));
            ActivityController<BasicAuthActivity> screen = startedActivity(BasicAuthActivity.class);
            // The basic-auth screen shows its form as an AlertDialog, and the newest dialog is
            // that form.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (user != null) {
                ((EditText) dialog.findViewById(id("username"))).setText(user);
                ((EditText) dialog.findViewById(id("password"))).setText("secret");
            }
            // Positive logs in with the typed values, and negative cancels. The blocked call then
            // finishes and await returns its status and body.
            dialog.getButton(user != null ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            show("F3", "401 WWW-Authenticate: Basic -> dialog '" + shadowOf(dialog).getTitle() + "', "
                    + (user != null ? "user types '" + user + "' / secret, log in" : "user cancels") + " -> " + await(data)
                    + ", screen finishing " + screen.get().isFinishing());
        }
    }

    /** F4: the certificate provider answers a client certificate request with the certificate chosen for the host. */
    @Test
    public void f04_clientCertificate() throws Exception {
        // A self-signed certificate and its key go into an in-memory PKCS12 store under alias
        // "cert" with password "pw". Its bytes are loaded into KeyStoreHelper.
        HeldCertificate held = new HeldCertificate.Builder().commonName("jane").build();
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null, null);
        p12.setKeyEntry("cert", held.keyPair().getPrivate(), "pw".toCharArray(), new X509Certificate[]{held.certificate()});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p12.store(out, "pw".toCharArray());
        KeyStoreHelper.INSTANCE.init(new ByteArrayInputStream(out.toByteArray()), "pw");

        java.util.Map<String, String> aliases = new java.util.HashMap<>();
        aliases.put("idp.example.test:443", "cert");
        // The alias store is a map keyed "host:port". The provider reads an alias from it for each
        // request, saves a chosen alias into it and clears it.
        ChooseCertificateProvider provider = new ChooseCertificateProvider(new ChooseCertificateProvider.AliasStore() {
            public String getAlias(String host, int port) {
                return aliases.get(host + ":" + port);
            }

            public void saveAlias(String host, int port, String alias) {
                aliases.put(host + ":" + port, alias);
            }

            public void clear() {
                aliases.clear();
            }
        });
        List<String> answers = new ArrayList<>();
        // The requests append to answers in order. Index 0 is the answer with the alias saved,
        // index 1 the answer after clear while no host activity exists, and index 2 the answer
        // after the user chooses a file.
        provider.onCertificateRequest(new CertificateRequest(certRequest("idp.example.test", 443, answers)));
        provider.clear("idp.example.test", 443);
        provider.onCertificateRequest(new CertificateRequest(certRequest("idp.example.test", 443, answers)));
        show("F4", "request from idp.example.test:443 with the alias saved -> " + answers.get(0)
                + "; alias cleared, no foreground screen to choose -> " + answers.get(1));

        // the user chooses a .p12 file in the system's picker and enters its password
        HeldCertificate chosen = new HeldCertificate.Builder().commonName("jane-chosen").build();
        // The same alias is overwritten with a certificate of another subject, so the third answer
        // shows that the chosen file was used, not the first keystore.
        p12.setKeyEntry("cert", chosen.keyPair().getPrivate(), "pw".toCharArray(), new X509Certificate[]{chosen.certificate()});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        p12.store(file, "pw".toCharArray());
        // A foreground activity now exists, so the provider can start ChooseCertificateActivity.
        startHostActivity();
        provider.onCertificateRequest(new CertificateRequest(certRequest("idp.example.test", 443, answers)));
        ActivityController<ChooseCertificateActivity> chooser = startedActivity(ChooseCertificateActivity.class);
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the first dialog makes the chooser start the system picker for a result.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent pick = shadowOf(chooser.get()).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://documents.example.test/document/7");
        // The cursor answers the picked document's display-name query, and the stream serves the
        // .p12 bytes.
        shadowOf(chooser.get().getContentResolver()).setCursor(picked, new DisplayName("client.p12"));
        shadowOf(chooser.get().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(file.toByteArray()));
        // The picker's answer goes to the chooser activity, which then asks for the file's
        // password.
        shadowOf(chooser.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        androidx.appcompat.app.AlertDialog password = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(id("password"))).setText("pw");
        // With the password "pw" the file opens. The provider answers the request and saves the
        // alias for the host.
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The first dialog's message is read after it was answered; the dialog object still holds
        // its views.
        show("F4", "no alias: '" + ((android.widget.TextView) ask.findViewById(android.R.id.message)).getText() + "' -> " + pick.getAction() + " -> client.p12, password -> "
                + answers.get(2) + ", alias saved " + aliases);
    }

    /** F5: app headers, API key, blocked user, lock / wipe policy. */
    @Test
    public void f05_headersBlockedUserLockWipe() throws Exception {
        // /blocked answers 403 with the traffic-block message code. Every other path echoes the
        // app id, device id, app version, SDK version and API key headers, so the body shows what
        // the interceptors added.
        serve(exchange -> {
            Map<String, List<String>> h = exchange.getRequestHeaders();
            if (exchange.getRequestURI().getPath().equals("/blocked")) {
                exchange.getResponseHeaders().add("X-MESSAGE-CODE", "TRAFFIC_REG_BLOCKED");
                reply(exchange, 403, "text/plain", "blocked");
            } else {
                reply(exchange, 200, "text/plain", "app " + h.get("X-smp-appid") + " device " + h.get("X-smp-deviceid")
                        + " version " + h.get("X-app-version") + " sdk " + h.get("X-smp-sdk-version")
                        + " key " + h.get("X-api-key"));
            }
        });
        List<BlockedUserInterceptor.BlockType> blocked = new ArrayList<>();
        // Application interceptors run in the order added, so headers are set before the
        // blocked-user check sees the response.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new AppHeadersInterceptor(new SettingsParameters(mBase, "my.app", "dev-1", "2.1")))
                .addInterceptor(new APIKeyInterceptor("key-123"))
                .addInterceptor(new BlockedUserInterceptor(blocked::add)).build();
        show("F5", "headers the server saw: " + get(client, mBase + "/hello"));
        get(client, mBase + "/blocked");
        // The blocked-user callback is a method reference that adds each reported block type to
        // the list.
        show("F5", "403 X-MESSAGE-CODE TRAFFIC_REG_BLOCKED -> callback " + blocked);
        List<String> actions = new ArrayList<>();
        // The show line reads the arguments as lock after 3 days and wipe after 10. apply gets the
        // last online time, and its boolean result and the callbacks it fired are printed for 1, 5
        // and 12 days back.
        LockWipePolicy policy = new LockWipePolicy(true, 3, 10).setLockCallback(() -> actions.add("lock"))
                .setWipeCallback(() -> actions.add("wipe"));
        // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000, kept as a long by the L.
        long day = 24 * 3600 * 1000L;
        boolean one = policy.apply(new Date(System.currentTimeMillis() - day));
        boolean five = policy.apply(new Date(System.currentTimeMillis() - 5 * day));
        boolean twelve = policy.apply(new Date(System.currentTimeMillis() - 12 * day));
        show("F5", "lock after 3 days, wipe after 10: offline 1 day " + one + ", 5 days " + five + ", 12 days "
                + twelve + " -> " + actions);
    }

    /** F6: client resources: the bundle list, the default bundle and a named bundle saved to a file. */
    @Test
    public void f06_clientResources() throws Exception {
        // Paths ending in /list return one default bundle, "branding" version 2 with extension
        // zip. Any other path echoes its part from /bundles/ on, so the bytes show which path was
        // asked for.
        serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/list")) {
                reply(exchange, 200, "application/json", "{\"ResourceBundles\":[{\"BundleName\":\"branding\","
                        + "\"BundleVersion\":\"2\",\"BundleExtension\":\"zip\",\"IsDefault\":true}]}");
            } else {
                reply(exchange, 200, "application/octet-stream", "bytes of " + path.substring(path.indexOf("/bundles/")));
            }
        });
        ClientResources resources = new ClientResources(new OkHttpClient(), new SettingsParameters(mBase, "my.app"));
        // One-element slots filled by the callbacks on another thread; idleUntil polls them.
        Object[] list = new Object[1];
        Object[] bytes = new Object[1];
        Object[] saved = new Object[1];
        resources.fetchResourceInfo(callback(list));
        resources.downloadResource(callback(bytes));
        File file = new File(mApp.getFilesDir(), "branding.zip");
        // The named download writes to a file in the app's files folder. A success that returns no
        // value is recorded as "saved".
        resources.downloadResource("branding", "2", file.getPath(), true, callback(saved));
        idleUntil(() -> list[0] != null && bytes[0] != null && saved[0] != null);
        ResourceBundle bundle = ((ResourceBundle[]) list[0])[0];
        show("F6", "list -> " + bundle.getName() + " v" + bundle.getVersion() + "; default -> '"
                + new String((byte[]) bytes[0], StandardCharsets.UTF_8) + "'; named -> " + file.getName() + " '"
                + (file.exists() ? Files.readString(file.toPath()) : saved[0]) + "' (" + saved[0] + ")");
    }

    /** F7: crash reporting: a crash is saved, then uploaded with the user's consent. */
    @Test
    public void f07_crashReporting() throws Exception {
        // Every request gets 201 with an empty JSON object.
        serve(exchange -> reply(exchange, 201, "application/json", "{}"));
        CrashService crashes = new CrashService();
        // The crash service is started through SDKInitializer before the crash, so the crash below
        // happens while the service is running.
        SDKInitializer.start(mApp, new MobileService[]{crashes}, "key-123", null);
        SettingsProvider.set(new SettingsParameters(mBase, "my.app", "dev-1", "1.0"));
        ClientProvider.set(new OkHttpClient());
        // The exception is uncaught on its own thread. join waits for that thread, including its
        // uncaught-exception handling, before the crashes folder is listed.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("example crash");
        }, "crashing");
        crash.start();
        crash.join();
        // list returns null when the folder does not exist, which Arrays.toString prints as
        // "null".
        String[] saved = new File(mApp.getFilesDir(), "crashes").list();
        crashes.setConsented(true);
        Object[] result = new Object[1];
        crashes.upload(r -> result[0] = r);
        idleUntil(() -> result[0] != null);
        String sent = mRequests.get(0);
        // At most the first 200 characters of the first recorded request are printed.
        show("F7", "saved " + java.util.Arrays.toString(saved) + "; upload -> " + result[0] + "; server got "
                + sent.substring(0, Math.min(200, sent.length())) + "...");
    }

    /** F8: the logging service writes and uploads the log; the legacy Logging API does the same. */
    @Test
    public void f08_logging() throws Exception {
        // "--no-oauth" lets plain OkHttp clients reach the server's endpoints without a token.
        CardServer server = CardServer.start("--port", "0", "--http", "--no-oauth");
        LoggingService logging = new LoggingService(false, LogUploadType.DEFAULT);
        SDKInitializer.start(mApp, new MobileService[]{logging}, null, null);
        SettingsProvider.set(new SettingsParameters(server.baseUrl(), APP_ID, "dev-1", "1.0"));
        ClientProvider.set(new OkHttpClient());
        // Idling runs what start posted to the main looper before the first line is logged.
        idle();
        org.slf4j.LoggerFactory.getLogger("example").error("something to report");
        Object[] result = new Object[1];
        List<Integer> progress = new ArrayList<>();
        // The first argument is null, and the progress callback is a Kotlin function, so the
        // lambda returns Unit.INSTANCE.
        logging.upload(null, LogUploadType.DEFAULT, r -> result[0] = r, p -> {
            progress.add(p);
            return Unit.INSTANCE;
        });
        idleUntil(() -> result[0] != null);
        show("F8", "LoggingService upload -> " + result[0] + ", progress " + progress + "; server: "
                + logUploads(server));
        // The number of uploads before the legacy path, counted from "fileName" occurrences in the
        // server state.
        int before = count(server.stateJson(), "\"fileName\"");

        // The legacy API is configured at INFO, so the WARN line below is kept.
        Logging.initialize(mApp, new Logging.ConfigurationBuilder().initialLevel(ch.qos.logback.classic.Level.INFO).build());
        org.slf4j.LoggerFactory.getLogger("legacy").warn("legacy logging line");
        List<String> legacy = new CopyOnWriteArrayList<>();
        Logging.addLogUploadListener(new Logging.UploadListener() {
            public void onSuccess() {
                legacy.add("success");
            }

            public void onProgress(int percentUploaded) {
            }

            public void onError(Throwable error) {
                legacy.add("error " + error);
            }
        });
        // The legacy upload uses the settings set above, through SettingsProvider.get.
        Logging.uploadLog(new OkHttpClient(), SettingsProvider.get());
        idleUntil(() -> !legacy.isEmpty());
        show("F8", "legacy Logging.uploadLog -> " + legacy + "; uploads on the server " + before + " -> "
                + count(server.stateJson(), "\"fileName\"") + ", legacy line sent: " + server.stateJson().contains("legacy logging line"));
    }

    /** F9: usage records are uploaded by the usage upload worker. */
    @Test
    public void f09_usageUpload() throws Exception {
        // Every request gets 201 with an empty body.
        serve(exchange -> reply(exchange, 201, "text/plain", ""));
        SettingsProvider.set(new SettingsParameters(mBase, "my.app", "dev-1", "1.0"));
        ClientProvider.set(new OkHttpClient());
        // AppUsage is initialised before the two events are recorded; the second event carries an
        // attribute map.
        AppUsage.initialize(mApp);
        AppUsage.event("appStart", "1.0");
        AppUsage.event("screen", "1.0", Map.of("name", "orders"));
        OneTimeWorkRequest request = OneTimeWorkRequest.from(UsageUploadWorker.class);
        WorkManager.getInstance(mApp).enqueue(request);
        WorkInfo[] info = new WorkInfo[1];
        // Polls the work's state, and a failed lookup counts as not yet finished.
        idleUntil(() -> {
            try {
                info[0] = WorkManager.getInstance(mApp).getWorkInfoById(request.getId()).get();
                return info[0].getState().isFinished();
            } catch (Exception e) {
                return false;
            }
        });
        String sent = mRequests.isEmpty() ? "nothing" : mRequests.get(0);
        // The recorded request is cut at the first " --", leaving the method and URI in front of
        // the body. The contains checks show whether both events were in the body.
        show("F9", "worker " + info[0].getState() + "; server got " + sent.substring(0, sent.indexOf(" --"))
                + " with the records: " + sent.contains("appStart") + "/" + sent.contains("orders")
                + "; records left " + AppUsage.getStore().getAppVersions("default", new Date()));
    }

    /** F10: push registration with the token, and a push message handed to the system bar. */
    @Test
    public void f10_push() throws Exception {
        // "--no-oauth" lets the plain client register with the server without a token.
        CardServer server = CardServer.start("--port", "0", "--http", "--no-oauth");
        FirebasePushService push = new FirebasePushService();
        SDKInitializer.start(mApp, new MobileService[]{push}, null, null);
        SettingsProvider.set(new SettingsParameters(server.baseUrl(), APP_ID, "dev-1", "1.0"));
        ClientProvider.set(new OkHttpClient());
        startHostActivity();
        // after the client policies are read the library registers the device's push token by itself
        SDKInitializer.INSTANCE.notifyClientPoliciesRetrieved(new ClientPolicies());
        // Polls the server state until a push token has been recorded.
        idleUntil(() -> server.stateJson().contains("\"pushToken\""));
        show("F10", "client policies read -> the library registered the push token; server: " + pushState(server));

        // The data bundle is wrapped as a RemoteMessage and handed to the messaging service, as a
        // push would arrive.
        Bundle message = new Bundle();
        message.putString("mobileservices.notificationId", "n-1");
        message.putString("title", "New card");
        message.putString("alert", "Sales order 4711 is ready");
        SAPFirebaseMessagingService messaging = Robolectric.setupService(SAPFirebaseMessagingService.class);
        messaging.onMessageReceived(new RemoteMessage(message));
        // Polls the notification manager's shadow until a notification has been posted.
        idleUntil(() -> !shadowOf(mApp.getSystemService(android.app.NotificationManager.class))
                .getAllNotifications().isEmpty());
        android.app.Notification n = shadowOf(mApp.getSystemService(android.app.NotificationManager.class))
                .getAllNotifications().get(0);
        show("F10", "message n-1 -> notification '" + n.tickerText + "': '"
                + n.extras.getString("android.text") + "' on channel " + n.getChannelId());
    }

    /** F11: attestation against the attestation endpoints; the token then goes with each request. */
    @Test
    public void f11_attestation() throws Exception {
        String[] nonce = new String[1];
        // Four endpoints by path suffix. apiKey returns the encrypted key with a salt header,
        // getNonce a fresh nonce, and verify a result with a token. Any other path needs the
        // attestation token header and answers 403 ATTESTATION_TOKEN_MISSING without it.
        serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/apiKey")) {
                exchange.getResponseHeaders().add("X-SMP-SALT-FACTOR", "salt-9");
                // The key is encrypted with the same device id as the settings and the same salt
                // as the header, so the client can derive the same key and IV.
                reply(exchange, 200, "text/plain", Base64.getEncoder().encodeToString(encryptKey("gcp-key-1", "dev-1", "salt-9")));
            } else if (path.endsWith("/getNonce")) {
                nonce[0] = "nonce-" + System.nanoTime();
                reply(exchange, 200, "application/json", "{\"nonce\":\"" + nonce[0] + "\",\"expiredTime\":60000}");
            } else if (path.endsWith("/verify")) {
                // The verify body is split on dots and its middle part is base64url-decoded as the
                // payload.
                String payload = new String(Base64.getUrlDecoder().decode(body(exchange).split("\\.")[1]), StandardCharsets.UTF_8);
                boolean ok = payload.contains(Base64.getEncoder().encodeToString(nonce[0].getBytes()).substring(0, 8)) || payload.contains("nonce");
                // The token embeds the last nonce, so the data response shows which attestation it
                // came from.
                reply(exchange, 200, "application/json", "{\"result\":\"" + (ok ? "SUCCESS" : "FAILURE")
                        + "\",\"token\":\"att-" + nonce[0] + "\",\"expireTime\":60000,\"validateTime\":" + System.currentTimeMillis() + "}");
            } else {
                String token = exchange.getRequestHeaders().getFirst("X-MS-ATTESTATION-TOKEN");
                if (token == null) {
                    reply(exchange, 403, "application/json", "{\"code\":\"ATTESTATION_TOKEN_MISSING\"}");
                } else {
                    reply(exchange, 200, "text/plain", "data with " + token);
                }
            }
        });
        AttestationService attestation = new AttestationService();
        SDKInitializer.start(mApp, new MobileService[]{attestation}, null, null);
        SettingsProvider.set(new SettingsParameters(mBase, "my.app", "dev-1", "1.0"));
        ClientProvider.set(new OkHttpClient());
        idle();
        // The call uses ClientProvider.get, not a client built here. The printed result shows
        // whether the 403 led to attestation and a resend.
        Future<String> data = mWorker.submit(() -> get(ClientProvider.get(), mBase + "/data"));
        idleUntil(data::isDone);
        // lastApiKey gives the key the attestation call was made with, and mRequests lists the
        // endpoints in the order they were hit.
        show("F11", "403 ATTESTATION_TOKEN_MISSING, attest (" + AttestationStandIn.lastApiKey() + "), resend -> "
                + data.get() + "; requests " + mRequests);
    }

    /** F12: the secure key-value store keeps typed values encrypted under the caller's key. */
    @Test
    public void f12_secureStore() throws Exception {
        SecureKeyValueStore store = new SecureKeyValueStore(mApp, "example_store");
        // A 32-byte key made of 32 ASCII characters.
        byte[] key = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        store.open(key);
        store.put("user", "jane");
        store.put("count", 3);
        store.put("since", new Date(0));
        // Closing and reopening with the same key shows that the values were written to the
        // store's database file.
        store.close();
        store.open(key);
        // The database is read as ISO-8859-1, which maps each byte to one character, so the search
        // for the plain value works on the raw bytes.
        show("F12", "keys " + java.util.Arrays.toString(store.keys()) + ": user=" + store.getString("user") + " count=" + store.getInt("count")
                + " since=" + store.getSerializable("since") + "; on disk plain 'jane': "
                + Files.readString(mApp.getDatabasePath("example_store.securestore").toPath(), StandardCharsets.ISO_8859_1)
                .contains("jane"));
    }

    /** F13: client policies from the server stand-in, and the application's custom settings. */
    @Test
    public void f13_policiesAndCustomSettings() throws Exception {
        CardServer server = CardServer.start("--port", "0", "--http", "--no-oauth");
        SettingsProvider.set(new SettingsParameters(server.baseUrl(), APP_ID, "dev-1", "1.0"));
        ClientProvider.set(new OkHttpClient());
        Object[] policies = new Object[1];
        // The policies come through a callback; idleUntil polls for them.
        new ClientPolicyService().retrieveClientPolicies(SettingsTarget.DEVICE, r -> policies[0] = r);
        idleUntil(() -> policies[0] != null);
        show("F13", "client policies -> " + policies[0]);

        // Only a path ending in /custom/theme/colors gets 200. Any other gets 404 with the same
        // body, so "missing" shows how the 404 is handled.
        serve(exchange -> reply(exchange, exchange.getRequestURI().getPath().endsWith("/custom/theme/colors") ? 200 : 404,
                "application/json", "{\"primary\":\"#0070f2\"}"));
        // The settings now point at this example's server. The client set earlier stays in
        // ClientProvider.
        SettingsProvider.set(new SettingsParameters(mBase, "my.app", "dev-1", "1.0"));
        CustomSettingsService<?> custom = new CustomSettingsService<>();
        // loadCustomSettings is a Kotlin suspend function. runBlocking with a lambda taking the
        // scope and continuation calls it from Java and waits for its value.
        Object colors = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> custom.loadCustomSettings(SettingsTarget.APPLICATION, "theme/colors", cont));
        Object none = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> custom.loadCustomSettings(SettingsTarget.APPLICATION, "missing", cont));
        show("F13", "custom settings theme/colors -> " + colors + "; missing -> " + none + "; paths " + mRequests);
    }

    /** F14: the theme download unzips the theme and logos and keeps the delta token. */
    @Test
    public void f14_theme() throws Exception {
        // The zip holds theme.json and two logo images. Each entry's content is text naming the
        // entry.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String name : new String[]{"theme.json", "CompanyLogo-light.jpg", "CompanyLogo-dark.jpg"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(("content of " + name).getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        serve(exchange -> {
            // A request with any query counts as a delta request and gets 304 with no body;
            // otherwise the zip is sent. Both answers carry the delta token header "d-1".
            boolean delta = exchange.getRequestURI().getRawQuery() != null;
            exchange.getResponseHeaders().add("$deltatoken", "d-1");
            if (delta) {
                reply(exchange, 304, "text/plain", "");
            } else {
                byte[] bytes = zip.toByteArray();
                exchange.getResponseHeaders().add("Content-Type", "application/zip");
                // The zip is binary, so it is written directly with its length instead of through
                // reply, which sends text as UTF-8.
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        ThemeDownloadService theme = new ThemeDownloadService(mApp);
        SDKInitializer.start(mApp, new MobileService[]{theme}, "key-123", null);
        Object first = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> theme.downloadTheme(mBase, "my.app", false, cont));
        // If the first download kept the delta token, this request carries a query and gets 304;
        // the printed requests show which happened.
        Object second = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> theme.downloadTheme(mBase, "my.app", false, cont));
        show("F14", "download -> " + first + ", theme.json '" + Files.readString(theme.getThemeFile().toPath())
                + "'; again with the delta token -> " + second + "; requests " + mRequests);
    }

    /** F15: a user and the device user made from the user's JSON. */
    @Test
    public void f15_user() {
        // A user from JSON with an id, a user name, a family and given name, and one e-mail.
        User user = User.createUserFromJsonString("{\"id\":\"u-42\",\"userName\":\"jane.doe\","
                + "\"name\":{\"familyName\":\"Doe\",\"givenName\":\"Jane\"},\"emails\":[{\"value\":\"jane.doe@example.com\"}]}");
        DeviceUser device = new DeviceUser(user, true, true, 1L, 2L);
        show("F15", "user " + user + " -> device user '" + device.getName() + "' <" + device.getEmail() + ">, store "
                + device.getSecureStoreName() + ", obfuscated name " + DeviceUser.Companion.obfuscateName(user.getUserName())
                + "; read back " + DeviceUser.Companion.createDeviceUserFromJsonString(device.toString()).getId());
    }

    /** F16: the passport interceptor sends a new SAP passport header with each request. */
    @Test
    public void f16_passport() throws Exception {
        // Echoes the passport header as the body.
        serve(exchange -> reply(exchange, 200, "text/plain", exchange.getRequestHeaders().getFirst("SAP-PASSPORT")));
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new PassportInterceptor()).build();
        String one = get(client, mBase + "/a");
        String two = get(client, mBase + "/b");
        // get returns "200 " plus the body, so substring from 4 is the header value. At most 80 of
        // its characters are printed (84 - 4), and the length is counted without the prefix.
        show("F16", "SAP-PASSPORT " + one.substring(4, Math.min(one.length(), 84)) + "... ("
                + (one.length() - 4) + " hex chars); a second request differs: " + !one.equals(two));
    }

    /** F17: the app extension service keeps a readonly token per user, sends it, and logs the session out. */
    @Test
    public void f17_appExtension() throws Exception {
        // Echoes the method, path and Authorization header, so every call shows which token was
        // sent where.
        serve(exchange -> reply(exchange, 200, "text/plain", exchange.getRequestMethod() + " "
                + exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Authorization")));
        URI uri = URI.create(mBase);
        // Host, port and http protocol come from mBase, with one authorization-code OAuth client.
        // AppExtensionService is built from this config.
        AppConfig appConfig = new AppConfig.Builder().applicationId("my.app").host(uri.getHost()).port(uri.getPort())
                .protocol("http").addAuth(new OAuth.Builder().config(new OAuthConfig.Builder()
                        .authorizationEndpoint(mBase + "/authorize").tokenEndpoint(mBase + "/token")
                        .addClient(new OAuthClient.Builder().clientID("c").redirectURL(mBase + "/redirect")
                                .grantType("authorization_code").build()).build()).build()).build();
        List<Boolean> ready = new CopyOnWriteArrayList<>();
        // The service reports readiness as a Boolean through a Kotlin function; idleUntil waits
        // for the first report.
        AppExtensionService extension = new AppExtensionService(appConfig, null, r -> {
            ready.add(r);
            return Unit.INSTANCE;
        });
        SDKInitializer.start(mApp, new MobileService[]{extension}, null, null);
        idleUntil(() -> !ready.isEmpty());
        com.sap.cloud.mobile.foundation.authentication.OAuth2Token token =
                com.sap.cloud.mobile.foundation.authentication.OAuth2Token.createOAuth2TokenFromJsonString(
                        "{\"access_token\":\"readonly-1\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
        // ReadonlyTokenGot and then OnUserSwitch give the service a token and a current user.
        // idleUntil then waits for the readonly client to appear.
        ApplicationStates.fireEvent(new SDKEvent.ReadonlyTokenGot(token));
        DeviceUser jane = new DeviceUser(User.createUserFromJsonString("{\"id\":\"u-1\",\"userName\":\"jane\"}"), true, true, 1L, 1L);
        ApplicationStates.fireEvent(new SDKEvent.OnUserSwitch(jane, null));
        idleUntil(() -> extension.buildReadonlyOkHttpClient() != null);
        OkHttpClient readonly = extension.buildReadonlyOkHttpClient();
        show("F17", "user u-1 with the readonly token -> " + await(mWorker.submit(() -> get(readonly, mBase + "/odata"))));
        // Advancing the main looper's clock by 5 s runs delayed work posted so far, before the
        // logout.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        // After logout of "u-1", the test waits first for a /logout request and then for the
        // readonly client to become null.
        ApplicationStates.fireEvent(new SDKEvent.UserLogoutEnded("u-1"));
        idleUntil(() -> mRequests.stream().anyMatch(r -> r.contains("/logout")));
        idleUntil(() -> extension.buildReadonlyOkHttpClient() == null);
        show("F17", "logout -> " + mRequests + "; the user's token is gone, readonly client "
                + extension.buildReadonlyOkHttpClient());
    }

    /** F18: e-mail discovery of the configuration, persisted. */
    @Test
    public void f18_discovery() throws Exception {
        CardServer server = CardServer.start("--port", "0", "--http");
        // Discovery requests go to the CardServer started above.
        DiscoveryServiceProvider.set(server.baseUrl());
        Boolean[] done = new Boolean[1];
        new ConfigurationLoader(mApp, new ConfigurationLoaderCallback() {
            @Override
            public void onInputRequired(ConfigurationLoader loader, UserInputs inputs) {
                ProviderInputs email = new ProviderInputs();
                email.addInput(DiscoveryServiceConfigurationProvider.EMAIL_ADDRESS, "jane@example.com");
                UserInputs answer = new UserInputs();
                answer.addProvider(ProviderIdentifier.DISCOVERY_SERVICE_CONFIGURATION_PROVIDER, email);
                loader.processRequestedInputs(answer);
            }

            @Override
            public void onError(ConfigurationLoader loader, ProviderIdentifier id, UserInputs inputs, ConfigurationProviderError error) {
                // done stays null until one of error or completion sets it, which is what
                // idleUntil waits for.
                done[0] = false;
            }

            @Override
            public void onCompletion(ProviderIdentifier id, boolean result) {
                done[0] = result;
            }
        }, new ConfigurationProvider[]{new DiscoveryServiceConfigurationProvider(APP_ID)}).loadConfiguration();
        idleUntil(() -> done[0] != null);
        // The persisted configuration is read back after completion to show what was stored.
        show("F18", "jane@example.com -> " + done[0] + ", persisted " + DefaultPersistenceMethod.getPersistedConfiguration(mApp));
    }

    /** F19: SDKInitializer starts the services, forwards application states, finds and resets them. */
    @Test
    public void f19_sdkInitializer() throws Exception {
        List<String> states = new CopyOnWriteArrayList<>();
        List<String> resets = new CopyOnWriteArrayList<>();
        MobileService service = new MobileService() {
            @Override
            public void onStateChange(ApplicationState state) {
                // Removes the "(activity=...)" part from each state's text, so the printed states
                // carry no activity object.
                states.add(state.toString().replaceAll("\\(activity=[^)]*\\)", ""));
            }

            @Override
            public void reset() {
                resets.add("reset");
            }
        };
        SDKInitializer.start(mApp, new MobileService[]{service}, "key-1", null);
        // Initialises the process observer component by hand, as the startup library would at
        // process start.
        AppInitializer.getInstance(mApp).initializeComponent(SDKProcessObserverInitializer.class);
        SettingsProvider.set(new SettingsParameters("https://server.example.test", "my.app", "dev-1", "1.0"));
        ClientProvider.set(new OkHttpClient());
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        ApplicationStates.fireEvent(SDKEvent.SessionCreated.INSTANCE);
        // Pausing and stopping the only activity moves the app to the background. Advancing the
        // main looper by 1 s runs any delayed work this posted.
        host.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // resetServices runs on the worker while the test thread idles, so main-thread work the
        // reset waits for can still run.
        Future<?> reset = mWorker.submit(() -> SDKInitializer.INSTANCE.resetServices(null));
        idleUntil(reset::isDone);
        show("F19", "states " + states + "; api key in settings " + SettingsProvider.get().getApiKey()
                + "; getService " + (SDKInitializer.INSTANCE.getService(kotlin.jvm.JvmClassMappingKt.getKotlinClass(service.getClass())) == service)
                + "; resetServices -> " + resets);
    }

    /** F20: the AppConfig auth models read from JSON and from a map, and written back. */
    @Test
    public void f20_appConfigAuth() throws Exception {
        // The OAuth config is nested under "auth" with one authorization-code client.
        AppConfig config = AppConfig.createAppConfigFromJsonString("{\"appID\":\"my.app\",\"host\":\"server.example.test\","
                + "\"port\":443,\"protocol\":\"https\",\"auth\":{\"type\":\"oauth2\",\"config\":{"
                + "\"authorizationEndpoint\":\"https://server.example.test/oauth2/authorize\","
                + "\"tokenEndpoint\":\"https://server.example.test/oauth2/token\","
                + "\"clients\":[{\"clientID\":\"c-1\",\"redirectURL\":\"https://server.example.test/redirect\","
                + "\"grantType\":\"authorization_code\"}]}}}");
        OAuth oauth = (OAuth) config.getPrimaryAuthenticationConfig();
        show("F20", "service URL " + config.getServiceUrl() + ", auth " + oauth.getAuthMethod() + " client "
                + oauth.getConfig().getAllOAuthClients().get(0).getClientID() + "; written back " + config);
        // In URL content format the redirect URL is percent-encoded, as in a registration URL's
        // query, and the first client's fields carry the "oauth.0." prefix.
        OAuth fromUrl = OAuth.createAuthFromMap(Map.of("authorizationEndpoint", "https://s.test/a", "tokenEndpoint",
                "https://s.test/t", "oauth.0.clientID", "c-2", "oauth.0.redirectURL", "https%3A%2F%2Fs.test%2Fr",
                "oauth.0.grantType", "password", "oauth.0.passcode", "1234"), AppConfig.ContentFormat.URL);
        show("F20", "from a registration URL's parameters -> " + fromUrl.getConfig().getAllOAuthClients().get(0)
                + "; basic " + BasicAuth.createBasicAuthFromMap(Map.of("authType", "basic")).getAuthMethod());
        // Each auth type is read in a minimal config without port or protocol, then written back.
        for (String auth : new String[]{"{\"type\":\"basic\"}", "{\"type\":\"saml2.web.post\"}",
                "{\"type\":\"certs\",\"requireOtp\":false}", "{\"type\":\"none\"}", "{\"type\":\"apikeyonly\"}"}) {
            AppConfig read = AppConfig.createAppConfigFromJsonString("{\"appID\":\"my.app\",\"host\":\"server.example.test\",\"auth\":" + auth + "}");
            show("F20", "auth " + auth + " -> " + read.getPrimaryAuthenticationConfig().getAuthMethod() + "; written back " + read);
        }
    }

    // ---- the host's parts and small helpers -------------------------------------------------------

    private void show(String job, String what) {
        System.out.println(job + " | " + what);
    }

    /** A foreground activity, as the application would have one, tracked by the SDK's lifecycle handler. */
    private void startHostActivity() {
        // The lifecycle handler is registered before the activity is built, so it sees the
        // activity's whole start and can track it as the foreground activity.
        mApp.registerActivityLifecycleCallbacks(AppLifecycleCallbackHandler.getInstance());
        mHost = Robolectric.buildActivity(Activity.class).setup();
    }

    /** The system starts the activity that the library asked for. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> ActivityController<T> startedActivity(Class<T> type) throws Exception {
        Intent[] intent = new Intent[1];
        // Peeks first and takes the intent only when its component is the wanted class, so other
        // started intents stay queued for later steps. Fails after 20 s.
        idleUntil(() -> {
            Intent next = shadowOf(mApp).peekNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                intent[0] = shadowOf(mApp).getNextStartedActivity();
                return true;
            }
            return false;
        });
        // The activity is built with the library's own intent, so its extras reach it.
        return Robolectric.buildActivity(type, intent[0]).setup();
    }

    /** The activity asked to finish goes away, as the system would take it down. */
    private void finishActivity(ActivityController<? extends Activity> controller) {
        // Idling first delivers the finish request the library posted. If the next started intent
        // carries the finish extra, it is delivered as a new intent before the activity is paused,
        // stopped and destroyed.
        idle();
        Intent next = shadowOf(mApp).getNextStartedActivity();
        if (next != null && next.getBooleanExtra("com.sap.cloud.mobile.foundation.webview.finish", false)) {
            controller.newIntent(next);
        }
        controller.pause().stop().destroy();
    }

    /** The browser: loads the page (keeping its cookies as the web view would) and follows it to the redirect it ends on. */
    private String browse(String url) throws IOException {
        // Redirects are not followed, so the redirect target can be returned.
        OkHttpClient browser = new OkHttpClient.Builder().followRedirects(false).build();
        try (Response response = browser.newCall(new Request.Builder().url(url).build()).execute()) {
            for (String cookie : response.headers("Set-Cookie")) {
                CookieManager.getInstance().setCookie(url, cookie);
            }
            // Null when the response has no Location, that is when it is not a redirect.
            return response.header("Location");
        }
    }

    private ClientCertRequest certRequest(String host, int port, List<String> answers) {
        // A client certificate request for the given host and port. Each of its three answers adds
        // one text to answers, and it names no principals.
        return new ClientCertRequest() {
            public String[] getKeyTypes() {
                return new String[]{"RSA", "EC"};
            }

            public Principal[] getPrincipals() {
                return null;
            }

            public String getHost() {
                return host;
            }

            public int getPort() {
                return port;
            }

            public void proceed(PrivateKey privateKey, X509Certificate[] chain) {
                // The answer text uses the subject name of the first certificate in the chain.
                answers.add("proceed with " + chain[0].getSubjectX500Principal().getName());
            }

            public void ignore() {
                answers.add("ignore");
            }

            public void cancel() {
                answers.add("cancel");
            }
        };
    }

    /** The document provider's answer for the picked file: its display name. */
    private static final class DisplayName extends org.robolectric.fakes.BaseCursor {
        private final String mName;

        DisplayName(String name) {
            mName = name;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public boolean moveToFirst() {
            return true;
        }

        @Override
        public int getColumnIndex(String column) {
            return 0;
        }

        @Override
        public String getString(int column) {
            return mName;
        }

        @Override
        public void close() {
        }
    }

    // A success with a null result is stored as "saved" and an error as "error " plus the
    // exception, so the slot is filled after any callback.
    private static <T> ClientResources.CallbackListener<T> callback(Object[] slot) {
        return new ClientResources.CallbackListener<T>() {
            public void onSuccess(T result) {
                slot[0] = result == null ? "saved" : result;
            }

            public void onError(Throwable exception) {
                slot[0] = "error " + exception;
            }
        };
    }

    private int id(String name) {
        // Looks up a view id by name at run time in the app's package, for views in the library's
        // layouts.
        return mApp.getResources().getIdentifier(name, "id", mApp.getPackageName());
    }

    private static String get(OkHttpClient client, String url) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            // The status code, a space, then the body text.
            return response.code() + " " + response.body().string();
        }
    }

    private static String fetch(OkHttpClient client, String url) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            // Reports the status, content type and body length in bytes instead of the body.
            return response.code() + " " + response.header("Content-Type") + ", " + response.body().bytes().length + " bytes";
        }
    }

    private String await(Future<String> future) throws Exception {
        // Keeps the main looper running while the worker's call waits on UI work. get then returns
        // at once, or rethrows the call's failure wrapped in ExecutionException.
        idleUntil(future::isDone);
        return future.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleUntil(BooleanSupplier done) throws Exception {
        // Polls every 20 ms, running main-looper work each round, and throws after 20 s. One last
        // idle after success runs what the final step posted.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("no result within 20 s");
            }
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    /** This example's own server for endpoints the card server stand-in doesn't serve; it records each request. */
    private void serve(Handler handler) throws IOException {
        // Port 0 lets the system choose a free loopback port, and a backlog of 0 takes the system
        // default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            // The body is read once here, before the handler, and kept as an attribute for body(),
            // because the stream cannot be read twice.
            byte[] body = exchange.getRequestBody().readAllBytes();
            mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + (body.length > 0 ? " " + new String(body, StandardCharsets.UTF_8) : ""));
            exchange.setAttribute("body", new String(body, StandardCharsets.UTF_8));
            handler.handle(exchange);
        });
        mServer.start();
        // mBase uses the name localhost, while the server is bound to the loopback address.
        mBase = "http://localhost:" + mServer.getAddress().getPort();
    }

    private static String body(HttpExchange exchange) {
        // Returns the body text stored by serve, which is empty for requests without a body.
        return (String) exchange.getAttribute("body");
    }

    private static void reply(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        // A length of -1 tells HttpServer there is no body, which is used for 304 and for empty
        // replies. A length of 0 would mean a chunked body instead.
        exchange.sendResponseHeaders(code, code == 304 || bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0 && code != 304) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    /** The attestation key as the server sends it: AES/CTR under SHA-256(salt + device), IV SHA-256(device + salt). */
    private static byte[] encryptKey(String key, String device, String salt) throws IOException {
        try {
            // The 32-byte digest of salt then device is the AES-256 key, and the first 16 bytes of
            // the digest of device then salt are the CTR IV.
            byte[] secret = MessageDigest.getInstance("SHA-256").digest((salt + device).getBytes());
        byte[] iv = MessageDigest.getInstance("SHA-256").digest((device + salt).getBytes());
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, 0, 32, "AES"), new IvParameterSpec(iv, 0, 16));
        return cipher.doFinal(key.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.GeneralSecurityException e) {
            // Cipher failures become IOException, so the server handler can throw them.
            throw new IOException(e);
        }
    }

    private static String logUploads(CardServer server) {
        // Collapses whitespace, then shows up to 260 characters from the "logUploads" key, or the
        // first 200 characters of the state when the key is absent.
        String state = server.stateJson().replaceAll("\\s+", " ");
        int at = state.indexOf("\"logUploads\"");
        return at < 0 ? state.substring(0, Math.min(200, state.length())) : state.substring(at, Math.min(state.length(), at + 260));
    }

    private static int count(String text, String what) {
        // Counts occurrences by splitting on the quoted text. Limit -1 keeps trailing empty parts,
        // so a match at the end still counts: "a,b," split on "," gives 3 parts, so 2 matches.
        return text.split(java.util.regex.Pattern.quote(what), -1).length - 1;
    }

    private static String pushState(CardServer server) {
        // The same excerpt as logUploads, taken from the "devices" key.
        String state = server.stateJson().replaceAll("\\s+", " ");
        int at = state.indexOf("\"devices\"");
        return at < 0 ? state.substring(0, Math.min(200, state.length())) : state.substring(at, Math.min(state.length(), at + 260));
    }
}
