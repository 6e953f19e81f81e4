package com.sap.cloud.mobile.foundation.authentication;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sap.cloud.mobile.foundation.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows a sign-in page in a web view, with back and forward buttons and the current address. The
 * caller's {@link WebViewListener} hears each navigation and the closing of the screen.
 */
public class WebViewActivity extends Activity {

    /**
     * Told about the sign-in screen's navigation.
     */
    public interface WebViewListener {
        /**
         * @param parsedUrl the address to be loaded
         * @return true to keep the web view from loading it
         */
        boolean shouldOverrideUrlLoading(Uri parsedUrl);

        /**
         * @param uri the address whose loading starts
         */
        void onNavigationStart(Uri uri);

        /**
         * Called once when the screen closes.
         */
        void onDismiss();
    }

    private static final Logger sLogger = LoggerFactory.getLogger(WebViewActivity.class);
    private static final String EXTRA_URL = "com.sap.cloud.mobile.foundation.webview.url";
    private static final String EXTRA_LISTENER_ID = "com.sap.cloud.mobile.foundation.webview.listener";
    private static final String EXTRA_FINISH = "com.sap.cloud.mobile.foundation.webview.finish";
    private static final AtomicInteger sNextId = new AtomicInteger();
    // Listeners cannot travel in an Intent: they wait here under the id the Intent carries.
    private static final Map<Integer, WebViewListener> sListeners = new ConcurrentHashMap<>();
    private static final Map<Integer, IBackPress> sBackPresses = new ConcurrentHashMap<>();

    private WebView mWebView;
    private TextView mAddress;
    private View mBtnPre;
    private View mBtnNext;
    private int mListenerId = -1;
    private String mLastNavigation;

    /**
     * Creates the intent that opens {@code url} for sign-in.
     */
    public static Intent createStartIntent(Activity activity, String url, WebViewListener listener, IBackPress backPress) {
        int id = sNextId.incrementAndGet();
        sListeners.put(id, listener);
        if (backPress != null) {
            sBackPresses.put(id, backPress);
        }
        return new Intent(activity, WebViewActivity.class)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_LISTENER_ID, id);
    }

    /**
     * Creates the intent that closes an open sign-in screen.
     */
    public static Intent createFinishIntent(Activity activity) {
        return new Intent(activity, WebViewActivity.class)
                .putExtra(EXTRA_FINISH, true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.WebView_Theme);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getBooleanExtra(EXTRA_FINISH, false)) {
            finish();
            return;
        }
        mListenerId = intent.getIntExtra(EXTRA_LISTENER_ID, -1);
        setContentView(R.layout.activity_webview);
        mWebView = findViewById(R.id.webview);
        mAddress = findViewById(R.id.addressUri);
        mBtnPre = findViewById(R.id.btnPre);
        mBtnNext = findViewById(R.id.btnNext);
        mBtnPre.setOnClickListener(v -> mWebView.goBack());
        mBtnNext.setOnClickListener(v -> mWebView.goForward());
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        mWebView.setWebViewClient(new SignInClient());
        updateNavigation();
        String url = intent.getStringExtra(EXTRA_URL);
        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        } else if (url != null) {
            notifyNavigation(url);
            mWebView.loadUrl(url);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            mWebView.saveState(outState);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra(EXTRA_FINISH, false)) {
            finishWebview();
        }
    }

    @Override
    public void onBackPressed() {
        IBackPress backPress = sBackPresses.get(mListenerId);
        if (backPress != null && backPress.onBackPressed(this)) {
            return;
        }
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Closes the sign-in screen.
     */
    public void finishWebview() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing() && mListenerId >= 0) {
            sBackPresses.remove(mListenerId);
            WebViewListener listener = sListeners.remove(mListenerId);
            if (listener != null) {
                listener.onDismiss();
            }
        }
        if (mWebView != null) {
            mWebView.destroy();
        }
    }

    private void notifyNavigation(String url) {
        if (url.equals(mLastNavigation)) {
            return;
        }
        mLastNavigation = url;
        if (mAddress != null) {
            mAddress.setText(url);
        }
        WebViewListener listener = sListeners.get(mListenerId);
        if (listener != null) {
            listener.onNavigationStart(Uri.parse(url));
        }
    }

    private void updateNavigation() {
        mBtnPre.setEnabled(mWebView.canGoBack());
        mBtnNext.setEnabled(mWebView.canGoForward());
    }

    private class SignInClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            WebViewListener listener = sListeners.get(mListenerId);
            if (listener != null && listener.shouldOverrideUrlLoading(request.getUrl())) {
                return true;
            }
            notifyNavigation(url);
            // Only web addresses are loaded; other schemes (the app's redirect) end here.
            return !(url.startsWith("http://") || url.startsWith("https://"));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            notifyNavigation(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            updateNavigation();
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            sLogger.debug("Client certificate requested by {}", request.getHost());
            WebViewAuth.onReceivedClientCertRequest(request);
        }
    }
}
