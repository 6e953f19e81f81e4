package com.sap.cloud.mobile.foundation.authentication;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.webkit.URLUtil;

import java.io.IOException;
import java.io.Serializable;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * OAuth2Configuration specifies the parameters of the OAuth 2 configuration.
 *
 * <p>For example:
 * <pre>{@code
 *      OAuth2Configuration configuration = new OAuth2Configuration.Builder(this)
 *                                      .authUrl("https://idp.example/oauth2/authorize")
 *                                      .tokenUrl("https://idp.example/oauth2/token")
 *                                      .clientId("YOUR_CLIENT_ID")
 *                                      .scope("openid,mail")
 *                                      .redirectUrl("com.example.app://callback")
 *                                      .build();
 * }</pre>
 * <p>
 * Minimum Parameters
 * <p>The following are the minimum parameters required by the builder.<br>
 * -- tokenUrl<br>
 * -- clientId<br>
 * -- secret (required only with "grant" response type)<br>
 * -- authUrl (required only with the "code" response type)<br>
 * -- redirectUrl (required with the "code" response type. If not provided and a valid scheme is present in the AndroidManifest it is set to the default to scheme://host of the auth URL.)
 * <p>
 * Response Type
 * <p>Two response types are supported, “grant” and “code”. The default response type is "code".
 * <p>
 * Redirection URL
 * <p>A redirection URL must be specified for the "code" response type and must have a scheme, for example,
 * "com.mybusiness.app://callback". If it is not specified, the builder uses the first scheme found in a
 * data tag of the application's AndroidManifest; for example:
 * <pre>
 * {@code
 *      <data android:scheme="com.mybusiness.app" />
 * }</pre>
 */
@SuppressWarnings({"unused","WeakerAccess"})
@Deprecated
public class OAuth2Configuration implements Serializable {

    /**
     * Response type is the actual token (i.e., implicit grant).
     */
    public static final String GRANT_RESPONSE_TYPE = "grant";

    /**
     * Response type is an authorization code.
     */
    public static final String CODE_RESPONSE_TYPE = "code";

    // Keep fixed so that already serialized instances stay readable.
    private static final long serialVersionUID = 1001L;

    private final String authUrl;
    private final String tokenUrl;
    private final String clientId;
    private final String responseType;
    private final String state;
    private final String scope;
    private final String redirectUrl;
    // No field is transient, so the secret is part of the serialized form.
    private final String secret;

    // Builder prevents call to constructor.
    private OAuth2Configuration(final String authUrl, final String tokenUrl, final String clientId, final String responseType, final String state, final String scope, final String redirectUrl, final String secret) {
        this.authUrl = authUrl;
        this.tokenUrl = tokenUrl;
        this.clientId = clientId;
        this.responseType = responseType;
        this.state = state;
        this.scope = scope;
        this.redirectUrl = redirectUrl;
        this.secret = secret;
    }

    /**
     * Get authorization URL.
     */
    public String getAuthUrl() {
        return authUrl;
    }

    /**
     * Get token URL.
     */
    public String getTokenUrl() {
        return tokenUrl;
    }

    /**
     * Get client ID.
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * Get response type as string - either "grant" or "code".
     */
    public String getResponseType() {
        return responseType;
    }

    /**
     * Get state.
     */
    public String getState() {
        return state;
    }

    /**
     * Get scope.
     */
    public String getScope() {
        return scope;
    }

    /**
     * Get redirect URL.
     */
    public String getRedirectUrl() {
        return redirectUrl;
    }

    /**
     * Get secret.
     */
    public String getSecret() {
        return secret;
    }

    /**
     * Nested Builder class to provide protection for construction of the OAuth2Configuration.
     */
    public static class Builder {

        private static Logger sLogger = LoggerFactory.getLogger(Builder.class);

        /**
         * Shared by all builders in the process. Volatile, so a scheme found by one thread is seen
         * by others.
         */
        private static volatile String sDefaultCustomScheme = null;

        private Context builderContext = null;
        /**
         * Defaults are empty strings because build() tests with isEmpty(). A setter given null
         * makes build() throw NullPointerException instead.
         */
        private String builderAuthUrl = "";
        private String builderTokenUrl = "";
        private String builderClientId = "";
        /**
         * "code" is the response type when none is set.
         */
        private String builderResponseType = CODE_RESPONSE_TYPE;
        private String builderState = "";
        private String builderSecret = "";
        private String builderScope = "";
        private String builderRedirectUrl = "";

        /**
         * Construct Builder.
         */
        public Builder() {
            // no Context available thus default redirect scheme will not be used
        }

        /**
         * Construct Builder that also uses the provided Context for accessing the AndroidManifest.xml
         * to determine the default redirect scheme based on the provided authorization URL.
         * @param context that has been provided by the application host
         */
        public Builder(Context context) {
            this.builderContext = context;
        }

        /**
         * Set authUrl parameter.
         *
         * @param authUrl required for response type "code", e.g., "https://idp.example/oauth2/authorize"
         */
        public Builder authUrl(String authUrl) {
            this.builderAuthUrl = authUrl;
            return this;
        }

        /**
         * Set tokenUrl parameter.
         *
         * @param tokenUrl required for all response types, e.g., "https://idp.example/oauth2/token"
         */
        public Builder tokenUrl(String tokenUrl) {
            this.builderTokenUrl = tokenUrl;
            return this;
        }

        /**
         * Set clientId parameter.
         *
         * @param clientId required for all response types
         */
        public Builder clientId(String clientId) {
            this.builderClientId = clientId;
            return this;
        }

        /**
         * Set responseType parameter.
         *
         * @param responseType either "code" or "grant".
         */
        public Builder responseType(String responseType) {
            this.builderResponseType = responseType;
            return this;
        }

        /**
         * Set state parameter.
         *
         * @param state optional state identifier, e.g., "1234567890".
         */
        public Builder state(String state) {
            this.builderState = state;
            return this;
        }

        /**
         * Set scope parameter.
         *
         * @param scope optional scope, e.g., "openid,mail".
         */
        public Builder scope(String scope) {
            this.builderScope = scope;
            return this;
        }

        /**
         * Set redirectUrl parameter.
         *
         * @param redirectUrl required only for response type "code", e.g., "com.example.app://callback".
         */
        public Builder redirectUrl(String redirectUrl) {
            this.builderRedirectUrl = redirectUrl;
            return this;
        }

        /**
         * Set secret parameter.
         *
         * @param secret required only for response type "grant".
         */
        public Builder secret(String secret) {
            this.builderSecret = secret;
            return this;
        }

        /**
         * Build OAuth2Configuration object.
         * If builder configured with Context, it infers the redirect scheme from the AndroidManifest.xml
         * using the auth URL host value if the redirect URL has not been specified.
         * @return OAuth2Configuration
         */
        public OAuth2Configuration build() {
            // Check if redirect URL specified, if not then generate it from Manifest data.
            if (builderRedirectUrl.isEmpty()) {
                // Looked up once per process and cached, empty result included. Later builds reuse
                // it, whatever Context they were given.
                if (sDefaultCustomScheme == null || sDefaultCustomScheme.isEmpty()) {
                    sDefaultCustomScheme = getSchemeFromAndroidManifest();
                    sLogger.debug("OAuth2Configuration builder got scheme from manifest: {}", sDefaultCustomScheme);
                }
                // An empty scheme means no default is derived, and a "code" configuration then
                // fails the redirect check below.
                if (!sDefaultCustomScheme.isEmpty()) {
                    // HttpUrl.parse returns null for non-http(s) or malformed input. In that case
                    // the redirect URL stays empty.
                    HttpUrl httpUrl = HttpUrl.parse(builderAuthUrl);
                    if (httpUrl != null) {
                        //client side defaults: return custom scheme of app and the host of the server
                        builderRedirectUrl = sDefaultCustomScheme + "://" + httpUrl.host();
                    }
                }
            }
            // Check all validation constraints.
            if (!(builderResponseType.equalsIgnoreCase(CODE_RESPONSE_TYPE)) &&
                    !(builderResponseType.equals(GRANT_RESPONSE_TYPE))) {
                throw new IllegalArgumentException("Invalid response type.");
            }
            if (builderClientId.isEmpty()) {
                throw new IllegalArgumentException("Client ID is required.");
            }
            if (builderTokenUrl.isEmpty()) {
                throw new IllegalArgumentException("Token URL is required.");
            }
            // isNetworkUrl accepts only http and https URLs.
            if (!URLUtil.isNetworkUrl(builderTokenUrl)) {
                throw new IllegalArgumentException("Invalid token URL.");
            }
            if (builderResponseType.equalsIgnoreCase(GRANT_RESPONSE_TYPE)) {
                if (builderSecret.isEmpty()) {
                    throw new IllegalArgumentException("Secret required for grant response type.");
                }
            }
            if (builderResponseType.equalsIgnoreCase(CODE_RESPONSE_TYPE)) {
                if (builderAuthUrl.isEmpty()) {
                    throw new IllegalArgumentException("Auth URL required for code response type.");
                }
                // Checked after the default above, so a redirect derived from the manifest
                // satisfies it.
                if (builderRedirectUrl.isEmpty()) {
                    throw new IllegalArgumentException("Redirect URL required for code response type.");
                }
            }
            // The auth URL is validated whenever it is given, even for the "grant" type.
            if (!builderAuthUrl.isEmpty() && !URLUtil.isNetworkUrl(builderAuthUrl)) {
                throw new IllegalArgumentException("Invalid auth URL.");
            }
            if (!builderRedirectUrl.isEmpty() && Uri.parse(builderRedirectUrl).getScheme() == null) {
                throw new IllegalArgumentException("Invalid redirect URL.");
            }
            sLogger.debug("OAuth2Configuration builder using redirect URI {}", builderRedirectUrl);
            // Return new OAuth2Configuration object.
            return new OAuth2Configuration(
                    builderAuthUrl,
                    builderTokenUrl,
                    builderClientId,
                    builderResponseType,
                    builderState,
                    builderScope,
                    builderRedirectUrl,
                    builderSecret);
        }

        // Gets the redirect scheme from the AndroidManifest.xml of the application package,
        // or an empty string if it cannot be determined.
        private String getSchemeFromAndroidManifest() {
            if (builderContext == null) {
                sLogger.warn("OAuth2Configuration builder returning empty scheme because builderContext is null.");
                return "";
            }
            AssetManager assetManager = null;
            try {
                // A Context for the app's own package supplies the AssetManager that holds its
                // compiled manifest.
                assetManager = builderContext.createPackageContext(builderContext.getPackageName(), 0).getAssets();
            } catch (PackageManager.NameNotFoundException e) {
                sLogger.error("getSchemeFromAndroidManifest encountered NameNotFoundException: " + e.getMessage(), e);
            }
            if (assetManager == null) {
                sLogger.warn("OAuth2Configuration builder returning empty scheme");
                return "";
            } else {
                return getSchemeFromAssetManager(assetManager);
            }
        }

        // Use the Manifest asset manager to extract the scheme tag.
        private String getSchemeFromAssetManager(AssetManager assetManager) {
            String result = "";
            // try-with-resources closes the parser on every path, including the early return.
            try (XmlResourceParser parser = assetManager.openXmlResourceParser(0, "AndroidManifest.xml")) {
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        // The tag name is matched by substring, so any tag whose name contains
                        // "data" is examined. The first scheme attribute in document order wins.
                        if (parser.getName().contains("data")) {
                            for (int i=0; i<parser.getAttributeCount(); ++i) {
                                // The attribute name is compared without its namespace.
                                if (parser.getAttributeName(i).equals("scheme")) {
                                    result = parser.getAttributeValue(i);
                                    return result;
                                }
                            }
                        }
                    }
                    eventType = parser.next();
                }
                // Falls through to the empty result below.
                sLogger.error("OAuth2Configuration builder failed to find scheme tag.");
            } catch (IOException e ) {
                sLogger.error("getSchemeFromAndroidManifest encountered IOException: " + e.getMessage(), e);
            } catch (XmlPullParserException e) {
                sLogger.error("getSchemeFromAndroidManifest encountered XmlPullParserException: " + e.getMessage(), e);
            }
            sLogger.warn("OAuth2Configuration builder did not find scheme with asset manager");
            return "";
        }
    }
}
