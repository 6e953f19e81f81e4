/*
 * Bridges OkHttp's cookie handling to the WebView cookie store: cookies from each response are
 * written into the CookieManager under the response URL and flushed, and each request reads back
 * the manager's cookie string for its URL and parses it into OkHttp cookies.
 */
package com.sap.cloud.mobile.foundation.networking;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Cookie jar backed by the WebView's {@link CookieManager}, so that HTTP calls and web views
 * (sign-in pages) share their cookies.
 */
public class WebkitCookieJar implements CookieJar {

    private final CookieManager mCookieManager;

    public WebkitCookieJar() {
        // The public constructor uses the process-wide CookieManager; the package-private one
        // takes any manager, so another instance can be supplied.
        this(CookieManager.getInstance());
    }

    WebkitCookieJar(CookieManager cookieManager) {
        mCookieManager = cookieManager;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        String urlString = url.toString();
        for (Cookie cookie : cookies) {
            mCookieManager.setCookie(urlString, cookie.toString());
        }
        // Flushing after the loop writes all cookies of one response to persistent storage in a
        // single step.
        mCookieManager.flush();
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        // getCookie returns only name=value pairs joined by "; ", without domain, path or expiry;
        // null or empty means the URL has no cookies.
        String cookieHeader = mCookieManager.getCookie(url.toString());
        if (cookieHeader == null || cookieHeader.isEmpty()) {
            return Collections.emptyList();
        }
        List<Cookie> cookies = new ArrayList<>();
        // A header "a=1; b=2" yields two cookies scoped to the request URL's host; a piece that
        // Cookie.parse rejects comes back null and is skipped.
        for (String pair : cookieHeader.split(";")) {
            Cookie cookie = Cookie.parse(url, pair.trim());
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }
}
