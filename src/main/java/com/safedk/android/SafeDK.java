package com.safedk.android;

import com.safedk.android.analytics.brandsafety.creatives.AdNetworkConfiguration;
import com.safedk.android.analytics.brandsafety.creatives.AdNetworkDiscovery;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.analytics.brandsafety.creatives.discoveries.PendingJavascriptInterfaces;
import com.safedk.android.utils.Logger;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * The library's entry point. Nothing is recorded by the bridges until {@link #start} has run.
 */
public class SafeDK {
    private static final String TAG = "SafeDK";
    private static volatile SafeDK instance = null;
    private static volatile boolean initialized = false;

    private SafeDK() {
    }

    /**
     * Null until the first start.
     */
    public static SafeDK getInstance() {
        return instance;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Same flag as isInitialized.
     */
    public static boolean isEnabled() {
        return initialized;
    }

    /**
     * Starts the library with a configuration that maps each SDK package to that SDK's settings.
     * A later start replaces the configuration.
     */
    public static synchronized SafeDK start(JSONObject configuration) {
        Logger.d(TAG, "start, configuration = ", configuration);
        instance = new SafeDK();
        // Cleared first, so SDK packages missing from a later configuration lose their discovery.
        // Recorded resources and contents are kept.
        CreativeInfoManager.clearAdNetworkDiscoveries();
        Iterator<String> sdkPackages = configuration.keys();
        while (sdkPackages.hasNext()) {
            String sdkPackage = sdkPackages.next();
            AdNetworkDiscovery discovery = new AdNetworkDiscovery(sdkPackage,
                    new AdNetworkConfiguration(configuration.optJSONObject(sdkPackage)));
            CreativeInfoManager.registerAdNetworkDiscovery(discovery);
            // Parked interfaces go to the first discovery, in the order keys are returned, whose
            // package prefixes their class name.
            PendingJavascriptInterfaces.registerPending(discovery);
        }
        // Set only after every discovery is registered.
        initialized = true;
        return instance;
    }
}
