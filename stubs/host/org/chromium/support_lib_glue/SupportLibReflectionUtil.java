// Stand-in for the WebView APK's support-library glue, which the host's WebView lacks: it reports the dark-mode
// features and keeps each WebSettings' dark-mode flags, so androidx.webkit's WebSettingsCompat calls run.
package org.chromium.support_lib_glue;

import android.webkit.WebSettings;

import org.chromium.support_lib_boundary.util.Features;

import java.lang.reflect.InvocationHandler;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Looked up by androidx.webkit through the WebView class loader.
 */
public final class SupportLibReflectionUtil {

    private static final String[] FEATURES = {Features.ALGORITHMIC_DARKENING, Features.FORCE_DARK};
    private static final Map<WebSettings, InvocationHandler> sSettings = new WeakHashMap<>();

    private SupportLibReflectionUtil() {
    }

    /**
     * @return the provider factory, answering for WebViewProviderFactoryBoundaryInterface
     */
    public static InvocationHandler createWebViewProviderFactory() {
        InvocationHandler converter = (proxy, method, args) -> {
            if ("convertSettings".equals(method.getName())) {
                synchronized (sSettings) {
                    return sSettings.computeIfAbsent((WebSettings) args[0], s -> newSettings());
                }
            }
            return null;
        };
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    return FEATURES.clone();
                case "getWebkitToCompatConverter":
                    return converter;
                default:
                    return null;
            }
        };
    }

    /** Dark-mode flags of one WebSettings, answering for WebSettingsBoundaryInterface. */
    private static InvocationHandler newSettings() {
        Object[] state = {Boolean.FALSE, 1 /* WebSettingsCompat.FORCE_DARK_AUTO */};
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "setAlgorithmicDarkeningAllowed":
                    state[0] = args[0];
                    return null;
                case "isAlgorithmicDarkeningAllowed":
                    return state[0];
                case "setForceDark":
                    state[1] = args[0];
                    return null;
                case "getForceDark":
                    return state[1];
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }
}
