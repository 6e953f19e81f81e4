/*
 * Drives card rendering in a WebView running a local UI5 page. The constructor enables JavaScript
 * and exposes WebViewInterface to the page as "Android". Through it, the page reports load and
 * render status via message, reads card files as Base64 via getImage, and fetches business data
 * via getData, because the WebView's own network loads are blocked. renderSide posts a
 * startRendering call into the page. When a renderingDone message arrives, onRenderingComplete
 * draws the WebView into a bitmap and hands it to the listener. stop tears the WebView down on its
 * own thread and nulls mWebView and mListener under the bridge's lock, which message and
 * renderSide also take, so later calls turn into no-ops.
 */
package com.sap.content2go.rendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.sap.content2go.logging.LogModel;
import com.sap.content2go.model.FileSystemUtils;
import com.sap.content2go.model.NetworkingHelper;
import com.sap.content2go.model.SharedPrefsUtils;
import com.sap.content2go.model.json.JavaScriptMessage;
import com.sap.content2go.model.json.JsMessageAttributes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderingJsBridge {

    /**
     * onBitmapCaptured and bitmap-related failures arrive on the WebView's UI thread through post.
     * onSapUi5Loaded and status failures arrive on the thread that called message.
     */
    public interface JsBridgeListener {
        void onSapUi5Loaded();

        void onRenderingFailed();

        /**
         * Card has been rendered and is ready.
         *
         * @param bitmap                The card's bitmap.
         * @param messageAttributes     Meta data about the card.
         * @param finishedRenderingBack If true, the backImage was rendered and returned as an image.
         * @param backNeedsRendering    If true, the backImage needs rendering but was not returned as an image.
         */
        void onBitmapCaptured(Bitmap bitmap, final JsMessageAttributes messageAttributes,
                              boolean finishedRenderingBack, boolean backNeedsRendering);
    }

    /**
     * Its methods run on a WebView background thread, not the UI thread, which is why results are
     * posted back or guarded by the lock.
     */
    public class WebViewInterface {

        @android.webkit.JavascriptInterface
        public void message(String msg) {
            // The page must send a JSON object with a non-null command. For renderingDone it must
            // also include attributes with a non-null status.
            JavaScriptMessage jsMessage = new Gson().fromJson(msg, JavaScriptMessage.class);
            // This method can be called concurrently, so we need to guard against that.
            synchronized (RenderingJsBridge.this) {
                // After stop nulls mListener, ui5Loaded messages are silently ignored.
                if (jsMessage.command.equals("ui5Loaded") && mListener != null) {
                    // SAP UI5 has loaded so we start loading the UI
                    mListener.onSapUi5Loaded();

                } else if (jsMessage.command.equals("renderingDone")) {
                    // Rendering has ended, either successfully or with a failure
                    final JsMessageAttributes messageAttributes = jsMessage.attributes;
                    if (messageAttributes.status.equals("Fail")) {
                        sLogger.error("Rendering failed! Card ID: {} | Error: {}", messageAttributes.cardId, messageAttributes.errorMsg);

                        if (mListener != null) {
                            mListener.onRenderingFailed();
                        }
                    } else {
                        sLogger.debug("Finished rendering card. Card ID: {} | Group ID: {} | Back image {}", messageAttributes.cardId, messageAttributes.groupId, messageAttributes.backImage);

                        // Any backImage value other than null, "needsRendering" or "rendered"
                        // matches no branch, so neither a capture nor a callback follows.
                        if (messageAttributes.backImage == null) {
                            // No back image
                            onRenderingComplete(messageAttributes, false, false);
                        } else if (messageAttributes.backImage.equals("needsRendering")) {
                            // The back side still needs rendering
                            onRenderingComplete(messageAttributes, false, true);
                        } else if (messageAttributes.backImage.equals("rendered")) {
                            // The back side has been rendered already
                            onRenderingComplete(messageAttributes, true, false);
                        }
                    }
                }
            }
        }

        @android.webkit.JavascriptInterface
        public String getImage(String absolutePath) {
            byte[] bytes;
            FileInputStream fis = null;
            String result = "";
            try {
                File file = new File(absolutePath);
                // Only the card files are handed to the page, never another file of the app.
                if (!file.getCanonicalPath().startsWith(new File(mBaseUrl, "cards").getCanonicalPath() + File.separator)) {
                    sLogger.error("Refused to get an image outside the cards folder");
                    return result;
                }
                // A missing file has length 0 here, and the FileInputStream constructor then
                // throws FileNotFoundException, which the IOException handler catches.
                bytes = new byte[(int) file.length()];
                fis = new FileInputStream(file);
                // A short or empty read is only logged, and whatever the array holds is still
                // encoded.
                if (fis.read(bytes) <= 0) {
                    sLogger.error("Failed to positive number of bytes from image file");
                }
                // Base64.DEFAULT wraps the output with line breaks, so the page receives
                // multi-line Base64.
                result = Base64.encodeToString(bytes, Base64.DEFAULT);
            } catch (IOException ignored) {
                sLogger.error("IOException while trying to get image!");
            } finally {
                FileSystemUtils.safeClose(fis);
            }
            return result;
        }

        @JavascriptInterface
        public String getData(String path) {
            final CountDownLatch latch = new CountDownLatch(1);
            final String[] data = {null};

            NetworkingHelper.getBusinessData(path, new NetworkingHelper.Callback() {
                @Override
                public void onSuccess(String responseBody) {
                    data[0] = responseBody;
                    latch.countDown();
                }

                @Override
                public void onFailureOrBadResponse(boolean isNetworkFailure) {
                    sLogger.error("Error while waiting to fetch business data");
                    // The fallback is shaped like a response envelope with status 404, a JSON
                    // content-type header and an error object as the data string.
                    data[0] = "{\"status\": \"404\", \"headers\": {\"content-type\": \"application/json\"}, \"data\": \"{\\\"error\\\": \\\"Not found\\\"}\"}";
                    latch.countDown();
                }
            });

            try {
                // Waits with no timeout and returns only after a callback counts down or the
                // thread is interrupted.
                latch.await();
            } catch (InterruptedException e) {
                sLogger.error("Error while waiting to fetch business data");
                data[0] = "{\"status\": \"404\", \"headers\": {\"content-type\": \"application/json\"}, \"data\": \"{\\\"error\\\": \\\"Not found\\\"}\"}";
            }

            return data[0];
        }
    }

    private static final Logger sLogger = LoggerFactory.getLogger(RenderingJsBridge.class);

    /**
     * isUi5Loaded compares against this exact string, query included.
     */
    private static final String UI5_URL = "file:///android_asset/www/index.html?sap-ui-debug=false";
    private WebView mWebView;
    private JsBridgeListener mListener;
    private String mBaseUrl;
    private LogModel mLogModel;
    private String mLogLevel;

    /**
     * File access lets the asset page and card files load. Universal access from file URLs stays
     * off, and network loads are blocked, so data goes through getData instead.
     */
    public RenderingJsBridge(WebView webView, LogModel logModel, String baseUrl, JsBridgeListener listener) {
        mWebView = webView;
        mListener = listener;
        mBaseUrl = baseUrl;
        mLogModel = logModel;

        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setAllowFileAccessFromFileURLs(true);
        webViewSettings.setAllowUniversalAccessFromFileURLs(false);
        webViewSettings.setBlockNetworkLoads(true); // use native code for network loads
        webViewSettings.setAllowFileAccess(true);

        // The name "Android" is also the one stop removes.
        webView.addJavascriptInterface(new WebViewInterface(), "Android");
        webView.setVerticalScrollBarEnabled(false);
    }

    /**
     * The teardown is posted because WebView methods must run on its UI thread. A second stop
     * posted before the first runs is caught by the inner null check.
     */
    public void stop() {
        if (mWebView == null) {
            sLogger.debug("Received stop() message but web view is null, probably because already stopped. Exiting.");
            return;
        }

        mWebView.post(new Runnable() {
            @Override
            public void run() {
                synchronized (RenderingJsBridge.this) {
                    if (mWebView == null) {
                        return;
                    }
                    mWebView.removeJavascriptInterface("Android");
                    mWebView.clearHistory();
                    mWebView.clearCache(true);
                    mWebView.loadUrl("about:blank");
                    mWebView.onPause();
                    mWebView.pauseTimers();
                    mWebView.removeAllViews();
                    mWebView.destroyDrawingCache();
                    // Pause all layout, parsing, and JavaScript timers for all webviews.
                    mWebView.pauseTimers();
                    mWebView.destroy();
                    // Every other method checks mWebView for null, so clearing it here turns them
                    // into no-ops.
                    mWebView = null;
                    // Null out the listener so no callbacks get called
                    mListener = null;
                }
            }
        });
    }

    public void loadSapUi5() {
        if (mWebView != null)
            mWebView.loadUrl(UI5_URL);
    }

    /**
     * Becomes false after stop, or once the WebView has navigated away from UI5_URL.
     */
    public boolean isUi5Loaded() {
        return mWebView != null && UI5_URL.equals(mWebView.getUrl());
    }

    /**
     * Rendering a card's Front or Back side.
     * See onBitmapCaptured() for how callbacks work.
     */
    public synchronized void renderSide(String cardId, ArrayList<String> data, String parameters,
                                        String models, String status, boolean isBack) {

        // The early return and the posted recheck both run under the bridge lock, so a stop
        // finishing between them is still caught.
        if (mWebView == null) {
            sLogger.debug("Skipping rendering side because stopped");
            return;
        }

        // Elements are joined unchanged, so each must already be a JSON value. For example,
        // "{\"a\":1}" and "2" give [{"a":1},2], and an empty list gives [].
        StringBuilder dataBuilder = new StringBuilder("[");
        for(int i=0; i < data.size(); i++) {
            dataBuilder.append(data.get(i));
            if (i < data.size() - 1) {
                dataBuilder.append(",");
            }
        }
        dataBuilder.append("]");
        // Gson quotes and escapes the string as a JS literal, and a null id becomes null.
        final String cardIdStr = new Gson().toJson(cardId);
        // The base URL is wrapped in single quotes with a trailing slash and no escaping, so "/x"
        // becomes '/x/'.
        final String baseUrlStr = "'" + mBaseUrl + "/'";

        // Build up data object
        final String dataJsonString = dataBuilder.toString();
        final String statusStr = new Gson().toJson(status);
        final String isBackStr = isBack ? "'back'" : "'front'";
        // The log level is fetched once and then reused
        if (mLogLevel == null) {
            mLogLevel = "'" + mLogModel.getServerLogLevel() + "'";
        }
        // evaluateJavascript must run on the UI thread, and stop may have run between this call
        // and the posted task.
        mWebView.post(() -> {
            if (mWebView == null) {
                sLogger.debug("Skipping rendering side because stopped");
                return;
            }
            // parameters and models are inserted verbatim, so they must be valid JS expressions.
            // The argument order must match the page's startRendering.
            String call = "startRendering(" + cardIdStr + "," + baseUrlStr + "," + dataJsonString + "," + parameters + "," + models +
                    "," + statusStr + "," + isBackStr + "," + mLogLevel + ");";
            // The return value is ignored. Completion is reported separately through a
            // renderingDone message.
            mWebView.evaluateJavascript(call, null);
        });
    }

    /**
     * Called when a side has finished rendering.
     * Captures the web view as a bitmap and passes it to the listener.
     */
    private void onRenderingComplete(final JsMessageAttributes messageAttributes,
                                     final boolean finishedRenderingBack, final boolean backNeedsRendering) {

        // Reached from message while the bridge lock is held. The capture itself is posted and
        // runs outside that lock.
        if (mWebView == null) {
            sLogger.debug("Skipping bitmap capture because stopped");
            return;
        }

        // ...and capture the image:
        mWebView.post(() -> {

            // Both are rechecked because stop clears them in its own posted task.
            if (mWebView == null || mListener == null) {
                sLogger.debug("Skipping bitmap capture because stopped");
                return;
            }
            // UNSPECIFIED specs let the WebView report its full content size. layout then keeps
            // its current on-screen bounds.
            mWebView.measure(View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED));
            mWebView.layout(mWebView.getLeft(), mWebView.getTop(), mWebView.getRight(),
                    mWebView.getBottom());
            // NOTE: Some OpenGL versions won't render anything past the max texture size
            final int MaxAllowedHeight = Math.min(mWebView.getMeasuredHeight(), SharedPrefsUtils.getOpenGlMaxTextureSize());
            // The bitmap is no wider than the screen
            final int MaxAllowedWidth = Math.min(SharedPrefsUtils.getScreenWidth(), mWebView.getMeasuredWidth());
            // For example, a measured height of 5000 with a texture limit of 4096 and a width of
            // 1080 on a 1080-wide screen gives a 1080x4096 bitmap. If either side is 0, no
            // listener callback is made.
            if (MaxAllowedWidth > 0 && MaxAllowedHeight > 0) {
                Bitmap bitmap = Bitmap.createBitmap(MaxAllowedWidth, MaxAllowedHeight, Bitmap.Config.ARGB_8888);

                if (bitmap == null) {
                    sLogger.error("Failed to create card image! Bitmap is null.");
                    mListener.onRenderingFailed();
                    return;
                }

                Canvas canvas = new Canvas(bitmap);
                // Content beyond the clipped bounds is cut off the captured card.
                canvas.clipRect(0, 0, MaxAllowedWidth, MaxAllowedHeight);
                mWebView.draw(canvas);

                // Pass the bitmap to the listener.
                if (bitmap.getWidth() > 0
                        && bitmap.getHeight() > 0) {
                    // Runs on the UI thread with the flags exactly as message derived them from
                    // backImage.
                    mListener.onBitmapCaptured(bitmap,
                            messageAttributes, finishedRenderingBack,
                            backNeedsRendering);
                } else {
                    sLogger.error("Failed to create card image! Bitmap has width or height <=0.");
                    mListener.onRenderingFailed();
                }
            }
        });
    }
}
