package com.safedk.android.analytics.brandsafety.creatives;

import android.webkit.WebView;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds and keeps the ad ids and JavaScript interfaces of one SDK's WebViews.
 */
public class AdNetworkDiscovery {
    private final String sdkPackage;
    private final AdNetworkConfiguration configuration;
    private final Pattern adIdPattern;
    private final Map<WebView, String> adIds = Collections.synchronizedMap(new WeakHashMap<WebView, String>());
    private final Map<WebView, List<Object>> javascriptInterfaces = Collections.synchronizedMap(new WeakHashMap<WebView, List<Object>>());

    public AdNetworkDiscovery(String sdkPackage, AdNetworkConfiguration configuration) {
        this.sdkPackage = sdkPackage;
        this.configuration = configuration;
        String pattern = configuration.getString(AdNetworkConfiguration.AD_ID_PATTERN);
        // Compiled once per discovery; an invalid pattern makes this constructor, and so
        // SafeDK.start, throw PatternSyntaxException.
        adIdPattern = pattern != null ? Pattern.compile(pattern) : null;
    }

    public String getSdkPackage() {
        return sdkPackage;
    }

    public AdNetworkConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Returns group 1 of the ad id pattern's first match in text, or null when there is no
     * pattern, no text or no match.
     */
    public String findAdId(String text) {
        if (adIdPattern == null || text == null) {
            return null;
        }
        Matcher matcher = adIdPattern.matcher(text);
        // The pattern needs a capturing group, or group(1) throws. Only the first match counts:
        // adId=(\w+) on "show?adId=abc123" gives "abc123".
        return matcher.find() ? matcher.group(1) : null;
    }

    public void registerAdId(WebView webView, String adId) {
        // A later id for the same WebView replaces the earlier one; entries go when the WebView is
        // collected.
        adIds.put(webView, adId);
    }

    public String getAdId(WebView webView) {
        return adIds.get(webView);
    }

    public void registerJavascriptInterface(WebView webView, Object javascriptInterface) {
        // Duplicates are kept; the copy-on-write list lets readers iterate while others add.
        javascriptInterfaces.computeIfAbsent(webView, key -> new CopyOnWriteArrayList<>()).add(javascriptInterface);
    }

    public List<Object> getJavascriptInterfaces(WebView webView) {
        List<Object> interfaces = javascriptInterfaces.get(webView);
        // Returns the stored list, not a copy, or an immutable empty list when there is none.
        return interfaces != null ? interfaces : Collections.emptyList();
    }

    /**
     * Returns the page to load in place of html; no ad network here changes pages.
     */
    public String transformHtml(WebView webView, String baseUrl, String html) {
        return html;
    }
}
