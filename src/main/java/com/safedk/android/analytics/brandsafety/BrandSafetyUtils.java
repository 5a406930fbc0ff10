/*
 * Bridges an SDK's WebView and view events into the analytics. It builds view identifiers that
 * other managers use as map keys, sends WebView URL loads on to CreativeInfoManager, and remembers
 * the WebChromeClient class set on each WebView.
 */
package com.safedk.android.analytics.brandsafety;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class BrandSafetyUtils {
    //<WebView, class name of its WebChromeClient>
    private static final Map<WebView, String> chromeClients = Collections.synchronizedMap(new WeakHashMap<WebView, String>());

    /**
     * Identifies a view by its class name and identity hash; null for a null view.
     */
    public static String getViewIdentifier(View view) {
        // A null view gets a null identifier, and callers such as VideoEventsManager still store
        // and report it.
        if (view == null) {
            return null;
        }
        // For example, a WebView whose identity hash is 0x1a2b gives
        // "android.webkit.WebView@1a2b". Identity hashes can repeat, so two live views may share
        // an identifier.
        return view.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(view));
    }

    public static void reportUrlLoad(String sdkPackageName, String url, WebView webView) {
        // The URL is stored under the SDK package as a resource, whichever WebView loaded it.
        CreativeInfoManager.onResourceLoaded(sdkPackageName, webView, url);
    }

    public static void reportChromeClient(String sdkPackageName, WebView webView, WebChromeClient client) {
        // A null client is stored as a null class name, so getChromeClient returns null both then
        // and for a WebView never reported.
        chromeClients.put(webView, client != null ? client.getClass().getName() : null);
    }

    public static String getChromeClient(WebView webView) {
        return chromeClients.get(webView);
    }
}
