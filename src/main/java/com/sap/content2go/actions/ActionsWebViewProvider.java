/*
 * Keeps one web view with its JavaScript bridge preloaded, so callers can receive a ready view
 * without waiting for loading. The provider is reached through a weakly held static reference and
 * built on first request. When loading completes, a waiting listener receives the bridge and view
 * and a fresh view starts loading for the next request. A request made before loading finishes
 * stores its listener until then.
 */
package com.sap.content2go.actions;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sap.content2go.app.AppExecutors;
import com.sap.content2go.logging.LogModel;
import com.sap.content2go.model.repositories.RepositoriesHelper;

import java.lang.ref.WeakReference;

class ActionsWebViewProvider {
    private WebView mWebView;
    /**
     * Weak, so the provider can be collected once no caller holds it; getInstance then builds a
     * new one and starts loading its view.
     */
    private static WeakReference<ActionsWebViewProvider> sWebViewProviderReference;
    private NotifyWebViewReady mUi5LoadListener;
    private boolean mSapUI5LoadComplete = false;
    private ActionsJsBridge mBridge;

    private ActionsWebViewProvider() {
        /* intentionally empty */
    }

    static ActionsWebViewProvider getInstance(Context context) {
        //Singleton instance of one instance of the web view
        ActionsWebViewProvider provider =
                sWebViewProviderReference == null ? null : sWebViewProviderReference.get();
        if (provider == null) {
            provider = new ActionsWebViewProvider();
            sWebViewProviderReference = new WeakReference<>(provider);
            provider.createNew(context);
        }
        return provider;
    }

    /**
     * Only the most recent listener is kept. The current view is detached from any parent first;
     * if it has already loaded, it is handed over at once and replaced by a new one.
     */
    void requestWebView(Context context, NotifyWebViewReady notifyWebViewReady) {
        mUi5LoadListener = notifyWebViewReady;
        if (mWebView != null) {
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }

            if (mSapUI5LoadComplete) {
                notifyWebViewReady.onReady(mBridge, mWebView);
                recycled(context);
            }
        } else {
            createNew(context);
        }
    }

    /**
     * Clearing the listener and load flag keeps the view just handed out from going to another
     * caller before the new one is ready.
     */
    private void recycled(Context context) {
        mUi5LoadListener = null;
        mSapUI5LoadComplete = false;
        createNew(context);
    }

    /**
     * WebView must be created on the main thread, so construction and the load request run inside
     * the main-thread helper; the view and bridge fields are replaced only when that runs.
     */
    private void createNew(Context context) {
        AppExecutors.doOnMainThread(() -> {
            mWebView = new WebView(context);
            LogModel logModel = RepositoriesHelper.getLogModel(context);
            mBridge = new ActionsJsBridge(mWebView, logModel);

            mBridge.loadSapUi5( () -> {
                mSapUI5LoadComplete = true;
                if (mUi5LoadListener != null) {
                    mUi5LoadListener.onReady(mBridge, mWebView);
                    recycled(context);
                }
            });
        });
    }

    public interface NotifyWebViewReady {
        void onReady(ActionsJsBridge bridge, WebView webView);
    }
}
