package com.safedk.android.analytics.brandsafety.creatives.discoveries;

import android.webkit.WebView;

import com.safedk.android.analytics.brandsafety.creatives.AdNetworkDiscovery;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Parks JavaScript interfaces added while no discovery exists for their SDK, until one is
 * registered.
 */
public class PendingJavascriptInterfaces {
    /**
     * Weak keys: parked interfaces go when their WebView is collected.
     */
    private static final Map<WebView, List<Object>> pending = Collections.synchronizedMap(new WeakHashMap<WebView, List<Object>>());

    public static void add(WebView webView, Object javascriptInterface) {
        pending.computeIfAbsent(webView, key -> new CopyOnWriteArrayList<>()).add(javascriptInterface);
    }

    /**
     * Hands the parked interfaces whose class lies in the discovery's SDK package to it, and drops
     * them.
     */
    public static void registerPending(AdNetworkDiscovery discovery) {
        // Iterating a synchronizedMap view needs its lock held; holding it also keeps add from
        // changing the map mid-loop.
        synchronized (pending) {
            for (Map.Entry<WebView, List<Object>> entry : pending.entrySet()) {
                for (Object javascriptInterface : entry.getValue()) {
                    // Plain string prefix test: package com.ad also matches com.adx.Bridge.
                    if (javascriptInterface.getClass().getName().startsWith(discovery.getSdkPackage())) {
                        discovery.registerJavascriptInterface(entry.getKey(), javascriptInterface);
                        // Removing inside the loop works because the list is copy-on-write and the
                        // loop walks a snapshot; emptied lists stay in the map.
                        entry.getValue().remove(javascriptInterface);
                    }
                }
            }
        }
    }
}
