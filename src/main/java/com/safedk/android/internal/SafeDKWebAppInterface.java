/*
 * Remembers, per WebView, the SDK package that loaded it and the content it last loaded. The keys
 * are weak, so an entry goes when its WebView is collected.
 */
package com.safedk.android.internal;

import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps, per WebView, the SDK that loaded it and the URL or HTML it last loaded.
 */
public class SafeDKWebAppInterface {
    private static final Map<WebView, String> sdkPackages = Collections.synchronizedMap(new WeakHashMap<WebView, String>());
    private static final Map<WebView, String> loadedContents = Collections.synchronizedMap(new WeakHashMap<WebView, String>());

    public static void registerWebView(String sdkPackageName, WebView webView, String content, boolean flag) {
        sdkPackages.put(webView, sdkPackageName);
        // A later load replaces the content, so only the last URL or HTML is kept.
        loadedContents.put(webView, content);
    }

    public static String getSdkPackage(WebView webView) {
        return sdkPackages.get(webView);
    }

    public static String getLoadedContent(WebView webView) {
        return loadedContents.get(webView);
    }
}
