package com.sap.cloud.mobile.fiori.onboarding;

import android.webkit.WebView;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's WebView with a WebView APK installed: androidx.webkit finds the APK's support-library glue
 * (here the stand-in in stubs/) through the WebView class loader.
 */
@Implements(WebView.class)
public class ShadowWebViewWithApk extends ShadowWebView {

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return SupportLibReflectionUtil.class.getClassLoader();
    }
}
