/*
 * Runs first-time setup: it shows the license dialogs, collects a server address, OAuth client ID,
 * optional OAuth endpoint and optional redirect URL, and starts registration. The values can come
 * from the launching intent, a stored configuration file, a typed registration link or server URL,
 * a scanned QR code, or an email address resolved through the discovery service. The license
 * dialog comes first, and values gathered in onCreate are only used after the EULA result arrives
 * in onActivityResult. Every path converges on saveConfigAndRegister, which validates, persists
 * and calls register; the activity finishes with RESULT_OK on success or with RESULT_DEMO for the
 * demo button.
 */
package com.sap.content2go.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.sap.cloud.mobile.foundation.common.DiscoveryServiceProvider;
import com.sap.cloud.mobile.foundation.configurationprovider.ConfigurationLoader;
import com.sap.cloud.mobile.foundation.configurationprovider.ConfigurationLoaderCallback;
import com.sap.cloud.mobile.foundation.configurationprovider.ConfigurationPersistenceException;
import com.sap.cloud.mobile.foundation.configurationprovider.ConfigurationProvider;
import com.sap.cloud.mobile.foundation.configurationprovider.ConfigurationProviderError;
import com.sap.cloud.mobile.foundation.configurationprovider.DefaultPersistenceMethod;
import com.sap.cloud.mobile.foundation.configurationprovider.DiscoveryServiceConfigurationProvider;
import com.sap.cloud.mobile.foundation.configurationprovider.ProviderIdentifier;
import com.sap.cloud.mobile.foundation.configurationprovider.ProviderInputs;
import com.sap.cloud.mobile.foundation.configurationprovider.UserInputs;
import com.sap.cloud.mobile.onboarding.eula.EULAScreenActivity;
import com.sap.cloud.mobile.onboarding.eula.EULAScreenSettings;
import com.sap.cloud.mobile.onboarding.qrcodereader.QRCodeReaderSettings;
import com.sap.cloud.mobile.onboarding.qrcodereader.google.QRCodeReaderActivity;
import com.sap.content2go.R;
import com.sap.content2go.app.CardsApplication;
import com.sap.content2go.app.Constants;
import com.sap.content2go.app.MultilingualActivity;
import com.sap.content2go.model.FileSystemUtils;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.NetworkingHelper;
import com.sap.content2go.model.SharedPrefsUtils;
import com.sap.content2go.model.json.CbsConfiguration;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationActivity extends MultilingualActivity {
    /**
     * Shared by every input path (intent, configuration file, typed text, QR result, discovery
     * callback) and read by saveConfigAndRegister, so whichever path ran last decides what gets
     * registered.
     */
    private String mServerURL;
    private String mOauthClientId;
    private String mOauthEndpoint;
    private String mRedirectUrl;
    /**
     * Holds either an email address or a server URL; the text watcher below shows or hides the
     * three extra fields depending on which it looks like.
     */
    private EditText mEmailOrServerField;
    private EditText mOauthClientIdField;
    private EditText mOauthEndpointField;
    private EditText mRedirectUrlField;
    private ProgressBar mActivityIndicator;
    /**
     * Stays false until the EULA returns RESULT_OK; while false, the OK button of any error dialog
     * closes the activity instead of letting the user retry.
     */
    private boolean mAcceptedEula;

    /**
     * Kept as a field so that DiscoverServiceCallback.onInputRequired can hand the email back to
     * the same loader; it is only set in the sign-in handler's email branch.
     */
    private ConfigurationLoader mConfigurationLoader;

    /**
     * Request codes used to tell the two license screens apart in onActivityResult; the QR scanner
     * uses the literal 100.
     */
    protected static final int REQUEST_EULA = 300;

    private static final int REQUEST_CCSL = 301;

    private static final Logger sLogger = LoggerFactory.getLogger(ConfigurationActivity.class);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Order matters: the license dialog is queued before any values are read, and it stays up
        // until the user proceeds or exits.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_configuration);

        /* Show the EULA */
        showDialog(getString(R.string.license_agreement_body), false);

        // Try to get values from the registration intent or from CBS configuration
        // directory
        final Intent intent = getIntent();

        // Returns a four-slot array (server URL, client ID, OAuth endpoint, redirect URL) or null
        // when the extra is missing or malformed; endpoint and redirect slots may be null even on
        // success.
        final String[] registrationValues = parseRegistrationLink(intent.getStringExtra("EXTRA_REGISTRATION_URL"));
        if (registrationValues != null) {
            this.mServerURL = registrationValues[0];
            this.mOauthClientId = registrationValues[1];
            this.mOauthEndpoint = registrationValues[2];
            this.mRedirectUrl = registrationValues[3];
        }
        final String errorMessage = intent.getStringExtra("EXTRA_REGISTRATION_ERROR");

        // Falls back to the stored configuration file only when the intent gave no usable server
        // URL or client ID; this fallback never sets the redirect URL.
        if (this.mServerURL == null || this.mServerURL.isEmpty() || this.mOauthClientId == null
                || this.mOauthClientId.isEmpty()) {
            final String cbsConfiguration = FileSystemUtils.getCbsConfiguration(this);
            final Gson gson = new Gson();
            // A null result from parsing leaves the fields as they were and only logs the miss.
            final CbsConfiguration cbsConfigJO = gson.fromJson(cbsConfiguration, CbsConfiguration.class);
            if (cbsConfigJO != null) {
                this.mServerURL = cbsConfigJO.serverURL;
                this.mOauthClientId = cbsConfigJO.oauthClientId;
                this.mOauthEndpoint = cbsConfigJO.oauthEndpoint;
                sLogger.info("Retrieved server URL, OAuth client ID and OAuth endpoint from CBS configuration file");
            } else {
                sLogger.info("Could not retrieve server URL, OAuth client ID and OAuth endpoint from CBS configuration file");
            }
        }

        mEmailOrServerField = (EditText) findViewById(R.id.field_email_or_server_url);
        mOauthClientIdField = (EditText) findViewById(R.id.field_client_id);
        mOauthEndpointField = (EditText) findViewById(R.id.field_oauth_endpoint);
        mRedirectUrlField = (EditText) findViewById(R.id.field_redirect_url);
        mActivityIndicator = (ProgressBar) findViewById(R.id.registrationProgress);
        mAcceptedEula = false;

        // An error passed in by the caller is shown as a registration error, so dismissing it
        // before the EULA is accepted closes the activity.
        if (errorMessage != null && !errorMessage.isEmpty()) {
            showDialog(errorMessage, true);
        }

        final Button btnSignInAction = (Button) findViewById(R.id.email_sign_in_button);
        // The field's content picks the path: a registration link is parsed, an https URL takes
        // the extra fields as typed, an email goes through the discovery service, and anything
        // else gets an error dialog.
        btnSignInAction.setOnClickListener(view -> {
            mActivityIndicator.setVisibility(View.VISIBLE);

            final InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(btnSignInAction.getWindowToken(), 0);
            }

            // The spinner is made visible before classification; error dialogs hide it again.
            final String emailOrServerURL = mEmailOrServerField.getText().toString();
            // Default app ID, replaced only in the email branch for demo or reviewer addresses.
            String appId = "YOUR_APP_ID";
            // Checked before isUrl because every registration link also starts with the https
            // scheme and would otherwise be taken as a plain server URL.
            if (isRegistrationLink(emailOrServerURL)) {
                final String[] registrationLinkValues = parseRegistrationLink(emailOrServerURL);
                if (registrationLinkValues != null) {
                    mServerURL = registrationLinkValues[0];
                    mOauthClientId = registrationLinkValues[1];
                    mOauthEndpoint = registrationLinkValues[2];
                    mRedirectUrl = registrationLinkValues[3];
                    saveConfigAndRegister();
                } else {
                    showDialog(getString(R.string.error_in_registration_input), true);
                }
            } else if (isUrl(emailOrServerURL)) {
                mServerURL = emailOrServerURL;
                mOauthClientId = mOauthClientIdField.getText().toString();
                mOauthEndpoint = mOauthEndpointField.getText().toString();
                mRedirectUrl = mRedirectUrlField.getText().toString();
                saveConfigAndRegister();
            } else if (isEmail(emailOrServerURL)) {
                if (isDemoEmail(emailOrServerURL)) {
                    final String tenantName = emailOrServerURL.split("@")[1].split("\\.")[0];
                    if (tenantName.equals("demo")) {
                        appId = "YOUR_DEMO_APP_ID";
                    } else {
                        appId = "YOUR_DEMO_APP_ID_PREFIX:" + tenantName;
                    }
                } else if (isGoogleReviewerEmail(emailOrServerURL)) {
                    appId = "YOUR_REVIEW_APP_ID";
                }
                final ConfigurationProvider[] providers = new ConfigurationProvider[]{
                        new DiscoveryServiceConfigurationProvider(
                                appId)};
                final ConfigurationLoaderCallback callback = new DiscoverServiceCallback();
                // Loading is asynchronous: the loader asks for input through onInputRequired and
                // reports through onError or onCompletion of DiscoverServiceCallback.
                mConfigurationLoader = new ConfigurationLoader(getApplicationContext(), callback, providers);
                mConfigurationLoader.loadConfiguration();
            } else {
                showDialog(getString(R.string.error_in_registration_input), true);
            }

            // Runs after every branch, including the invalid-input one, so the stored app ID is
            // always overwritten; only the email branch can store something other than the
            // default.
            SharedPrefsUtils.saveAppId(appId);
        });

        findViewById(R.id.button_demo).setOnClickListener(view -> startDemo());
        // The scanner's result comes back to onActivityResult under request code 100 as a
        // registration link in the "EXTRA_REGISTRATION_URL" extra.
        findViewById(R.id.button_qr_code).setOnClickListener(view -> {
            final Intent intentQRCodeReader = new Intent(this, QRCodeReaderActivity.class);
            final QRCodeReaderSettings settings = new QRCodeReaderSettings();
            settings.setAutoFocus(true);
            settings.setSkipConfirmScreen(true);
            settings.setBarcodeFormat(0);
            settings.saveToIntent(intentQRCodeReader);
            // Request code 100: QR code scan
            startActivityForResult(intentQRCodeReader, 100);
        });

        mEmailOrServerField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start,
                                          final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                final String text = s.toString();
                if (isUrl(text)) {
                    mOauthClientIdField.setVisibility(View.VISIBLE);
                    mOauthEndpointField.setVisibility(View.VISIBLE);
                    mRedirectUrlField.setVisibility(View.VISIBLE);
                    if (isRegistrationLink(text)) {
                        final String[] registrationLinkValues = parseRegistrationLink(text);
                        if (registrationLinkValues != null) {
                            mEmailOrServerField.setText(registrationLinkValues[0]);
                            mOauthClientIdField.setText(registrationLinkValues[1]);
                            final String oauthEndpoint = registrationLinkValues[2];
                            // Optional values are only written when the link carried them, so text
                            // already typed in those fields survives a link without them.
                            if (oauthEndpoint != null) {
                                mOauthEndpointField.setText(oauthEndpoint);
                            }
                            final String redirectUrl = registrationLinkValues[3];
                            if (redirectUrl != null) {
                                mRedirectUrlField.setText(redirectUrl);
                            }
                        }
                    }
                } else {
                    // Hiding the fields keeps their text; a later switch back to a URL shows the
                    // old values again.
                    mOauthClientIdField.setVisibility(View.GONE);
                    mOauthEndpointField.setVisibility(View.GONE);
                    mRedirectUrlField.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });

        // Runs on every creation of the activity, before the user can start any registration path.
        ModelHelper.generateAndSaveKeys();

        final TextView helpLink = (TextView) findViewById(R.id.help_link);
        helpLink.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void saveConfigAndRegister() {
        if (mServerURL != null && mOauthClientId != null) {
            mServerURL = mServerURL.trim();
            mOauthClientId = mOauthClientId.trim();
            // Validation runs before stripping slashes, so a server URL that is only the https
            // scheme still passes this check.
            if (!isUrlValid(mServerURL) || !isClientIdValid(mOauthClientId)) {
                showDialog(getString(R.string.error_in_registration_input), true);
                return;
            }
            mServerURL = stripTrailingSlashes(mServerURL);

            // An empty or null endpoint saves null, so a value left from an earlier registration
            // does not carry over.
            if (mOauthEndpoint != null && !mOauthEndpoint.isEmpty()) {
                mOauthEndpoint = mOauthEndpoint.trim();
                if (!isUrlValid(mOauthEndpoint)) {
                    showDialog(getString(R.string.error_in_registration_input), true);
                    return;
                }
                mOauthEndpoint = stripTrailingSlashes(mOauthEndpoint);
                SharedPrefsUtils.saveOauthEndpoint(mOauthEndpoint);
            } else {
                SharedPrefsUtils.saveOauthEndpoint(null);
            }

            // Unlike the server URL and endpoint, the redirect URL is only trimmed, and its
            // trailing slashes are kept.
            if (mRedirectUrl != null && !mRedirectUrl.isEmpty()) {
                mRedirectUrl = mRedirectUrl.trim();
                if (!isUrlValid(mRedirectUrl)) {
                    showDialog(getString(R.string.error_in_registration_input), true);
                    return;
                }
                SharedPrefsUtils.saveRedirectUrl(mRedirectUrl);
            } else {
                SharedPrefsUtils.saveRedirectUrl(null);
            }
            // Server URL and client ID are persisted only once the endpoint and redirect URL passed
            // their checks.
            SharedPrefsUtils.saveServerUrl(mServerURL);
            SharedPrefsUtils.saveClientId(mOauthClientId);
            mActivityIndicator.setVisibility(View.VISIBLE);
            register();
        } else {
            showDialog(getString(R.string.error_in_registration_input), true);
        }
    }

    /**
     * Opens the license screen on the bundled EULA page; acceptance is handled in onActivityResult
     * under REQUEST_EULA and starts registration with whatever values are already held.
     */
    private void showEula() {
        final Intent launchEULAScreenIntent = new Intent(ConfigurationActivity.this, EULAScreenActivity.class);
        final EULAScreenSettings settings = new EULAScreenSettings(launchEULAScreenIntent);
        settings.setEULATitle(getString(R.string.title_eula));
        settings.setEULAButtonConfirm((getString(R.string.eula_ccsl_agree)));
        settings.setEULAButtonReject((getString(R.string.eula_ccsl_decline)));
        settings.setEULAUrl("file:///android_asset/eula.html"); // Local asset file url; could be any HTTP or
        // network based file URL as well.
        settings.saveToIntent(launchEULAScreenIntent);
        startActivityForResult(launchEULAScreenIntent, REQUEST_EULA);
    }

    /**
     * Opens the same screen on the bundled CCSL page, shown first only for the Chinese time-zone
     * case; accepting it leads on to showEula.
     */
    private void showCcsl() {
        final Intent launchEULAScreenIntent = new Intent(ConfigurationActivity.this, EULAScreenActivity.class);
        final EULAScreenSettings settings = new EULAScreenSettings(launchEULAScreenIntent);
        settings.setEULATitle(getString(R.string.title_ccsl));
        settings.setEULAButtonConfirm((getString(R.string.eula_ccsl_agree)));
        settings.setEULAButtonReject((getString(R.string.eula_ccsl_decline)));
        settings.setEULAUrl("file:///android_asset/ccsl.html"); // Local asset file url; could be any HTTP or network
        // based file URL as well.
        settings.saveToIntent(launchEULAScreenIntent);
        startActivityForResult(launchEULAScreenIntent, REQUEST_CCSL);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Registration is chained behind both license screens: CCSL then EULA, or EULA alone, and
        // only EULA acceptance calls setUIFieldsAndInitiateRegistration. A cancelled license
        // screen shows an error whose OK closes the activity, since mAcceptedEula is still false.
        if (requestCode == REQUEST_CCSL) {
            if (resultCode == RESULT_OK) {
                showEula();
            } else if (resultCode == RESULT_CANCELED) {
                showDialog(getString(R.string.error_must_accept_ccsl), true);
            }
        } else if (requestCode == REQUEST_EULA) {
            if (resultCode == RESULT_OK) {
                // the user has OKed the EULA
                mAcceptedEula = true;
                // Uses values taken from the intent or the configuration file in onCreate; if
                // either required value is missing the call does nothing and the user fills in the
                // form.
                setUIFieldsAndInitiateRegistration();
            } else if (resultCode == RESULT_CANCELED) {
                // the user has clicked Cancel on the EULA
                showDialog(getString(R.string.error_must_accept_eula), true);
            }
        } else if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    final String registrationLink = data.getStringExtra("EXTRA_REGISTRATION_URL");
                    final String[] registrationLinkValues = parseRegistrationLink(registrationLink);
                    if (registrationLinkValues != null) {
                        mServerURL = registrationLinkValues[0];
                        mOauthClientId = registrationLinkValues[1];
                        mOauthEndpoint = registrationLinkValues[2];
                        mRedirectUrl = registrationLinkValues[3];
                        setUIFieldsAndInitiateRegistration();
                    } else {
                        showDialog(getString(R.string.qr_code_registration_not_found), true);
                    }
                } else {
                    showDialog(getString(R.string.qr_code_registration_not_found), true);
                }
            }
        }
    }

    /**
     * Fills the form with the held values, showing the optional fields only when they have
     * content, and then registers; it does nothing at all unless both the server URL and the
     * client ID are non-empty.
     */
    private void setUIFieldsAndInitiateRegistration() {
        if (mServerURL != null && !mServerURL.isEmpty()) {
            if (mOauthClientId != null && !mOauthClientId.isEmpty()) {
                mEmailOrServerField.setText(mServerURL);
                mOauthClientIdField.setVisibility(View.VISIBLE);
                mOauthClientIdField.setText(mOauthClientId);

                if (mOauthEndpoint != null && !mOauthEndpoint.isEmpty()) {
                    mOauthEndpointField.setVisibility(View.VISIBLE);
                    mOauthEndpointField.setText(mOauthEndpoint);
                } else {
                    mOauthEndpointField.setVisibility(View.GONE);
                }

                if (mRedirectUrl != null && !mRedirectUrl.isEmpty()) {
                    mRedirectUrlField.setVisibility(View.VISIBLE);
                    mRedirectUrlField.setText(mRedirectUrl);
                } else {
                    mRedirectUrlField.setVisibility(View.GONE);
                }

                saveConfigAndRegister();
            }
        }
    }

    /**
     * Returns the demo result code to the caller instead of registering.
     */
    private void startDemo() {
        setResult(Constants.RESULT_DEMO);
        finish();
    }

    /**
     * Initializes networking from the persisted values and stops with an input error if that did
     * not succeed. On success the default lock and wipe policies are set and the activity returns
     * RESULT_OK. On failure, cookies and stored OAuth token files are cleared so the next try
     * starts fresh.
     */
    private void register() {
        NetworkingHelper.init(getApplication());
        if (!NetworkingHelper.isInitialized()) {
            showDialog(getString(R.string.error_in_registration_input), true);
            return;
        }
        final NetworkingHelper.Callback networkingHelperCallback = new NetworkingHelper.Callback() {
            @Override
            public void onSuccess(final String metadataJson) {
                ModelHelper.setDefaultAppLockPolicy();
                ModelHelper.setDefaultAppWipePolicy();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailureOrBadResponse(final boolean isNetworkFailure) {
                sLogger.error("Failed to register. Clearing cookies.");
                CookieManager.getInstance().removeAllCookies(null);
                FileSystemUtils.deleteAllOauthTokenFiles();
                // The dialog is posted through runOnUiThread so it is built on the UI thread
                // whichever thread reports the failure.
                runOnUiThread(() -> {
                    showDialog(getString(R.string.registration_failed), true);
                });
            }
        };

        NetworkingHelper.register(networkingHelperCallback);
    }

    private String stripTrailingSlashes(String url) {
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    private boolean isRegistrationLink(final String text) {
        // Leading whitespace is ignored here, but parseRegistrationLink works on the text as
        // given.
        return text.trim().startsWith("https://mobilecards/configure");
    }

    private String[] parseRegistrationLink(final String registrationLink) {
        if (registrationLink == null || registrationLink.isEmpty()) {
            return null;
        }
        try {
            final String[] registrationParams = new String[4];
            final String[] params = registrationLink.split("/configure?")[1]
                    .split("&");
            registrationParams[0] = params[0].split("=")[1]; // serverURL
            registrationParams[1] = params[1].split("=")[1]; // clientId
            if (params.length > 2) {
                for (int i = 2; i < params.length; ++i) {
                    final String param = params[i];
                    final String value = param.split("=")[1];
                    if (param.contains("oauthEndpoint")) {
                        registrationParams[2] = value;
                    } else if (param.contains("redirectUrl")) {
                        registrationParams[3] = value;
                    }
                }
            }
            return registrationParams;
        } catch (IndexOutOfBoundsException ex) {
            sLogger.error("Failed to parse the registration link");
            return null;
        }
    }

    private boolean isUrl(final String text) {
        return text.trim().startsWith("https://");
    }

    private boolean isEmail(final String text) {
        return text.split("@").length == 2;
    }

    private boolean isDemoEmail(final String text) {
        if (!isEmail(text)) {
            return false;
        }
        final String emailDomain = text.split("@")[1];
        return emailDomain.endsWith("demo.example");
    }

    private boolean isGoogleReviewerEmail(final String text) {
        if (!isEmail(text)) {
            return false;
        }
        return text.equals("reviewer@reviewer.example");
    }

    private boolean isUrlValid(final String text) {
        // Does not trim; callers trim first, so an empty string or any value not starting with the
        // https scheme fails.
        return !text.isEmpty() && text.startsWith("https://");
    }

    private boolean isClientIdValid(final String text) {
        return !text.isEmpty();
    }

    /**
     * Builds one of two dialogs. A registration error hides the spinner, and its OK button closes
     * the activity until the EULA is accepted. The license intro cannot be dismissed with Back and
     * offers proceeding to the license screens or exiting. Nothing is shown once the activity is
     * finishing.
     */
    private void showDialog(final String text, final boolean isRegistrationError) {
        if (!isFinishing()) {
            final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ConfigurationActivity.this,
                    R.style.FioriAlertDialogStyle);
            if (isRegistrationError) {
                builder.setMessage(text);
                mActivityIndicator.setVisibility(View.GONE);
                builder.setTitle(getString(R.string.registration_failed_dialog_title));
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (!mAcceptedEula) {
                        finish();
                    }
                });
            } else {
                builder.setTitle(getString(R.string.title_activity_registration));

                final String eulaMessage;

                // The Chinese time-zone case adds the privacy statement to the message and routes
                // through the CCSL screen before the EULA; otherwise an empty string fills the
                // message's placeholder.
                if (CardsApplication.getApplicationInstance().isInChineseTimeZone()) {
                    eulaMessage = getString(R.string.license_agreement_body, getString(R.string.privacy_statement_body));
                    builder.setPositiveButton(R.string.proceed_to_eula_ccsl,
                            (dialog, which) -> showCcsl());
                } else {
                    eulaMessage = getString(R.string.license_agreement_body, "");
                    builder.setPositiveButton(R.string.proceed_to_eula_ccsl,
                            (dialog, which) -> showEula());
                }
                builder.setMessage(eulaMessage);

                /* This is the negative button. */
                builder.setNegativeButton(R.string.exit_app, (dialog, which) -> finish());

                builder.setCancelable(false);
            }

            final AlertDialog ad = builder.create();
            ad.setCanceledOnTouchOutside(false); // disables touch-outside cancellation
            // Only error dialogs can reach this, since the license intro is made non-cancelable;
            // pressing Back on an error closes the whole activity even after the EULA was
            // accepted.
            ad.setOnCancelListener(dialog -> finish()); // handle Android default Back key and just quit.
            ad.show();
        }
    }

    /**
     * Receives the discovery loader's events: it supplies the typed email when asked, turns
     * failures into dialogs, and on success reads the persisted configuration and goes on to
     * saveConfigAndRegister.
     */
    private class DiscoverServiceCallback extends ConfigurationLoaderCallback {
        @Override
        public void onInputRequired(final ConfigurationLoader loader, final UserInputs inputs) {
            // Read again from the field at callback time, not captured when the button was
            // pressed.
            String emailAddress = mEmailOrServerField.getText().toString();
            if (isDemoEmail(emailAddress) || isGoogleReviewerEmail(emailAddress)) {
                // Demo and reviewer addresses swap in a fixed discovery service and a fixed email,
                // so lookup uses the same account whichever tenant the user typed.
                DiscoveryServiceProvider.set("https://discovery.example");
                emailAddress = "user@tenant.example";
            }
            final ProviderInputs appEmailInput = new ProviderInputs();
            appEmailInput.addInput("email_address", emailAddress);
            final UserInputs userinputs = new UserInputs();
            userinputs.addProvider(ProviderIdentifier.DISCOVERY_SERVICE_CONFIGURATION_PROVIDER, appEmailInput);
            mConfigurationLoader.processRequestedInputs(userinputs);
        }

        @Override
        public void onError(final ConfigurationLoader loader, final ProviderIdentifier providerID,
                            final UserInputs inputs,
                            final ConfigurationProviderError error) {
            // Errors are only reported for the discovery provider's input; any other provider's
            // error just hides the spinner without a message.
            if (inputs.containsKey(ProviderIdentifier.DISCOVERY_SERVICE_CONFIGURATION_PROVIDER)) {
                sLogger.error("Failed to retrieve registration details from Discover Service. {}", error.getErrorMessage());
                // Network errors are recognized by comparing string forms and get the connection
                // message; every other error gets the generic registration message.
                if (error.toString().equals(ConfigurationProviderError.NETWORK_ERROR.toString())) {
                    showDialog(getString(R.string.error_internet_connection), true);
                } else {
                    showDialog(getString(R.string.error_in_registration), true);
                }
            } else {
                mActivityIndicator.setVisibility(View.GONE);
            }
        }

        @Override
        public void onCompletion(final ProviderIdentifier providerID, final boolean completionResult) {
            if (completionResult) {
                try {
                    final JSONObject configuration = DefaultPersistenceMethod
                            .getPersistedConfiguration(getApplicationContext());
                    // The required keys are read with get, which throws JSONException when a key
                    // is missing and lands in the catch below.
                    mServerURL = configuration.get("serverURL").toString();
                    mOauthClientId = configuration.get("oauthClientId").toString();
                    // Optional keys only replace the held value when present and non-null, so
                    // values from an earlier path stay otherwise.
                    if (!configuration.isNull("oauthEndpoint")) {
                        mOauthEndpoint = configuration.getString("oauthEndpoint");
                    }
                    if (!configuration.isNull("redirectUrl")) {
                        mRedirectUrl = configuration.getString("redirectUrl");
                    }
                    saveConfigAndRegister();
                } catch (ConfigurationPersistenceException | JSONException ex) {
                    final String exceptionName = ex.getClass().getSimpleName();
                    sLogger.error("{} while processing Discovery Service data", exceptionName);
                    showDialog(getString(R.string.error_in_registration), true);
                }
            } else {
                // A failed completion only hides the spinner; no dialog is shown here.
                mActivityIndicator.setVisibility(View.GONE);
            }
        }
    }
}
