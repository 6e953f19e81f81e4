/*
 * Connects a WebView running a bundled HTML page with Java. It configures the WebView, exposes a
 * WebViewInterface to JavaScript as "Android", loads the page, and starts parameter rendering by
 * calling the page's startRendering with JSON-encoded arguments. It then turns the page's JSON
 * messages back into listener calls. loadSapUi5 loads the page, which reports ui5Loaded when
 * ready. stop tears the WebView down on the WebView's thread. stop, renderActionParameters and the
 * renderingDone handler synchronize on the bridge, because the JavaScript interface is called on a
 * background thread.
 */
package com.sap.content2go.actions;

import android.graphics.Color;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.sap.content2go.logging.LogModel;
import com.sap.content2go.model.json.JavaScriptMessage;
import com.sap.content2go.model.json.JsMessageAttributes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionsJsBridge {

    private static final Logger sLogger = LoggerFactory.getLogger(ActionsJsBridge.class);

    /**
     * Set to null by stop; the methods check it first, so calls after stop leave the WebView
     * alone.
     */
    private WebView mWebView;
    private ActionsParametersRenderingDoneListener mListener;
    private UI5LoadListener mUI5LoadListener;
    /**
     * Read from mLogModel and quoted as a JS string literal on the first render, then reused for
     * every later render.
     */
    private String mLogLevel;
    private LogModel mLogModel;

    public interface ActionsParametersRenderingDoneListener {
        void onRenderingDone(boolean success, JSONObject parameters, String errorMsg);
    }

    public interface UI5LoadListener {
        void loadComplete();
    }

    public ActionsJsBridge(WebView webView, LogModel logModel) {
        mWebView = webView;
        mLogModel = logModel;
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        // JavaScript and file access let the local page load its scripts and the card files from
        // disk, while network loads are blocked.
        webSettings.setBlockNetworkLoads(true);
        webSettings.setAllowFileAccess(true);
        // Only methods annotated with @JavascriptInterface on this object can be called from the
        // page.
        mWebView.addJavascriptInterface(new WebViewInterface(), "Android");
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
    }

    public void stop() {
        if (mWebView == null) {
            sLogger.debug("Received stop() message but web view is null, probably because already stopped. Exiting.");
            return;
        }
        // WebView calls must run on the thread that created it, so teardown is posted. The null
        // check is repeated inside because two stop calls can both pass the outer one.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                synchronized(ActionsJsBridge.this) {
                    if (mWebView == null) {
                        return;
                    }
                    mWebView.removeJavascriptInterface("Android");
                    mWebView.clearHistory();
                    mWebView.clearCache(true);
                    mWebView.loadUrl("about:blank");
                    mWebView.onPause();
                    mWebView.removeAllViews();
                    mWebView.destroyDrawingCache();
                    mWebView.pauseTimers();
                    mWebView.destroy();
                    // Nulling the listener makes a late renderingDone message return early instead
                    // of reporting to a closed view.
                    mWebView = null;
                    mListener = null;
                }
            }
        });
    }

    public void loadSapUi5(UI5LoadListener listener) {
        // Stored before loading, because the page reports ui5Loaded later through message.
        mUI5LoadListener = listener;
        if (mWebView != null) {
            mWebView.loadUrl("file:///android_asset/www/action.html?sap-ui-debug=false");
        }
    }

    public synchronized void renderActionParameters(String cardId, String filesPath, ArrayList<String> odataObjects, String allCardParametersJSONString, String actionID, String instanceActionID, boolean instanceActionAllParametersArePredefinedValues, ActionsParametersRenderingDoneListener listener) {
        if (mWebView == null) {
            return;
        }

        // Stored before the early return below, so each call replaces the previous listener even
        // when the page is not involved.
        mListener = listener;

        if (instanceActionAllParametersArePredefinedValues) {
            // With every parameter predefined there is nothing to ask, so success is reported at
            // once, on the caller's thread, with null parameters.
            listener.onRenderingDone(true, null, null);
            return;
        }

        JSONArray odataObjectsArray = new JSONArray();
        for (int i = 0; i < odataObjects.size(); i++) {
            // Each OData string that parses as JSON is embedded as that value; text that fails to
            // parse is kept as a string and quoted when serialised.
            odataObjectsArray.put(parseJsonValue(odataObjects.get(i)));
        }
        final String odataObjectsJSONArray = String.valueOf(odataObjectsArray.toString());
        final String cardAndParameters = toJsonText(parseJsonValue(allCardParametersJSONString));

        // JSONObject.quote escapes quotes and backslashes so each value becomes a valid JS string
        // literal; String.valueOf turns a null id into the text "null", which is passed as the
        // literal "null".
        final String uiCorePath = JSONObject.quote(String.valueOf(cardId));
        final String filePath = JSONObject.quote(filesPath + "/");
        final String asyncActionId = JSONObject.quote(String.valueOf(actionID));
        final String instanceActionId = JSONObject.quote(String.valueOf(instanceActionID));

        if (mLogLevel == null) {
            mLogLevel = JSONObject.quote(String.valueOf(mLogModel.getServerLogLevel()));
        }

        mWebView.post(() -> {
            // Checked again on the WebView thread because stop may have run after the check at the
            // top.
            if (mWebView != null) {
                mWebView.evaluateJavascript("startRendering(" + uiCorePath + "," + filePath + "," + odataObjectsJSONArray + "," + cardAndParameters + "," + asyncActionId + "," + instanceActionId + "," + mLogLevel + ");", null);
            }
        });
    }

    /**
     * Returns JSONObject.NULL for null, which toJsonText prints as the literal null; otherwise
     * returns the first JSON value read, or the text unchanged if parsing throws.
     */
    private static Object parseJsonValue(String text) {
        if (text == null) {
            return JSONObject.NULL;
        }
        try {
            return new JSONTokener(text).nextValue();
        } catch (JSONException e) {
            return text;
        }
    }

    private static String toJsonText(Object value) {
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        return String.valueOf(value);
    }

    public class WebViewInterface {

        @JavascriptInterface
        public void message(String messageStr) {
            Gson gson = new Gson();
            JavaScriptMessage message = gson.fromJson(messageStr, JavaScriptMessage.class);
            String command = message.command;

            // Commands other than the two handled below are ignored.
            switch (command) {
                case "ui5Loaded":
                    sLogger.debug("UI5 for actions loaded successfully");
                    if (mUI5LoadListener != null) {
                        mUI5LoadListener.loadComplete();
                    }
                    break;

                case "renderingDone": {
                    // Holding the lock keeps stop from clearing mListener between the null check
                    // and the call.
                    synchronized(ActionsJsBridge.this) {
                        if (mListener == null) {
                            // it means that the user may have exited from the action view before its loading was complete
                            return;
                        }
                        if (message.attributes != null) {
                            JsMessageAttributes attributes = message.attributes;
                            String result = attributes.result;
                            // For "OK", the raw message is parsed again with org.json, because the
                            // listener takes a JSONObject; a parse failure still reports success,
                            // with null parameters. "ERROR" passes the page's errorMsg, and any
                            // other result fails with no message.
                            if (result.equals("OK")) {
                                JSONObject params;
                                try {
                                    JSONObject jsonObject = new JSONObject(messageStr);
                                    params = jsonObject.getJSONObject("attributes").getJSONObject("parameters");
                                } catch (JSONException e) {
                                    sLogger.error("JSONException while getting action parameters");
                                    params = null;
                                }
                                mListener.onRenderingDone(true, params, null);
                            } else if (result.equals("ERROR")) {
                                sLogger.error("Error occurred in web layer processing");
                                mListener.onRenderingDone(false, null, attributes.errorMsg);
                            } else {
                                mListener.onRenderingDone(false, null, null);
                            }
                        } else {
                            // rendering done, no parameters to show
                            mListener.onRenderingDone(true, null, null);
                        }
                        break;
                    }
                }
            }
        }
    }
}
