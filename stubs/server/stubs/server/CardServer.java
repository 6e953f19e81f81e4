// Stand-in for the card server the app talks to in real mode (card API, sign-in, discovery, policies, push registration, log upload), on localhost.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * A small working replacement of the server, on localhost: the card API that RealNetworkingHelper
 * calls (computed by {@link CardService} from {@link SampleData}), a plain OAuth sign-in
 * (authorize redirects back with a code, token answers authorization_code and refresh_token
 * grants), the e-mail discovery answer, client policies, push registration and log upload, and
 * {@code GET /admin/state} with what the app sent.
 * <p>
 * It serves HTTPS with a self-signed certificate made at start for localhost and 127.0.0.1, and
 * writes a PKCS12 trust store holding that certificate (password {@value #TRUST_STORE_PASSWORD}),
 * for the app's JVM: {@code -Djavax.net.ssl.trustStore=<file>
 * -Djavax.net.ssl.trustStorePassword=changeit}, or {@link #useTrustStore()} in a test before the
 * app builds its client. {@code --http} serves plain HTTP instead.
 * <p>
 * Start: {@code main(--port 8443 --truststore target/cardserver-truststore.p12 [--http]
 * [--no-oauth] [--token-lifetime seconds] [--chunked])} or the system properties named at
 * {@link #start(String...)}; from a test {@link #start(String...)} / {@link #stop()}
 * ({@code --port 0} takes a free port).
 */
public final class CardServer {

    private static final Logger sLogger = LoggerFactory.getLogger(CardServer.class);

    public static final String TRUST_STORE_PASSWORD = "changeit";
    private static final String CARDS = "/mobileservices/application/" + SampleData.APP_ID + "/CARDS";
    private static final String OAUTH = "/oauth2/api/v1";
    private static final String REDIRECT_PATH = "/oauth2/redirect";
    private static final String ANONYMOUS = "anonymous";
    private static final String DEFAULT_USER = "sample.user@example.com";

    private static final Pattern DECK = Pattern.compile(CARDS + "/v7/deck"
            + "(?:/cardTypes/([^/]+)(?:/flavors/([^/]+))?|/cardInstances/([^/]+))?");
    private static final Pattern ACTION = Pattern.compile(CARDS + "/(v1|v2)/action/cardInstance/([^/]+)/action/([^/]+)");
    private static final Pattern CARD = Pattern.compile(CARDS + "/v1/deck/cardInstances/([^/]+)");
    private static final Pattern SUBSCRIBE = Pattern.compile(CARDS + "/v2/cardTypes/([^/]+)/subscribe");
    private static final Pattern UNSUBSCRIBE = Pattern.compile(CARDS + "/v1/cardTypes/([^/]+)/unsubscribe");
    private static final Pattern FLAVOR = Pattern.compile(CARDS + "/v2/cardTypes/([^/]+)/unsubscribe/flavor/([^/]+)");
    private static final Pattern REGISTER = Pattern.compile(CARDS + "/v1/register/(json|templated)");
    private static final Pattern POLICIES = Pattern.compile(
            "/mobileservices/application/[^/]+/settings/v1/(device|user|application)(?:/[^/]+)?/clientPolicies");
    private static final Pattern PUSH_DEVICE = Pattern.compile(
            "/mobileservices/push/v1/runtime/applications/[^/]+/os/(?:android|baidu)/devices/([^/]+)");
    private static final Pattern PUSH_NOTIFICATION = Pattern.compile(
            "/mobileservices/push/v1/runtime/applications/[^/]+/notifications/([^/]+)/status");
    private static final Pattern LOGS = Pattern.compile(
            "/mobileservices/application/[^/]+/clientlogs/v1/runtime/log/application/[^/]+");
    private static final Pattern DISCOVERY = Pattern.compile("/config/v1/applications/([^/]+)/configuration");

    private static CardServer sRunning;

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final String mBaseUrl;
    private final File mTrustStore;
    private final boolean mOauth;
    private final long mTokenLifetimeSeconds;
    /** Sends bodies chunked, without Content-Length. */
    private final boolean mChunked;
    private final CardService mCards = new CardService();
    private final SecureRandom mRandom = new SecureRandom();
    /** code -> client_id, redirect_uri, code_challenge, code_challenge_method, user, expires */
    private final Map<String, Map<String, String>> mCodes = new LinkedHashMap<>();
    /** access token -> user, expires (epoch seconds) */
    private final Map<String, String[]> mAccessTokens = new LinkedHashMap<>();
    /** refresh token -> user, client_id */
    private final Map<String, String[]> mRefreshTokens = new LinkedHashMap<>();
    private final List<Map<String, Object>> mSignIns = new ArrayList<>();
    private final List<String> mRequests = new ArrayList<>();

    private CardServer(int port, boolean https, boolean oauth, long tokenLifetimeSeconds, File trustStore,
                       boolean chunked) throws IOException, GeneralSecurityException {
        mOauth = oauth;
        mChunked = chunked;
        mTokenLifetimeSeconds = tokenLifetimeSeconds;
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (https) {
            HeldCertificate certificate = new HeldCertificate.Builder()
                    .commonName("localhost")
                    .addSubjectAlternativeName("localhost")
                    .addSubjectAlternativeName("127.0.0.1")
                    .rsa2048()
                    .build();
            HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                    .heldCertificate(certificate)
                    .build();
            HttpsServer server = HttpsServer.create(address, 0);
            server.setHttpsConfigurator(new HttpsConfigurator(serverCertificates.sslContext()));
            mServer = server;
            writeTrustStore(certificate, trustStore);
            mTrustStore = trustStore;
        } else {
            mServer = HttpServer.create(address, 0);
            mTrustStore = null;
        }
        mExecutor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "card-server");
            thread.setDaemon(true);
            return thread;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
        mBaseUrl = (https ? "https" : "http") + "://localhost:" + mServer.getAddress().getPort();
    }

    /**
     * Starts the server (stopping one that runs). Arguments as for {@link #main(String[])}; each
     * has a system property that gives its default (so that {@code mvn exec:java} needs no
     * exec.args, which would also reach the build's exec step): cardserver.port (8443),
     * cardserver.http (false), cardserver.oauth (true), cardserver.tokenLifetime (3600),
     * cardserver.truststore (target/cardserver-truststore.p12), cardserver.chunked (false).
     *
     * @return the running server
     */
    public static synchronized CardServer start(String... args) throws IOException, GeneralSecurityException {
        stop();
        int port = Integer.getInteger("cardserver.port", 8443);
        boolean https = !Boolean.getBoolean("cardserver.http");
        boolean oauth = Boolean.parseBoolean(System.getProperty("cardserver.oauth", "true"));
        long tokenLifetime = Long.getLong("cardserver.tokenLifetime", 3600);
        String trustStore = System.getProperty("cardserver.truststore", "target/cardserver-truststore.p12");
        boolean chunked = Boolean.getBoolean("cardserver.chunked");
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--http" -> https = false;
                case "--no-oauth" -> oauth = false;
                case "--token-lifetime" -> tokenLifetime = Long.parseLong(args[++i]);
                case "--truststore" -> trustStore = args[++i];
                case "--chunked" -> chunked = true;
                default -> throw new IllegalArgumentException("Unknown argument " + args[i]
                        + "; use --port N, --http, --no-oauth, --token-lifetime S, --truststore FILE, --chunked");
            }
        }
        sRunning = new CardServer(port, https, oauth, tokenLifetime, new File(trustStore).getAbsoluteFile(), chunked);
        sLogger.info("Card server on {} (OAuth {})", sRunning.mBaseUrl, oauth ? "on" : "off");
        return sRunning;
    }

    /** Stops the running server, if any. */
    public static synchronized void stop() {
        if (sRunning != null) {
            sRunning.mServer.stop(0);
            sRunning.mExecutor.shutdownNow();
            sRunning = null;
        }
    }

    /** Starts the server and serves until the process ends. */
    public static void main(String[] args) throws Exception {
        CardServer server = start(args);
        System.out.println("Card server: " + server.baseUrl());
        System.out.println("  server URL / OAuth endpoint: " + server.baseUrl()
                + "   client id: " + SampleData.OAUTH_CLIENT_ID + "   redirect URL: " + server.baseUrl() + REDIRECT_PATH);
        System.out.println("  registration link: " + server.registrationLink());
        System.out.println("  discovery service (setting discovery.service.url): " + server.baseUrl()
                + " (e-mail addresses @example.com, @example.org)");
        System.out.println("  state: " + server.baseUrl() + "/admin/state");
        if (server.trustStore() != null) {
            System.out.println("  trust store: -Djavax.net.ssl.trustStore=" + server.trustStore()
                    + " -Djavax.net.ssl.trustStorePassword=" + TRUST_STORE_PASSWORD);
        }
        new CountDownLatch(1).await();
    }

    /** The server's address, e.g. https://localhost:8443 (no trailing /). */
    public String baseUrl() {
        return mBaseUrl;
    }

    /** The trust store file with the server's certificate; null for plain HTTP. */
    public File trustStore() {
        return mTrustStore;
    }

    /** The registration link that configures the app for this server (values as they are: the app decodes none). */
    public String registrationLink() {
        return "https://mobilecards/configure?serverURL=" + mBaseUrl + "&clientId=" + SampleData.OAUTH_CLIENT_ID
                + "&oauthEndpoint=" + mBaseUrl + "&redirectUrl=" + mBaseUrl + REDIRECT_PATH;
    }

    /** Makes this JVM trust the server's certificate, for clients built from now on. */
    public void useTrustStore() {
        System.setProperty("javax.net.ssl.trustStore", mTrustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** The state as JSON, as GET /admin/state answers it. */
    public String stateJson() {
        return CardService.toJson(state());
    }

    private Map<String, Object> state() {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("baseUrl", mBaseUrl);
        state.put("oauth", mOauth);
        synchronized (this) {
            state.put("signIns", new ArrayList<>(mSignIns));
            state.put("activeTokens", mAccessTokens.size());
            state.put("requests", new ArrayList<>(mRequests));
        }
        state.putAll(mCards.state());
        return state;
    }

    private static void writeTrustStore(HeldCertificate certificate, File file)
            throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setCertificateEntry("card-server", certificate.certificate());
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Can't create " + parent);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, TRUST_STORE_PASSWORD.toCharArray());
        }
    }

    // ---- requests ----

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        CardService.Reply reply;
        try {
            reply = route(exchange, method, path);
        } catch (RuntimeException | GeneralSecurityException e) {
            sLogger.error("Failed to answer {} {}", method, path, e);
            reply = CardService.Reply.json(500, Map.of("error", String.valueOf(e)));
        }
        synchronized (this) {
            mRequests.add(Instant.now() + " " + method + " " + path + " -> " + reply.status());
            if (mRequests.size() > 200) {
                mRequests.remove(0);
            }
        }
        reply.headers().forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        if (reply.contentType() != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType());
        }
        byte[] body = reply.body();
        boolean noBody = body == null || reply.status() == 204 || reply.status() == 304 || "HEAD".equals(method);
        // a length of -1 sends no body; a positive length sends Content-Length; 0 sends it chunked
        exchange.sendResponseHeaders(reply.status(), noBody ? -1 : mChunked ? 0 : body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private CardService.Reply route(HttpExchange exchange, String method, String path)
            throws IOException, GeneralSecurityException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        if (path.startsWith(OAUTH + "/") || path.equals(REDIRECT_PATH)) {
            return oauth(exchange, method, path, query);
        }
        Matcher matcher = DISCOVERY.matcher(path);
        if (matcher.matches() && "GET".equals(method)) {
            return discovery(matcher.group(1), query.get("emailAddress"));
        }
        if (path.equals("/admin/state")) {
            return new CardService.Reply(200, "application/json; charset=utf-8",
                    stateJson().getBytes(StandardCharsets.UTF_8), Map.of());
        }
        if (path.equals("/")) {
            return new CardService.Reply(200, "text/plain; charset=utf-8", ("Card server stand-in. State: "
                    + mBaseUrl + "/admin/state\n").getBytes(StandardCharsets.UTF_8), Map.of());
        }

        String user = authenticatedUser(exchange);
        if (user == null) {
            return new CardService.Reply(401, "application/json; charset=utf-8",
                    "{\"error\":\"invalid_token\"}".getBytes(StandardCharsets.UTF_8),
                    Map.of("WWW-Authenticate", "Bearer realm=\"cards\", error=\"invalid_token\""));
        }
        String device = exchange.getRequestHeaders().getFirst("X-SMP-DEVICEID");
        if (device == null || device.isEmpty()) {
            device = "unknown-device";
        }
        String publicKey = exchange.getRequestHeaders().getFirst("X-CLIENT-X509-Public-Key");

        if ("GET".equals(method) && (matcher = DECK.matcher(path)).matches()) {
            return mCards.deck(user, device, matcher.group(1), matcher.group(2), matcher.group(3),
                    exchange.getRequestHeaders().getFirst("If-None-Match"),
                    "true".equals(query.get("forceDownload")), publicKey);
        }
        if ("GET".equals(method) && path.equals(CARDS + "/v1/news")) {
            return mCards.news(user);
        }
        if ("POST".equals(method) && (matcher = ACTION.matcher(path)).matches()) {
            return mCards.action(user, device, matcher.group(1), decode(matcher.group(2)), decode(matcher.group(3)),
                    jsonBody(exchange));
        }
        if ("DELETE".equals(method) && (matcher = CARD.matcher(path)).matches()) {
            return mCards.deleteCard(user, device, matcher.group(1));
        }
        if ("GET".equals(method) && path.equals(CARDS + "/v2/cardTypes/subscriptions")) {
            return mCards.subscriptions(user);
        }
        if ("POST".equals(method) && (matcher = SUBSCRIBE.matcher(path)).matches()) {
            return mCards.subscribe(user, matcher.group(1), jsonBody(exchange));
        }
        if ("DELETE".equals(method) && (matcher = UNSUBSCRIBE.matcher(path)).matches()) {
            return mCards.unsubscribe(user, matcher.group(1));
        }
        if ("DELETE".equals(method) && (matcher = FLAVOR.matcher(path)).matches()) {
            return mCards.deleteFlavor(user, matcher.group(1), matcher.group(2));
        }
        if ("POST".equals(method) && (matcher = REGISTER.matcher(path)).matches()) {
            JsonElement body = jsonBody(exchange);
            if (body == null || !body.isJsonObject()) {
                return CardService.Reply.json(400, Map.of("message", "A JSON object is expected"));
            }
            return mCards.registerCard(user, device, "templated".equals(matcher.group(1)), body.getAsJsonObject());
        }
        if ("GET".equals(method) && path.startsWith("/sample/odata/")) {
            return mCards.businessData(decode(path));
        }
        if ("GET".equals(method) && POLICIES.matcher(path).matches()) {
            return mCards.clientPolicies(device, user);
        }
        if ((matcher = PUSH_DEVICE.matcher(path)).matches()) {
            String pushDevice = decode(matcher.group(1));
            if ("PUT".equals(method)) {
                return mCards.registerPush(pushDevice, user, jsonBody(exchange));
            }
            if ("DELETE".equals(method)) {
                return mCards.unregisterPush(pushDevice, user);
            }
        }
        if ("PUT".equals(method) && (matcher = PUSH_NOTIFICATION.matcher(path)).matches()) {
            return mCards.notificationStatus(device, user, decode(matcher.group(1)), jsonBody(exchange));
        }
        if ("POST".equals(method) && LOGS.matcher(path).matches()) {
            return logUpload(exchange, device, user);
        }
        return CardService.Reply.json(404, Map.of("error", "No " + method + " " + path));
    }

    /** The signed-in user of the request, "anonymous" without OAuth; null when the token is missing or expired. */
    private synchronized String authenticatedUser(HttpExchange exchange) {
        if (!mOauth) {
            return ANONYMOUS;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        String[] token = mAccessTokens.get(authorization.substring(7).trim());
        if (token == null || Long.parseLong(token[1]) < Instant.now().getEpochSecond()) {
            return null;
        }
        return token[0];
    }

    // ---- sign-in ----

    private synchronized CardService.Reply oauth(HttpExchange exchange, String method, String path,
                                                 Map<String, String> query) throws IOException {
        if (path.equals(REDIRECT_PATH)) {
            return new CardService.Reply(200, "text/html; charset=utf-8",
                    "<html><body>Signed in.</body></html>".getBytes(StandardCharsets.UTF_8), Map.of());
        }
        if (path.equals(OAUTH + "/authorize") && "GET".equals(method)) {
            return authorize(query);
        }
        if (path.equals(OAUTH + "/token") && "POST".equals(method)) {
            return token(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        return CardService.Reply.json(404, Map.of("error", "No " + method + " " + path));
    }

    /**
     * The sign-in: a known client is sent back to its redirect_uri with a fresh code (and the
     * state); the user is the query's login_hint or the sample user.
     */
    private CardService.Reply authorize(Map<String, String> query) {
        String clientId = query.get("client_id");
        String redirectUri = query.get("redirect_uri");
        if (redirectUri == null || !SampleData.OAUTH_CLIENT_ID.equals(clientId)) {
            return new CardService.Reply(400, "text/plain; charset=utf-8",
                    ("Unknown client " + clientId + " or no redirect_uri").getBytes(StandardCharsets.UTF_8), Map.of());
        }
        String separator = redirectUri.contains("?") ? "&" : "?";
        String state = query.containsKey("state") ? "&state=" + encode(query.get("state")) : "";
        if (!"code".equals(query.get("response_type"))) {
            return redirect(redirectUri + separator + "error=unsupported_response_type" + state);
        }
        // The code is issued at once, without asking anyone to sign in, whereas an OAuth
        // authorization server authenticates the user before it hands out a code.
        String code = randomToken();
        Map<String, String> grant = new LinkedHashMap<>();
        grant.put("client_id", clientId);
        grant.put("redirect_uri", redirectUri);
        grant.put("code_challenge", query.get("code_challenge"));
        grant.put("code_challenge_method", query.getOrDefault("code_challenge_method", "plain"));
        grant.put("user", query.getOrDefault("login_hint", DEFAULT_USER));
        grant.put("expires", String.valueOf(Instant.now().getEpochSecond() + 300));
        mCodes.put(code, grant);
        Map<String, Object> signIn = new LinkedHashMap<>();
        signIn.put("time", Instant.now().toString());
        signIn.put("user", grant.get("user"));
        signIn.put("client_id", clientId);
        signIn.put("redirect_uri", redirectUri);
        signIn.put("pkce", grant.get("code_challenge") != null);
        mSignIns.add(signIn);
        return redirect(redirectUri + separator + "code=" + code + state);
    }

    /** The token endpoint: authorization_code (with PKCE when the code has a challenge) and refresh_token. */
    private CardService.Reply token(Map<String, String> form) {
        String grantType = form.getOrDefault("grant_type", "");
        String user;
        String clientId = form.get("client_id");
        if (grantType.equals("authorization_code")) {
            Map<String, String> grant = mCodes.remove(form.getOrDefault("code", ""));
            if (grant == null || Long.parseLong(grant.get("expires")) < Instant.now().getEpochSecond()
                    || !grant.get("client_id").equals(clientId)
                    || !grant.get("redirect_uri").equals(form.get("redirect_uri"))
                    || !verifierMatches(grant, form.get("code_verifier"))) {
                return CardService.Reply.json(400, Map.of("error", "invalid_grant"));
            }
            user = grant.get("user");
        } else if (grantType.equals("refresh_token")) {
            String[] refresh = mRefreshTokens.get(form.getOrDefault("refresh_token", ""));
            if (refresh == null || !refresh[1].equals(clientId)) {
                return CardService.Reply.json(400, Map.of("error", "invalid_grant"));
            }
            user = refresh[0];
        } else {
            return CardService.Reply.json(400, Map.of("error", "unsupported_grant_type"));
        }
        long now = Instant.now().getEpochSecond();
        mAccessTokens.values().removeIf(token -> Long.parseLong(token[1]) < now);
        String accessToken = randomToken();
        mAccessTokens.put(accessToken, new String[]{user,
                String.valueOf(now + mTokenLifetimeSeconds)});
        String refreshToken = form.get("refresh_token");
        if (refreshToken == null) {
            refreshToken = randomToken();
            mRefreshTokens.put(refreshToken, new String[]{user, clientId});
        }
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("access_token", accessToken);
        token.put("token_type", "Bearer");
        token.put("expires_in", mTokenLifetimeSeconds);
        token.put("refresh_token", refreshToken);
        token.put("scope", "");
        sLogger.info("Token ({}) for {}", grantType, user);
        return CardService.Reply.json(200, token);
    }

    private static boolean verifierMatches(Map<String, String> grant, String verifier) {
        String challenge = grant.get("code_challenge");
        if (challenge == null) {
            return true;
        }
        if (verifier == null) {
            return false;
        }
        if ("S256".equals(grant.get("code_challenge_method"))) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
                return challenge.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest));
            } catch (GeneralSecurityException e) {
                return false;
            }
        }
        return challenge.equals(verifier);
    }

    private static CardService.Reply redirect(String location) {
        return new CardService.Reply(302, null, null, Map.of("Location", location));
    }

    private String randomToken() {
        byte[] bytes = new byte[24];
        mRandom.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ---- discovery and uploads ----

    /** The configuration for the e-mail address's domain; 404 for an unknown domain. */
    private CardService.Reply discovery(String appId, String emailAddress) {
        if (emailAddress == null || !emailAddress.contains("@")) {
            return CardService.Reply.json(400, Map.of("error", "emailAddress is required"));
        }
        String clientId = SampleData.DISCOVERY_DOMAINS.get(emailAddress.substring(emailAddress.indexOf('@') + 1)
                .toLowerCase());
        if (clientId == null || !SampleData.DISCOVERY_APP_IDS.contains(decode(appId))) {
            return CardService.Reply.json(404, Map.of("error", "No configuration for " + emailAddress));
        }
        Map<String, String> configuration = new LinkedHashMap<>();
        configuration.put("serverURL", mBaseUrl);
        configuration.put("oauthClientId", clientId);
        configuration.put("oauthEndpoint", mBaseUrl);
        configuration.put("redirectUrl", mBaseUrl + REDIRECT_PATH);
        return CardService.Reply.json(200, configuration);
    }

    /** Stores the multipart part "file" of a log upload. */
    private CardService.Reply logUpload(HttpExchange exchange, String device, String user) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = contentType == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (boundary == null || !boundary.find()) {
            return CardService.Reply.json(400, Map.of("error", "multipart/form-data expected"));
        }
        // ISO-8859-1 keeps every byte as one char, so the parts can be cut by text
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find() && name.group(1).equals("file")) {
                Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                String content = part.substring(headerEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                return mCards.logUpload(device, user, fileName.find() ? fileName.group(1) : "",
                        new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return CardService.Reply.json(400, Map.of("error", "No part named file"));
    }

    private static JsonElement jsonBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return text.isBlank() ? null : JsonParser.parseString(text);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new LinkedHashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
                }
            }
        }
        return values;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
