/*
 * Provides a EULA screen as a FrameLayout that inflates a layout holding a title, a web view,
 * reject and confirm buttons and a progress bar, and sets the web view's dark rendering from night
 * mode while it is built. Callers pass an EulaScreenSettings to initialize to apply the title and
 * button texts, attach click listeners, then call setWebViewClientAndLoad. That method reads the
 * URL from whichever settings object is stored at that moment, so initialize must come first for
 * the configured URL to be used. Loading shows the progress bar, and nothing here hides it again
 * except a call to showProgressBar(false).
 */
package com.sap.cloud.mobile.fiori.onboarding;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.sap.cloud.mobile.fiori.common.Utility;
import com.sap.cloud.mobile.fiori.onboarding.ext.EulaScreenSettings;
import com.sap.cloud.mobile.onboarding.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class EulaScreen extends FrameLayout implements BaseScreen<EulaScreenSettings> {

    private final TextView eulaTitle;
    private final WebView eulaWebView;
    private final Button rejectButton;
    private final Button confirmButton;
    private final ProgressBar progressBar;
    /**
     * Starts as a default-built settings object so a settings instance exists even if initialize
     * is never called; initialize replaces it.
     */
    private EulaScreenSettings eulaScreenSettings;

    public EulaScreen(Context context) {
        this(context, null);
    }

    public EulaScreen(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EulaScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * The three shorter constructors chain here with null attributes and zero style values; the
     * layout is inflated into this view itself, so the findViewById calls below find its children.
     */
    public EulaScreen(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        this.eulaScreenSettings = new EulaScreenSettings.Builder().build();
        inflate(context, R.layout.activity_eula_screen, this);

        eulaTitle = findViewById(R.id.eula_title);
        eulaWebView = findViewById(R.id.eula_webview);
        rejectButton = findViewById(R.id.eula_reject);
        confirmButton = findViewById(R.id.eula_confirm);
        progressBar = findViewById(R.id.progress_bar);

        // This is the app's target SDK, not the device's API level, and it decides which dark-mode
        // feature is checked and set.
        int targetSDKVersion = context.getApplicationContext().getApplicationInfo().targetSdkVersion;
        Boolean forceDarkSupported = WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK);
        // if target SDK >=33, use supported feature ALGORITHMIC_DARKENING, otherwise, use FORCE_DARK
        if (targetSDKVersion >= 33 ? WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING) : forceDarkSupported) {
            // This branch follows the target SDK. Target 33 and above uses the
            // algorithmic-darkening flag; older targets set FORCE_DARK on or off explicitly to
            // match night mode.
            if (targetSDKVersion >= 33) {
                // Darkening is allowed in night mode and disallowed otherwise.
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(eulaWebView.getSettings(), Utility.isNightMode(getContext()));
            } else {
                if (Utility.isNightMode(getContext())) {
                    WebSettingsCompat.setForceDark(eulaWebView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
                } else {
                    WebSettingsCompat.setForceDark(eulaWebView.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
                }
            }
        }
    }

    @Override
    public void initialize(EulaScreenSettings eulaScreenSettings) {
        // Stored for setWebViewClientAndLoad; it must be non-null because its getters are called
        // directly.
        this.eulaScreenSettings = eulaScreenSettings;

        // A null title keeps the text from the layout, but visibility is applied in every case.
        if (eulaScreenSettings.getTitle() != null)
            eulaTitle.setText(eulaScreenSettings.getTitle());
        eulaTitle.setVisibility(eulaScreenSettings.isTitleVisible() ? View.VISIBLE : View.GONE);

        if (eulaScreenSettings.getAgreeButtonText() != null)
            confirmButton.setText(eulaScreenSettings.getAgreeButtonText());

        if (eulaScreenSettings.getRejectButtonText() != null)
            rejectButton.setText(eulaScreenSettings.getRejectButtonText());
    }

    public void setAgreeClickListener(View.OnClickListener agreeClickListener) {
        confirmButton.setOnClickListener(agreeClickListener);
    }

    public void setRejectClickListener(View.OnClickListener rejectClickListener) {
        rejectButton.setOnClickListener(rejectClickListener);
    }

    /**
     * Shows the progress bar, then installs the given client before loading so that it receives
     * this load's callbacks.
     */
    public void setWebViewClientAndLoad(WebViewClient webViewClient) {
        showProgressBar(true);
        eulaWebView.setWebViewClient(webViewClient);
        // if eula file link is pointed to a raw file, load from raw resource
        if (eulaScreenSettings.getEulaUrl().startsWith("file:///android_res/raw/")) {
            String extension = eulaScreenSettings.getEulaUrl().substring(eulaScreenSettings.getEulaUrl().lastIndexOf(".")).toLowerCase();
            String fileName = eulaScreenSettings.getEulaUrl().replace("file:///android_res/raw/", "").replace(extension, "");
            // getIdentifier returns 0 when no raw resource has that name.
            int id = getContext().getResources().getIdentifier(fileName, "raw", getContext().getPackageName());
            InputStream is = getContext().getResources().openRawResource(id);
            StringBuilder body = new StringBuilder();
            // Uses the platform default charset and copies the resource one character at a time
            // until read returns -1.
            InputStreamReader isReader = new InputStreamReader(is);
            try {
                int content;
                content = isReader.read();
                while (content != -1) {
                    body.append((char) content);
                    content = isReader.read();
                }
            } catch (IOException e) {
                // On a read error, the text read so far is still loaded below.
                e.printStackTrace();
            } finally {
                try {
                    // Closing the reader also closes the raw resource stream under it.
                    isReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            String data = body.toString();
            // The resource has already been read into memory, so it is passed to the web view as
            // an HTML string instead of being loaded by URL.
            eulaWebView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
        } else {
            // Any other URL goes to the web view unchanged.
            eulaWebView.loadUrl(eulaScreenSettings.getEulaUrl());
        }
    }

    /**
     * Public so the caller, for example its WebViewClient when a page finishes, can hide the bar
     * that loading shows.
     */
    public void showProgressBar(boolean needShow) {
        progressBar.setVisibility(needShow ? View.VISIBLE : View.GONE);
    }
}
