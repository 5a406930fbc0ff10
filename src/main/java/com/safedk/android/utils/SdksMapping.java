/*
 * Maps an SDK package to its main package, using the main_sdk_package setting of that package's
 * discovery.
 */
package com.safedk.android.utils;

import com.safedk.android.analytics.brandsafety.creatives.AdNetworkConfiguration;
import com.safedk.android.analytics.brandsafety.creatives.AdNetworkDiscovery;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;

public class SdksMapping {
    /**
     * Returns the main SDK package that sdkPackage's settings name, else sdkPackage itself.
     */
    public static String getMainSdkPackage(String sdkPackage) {
        AdNetworkDiscovery discovery = CreativeInfoManager.getAdNetworkDiscovery(sdkPackage);
        // Null when no discovery is registered for the package or its settings lack the key.
        String mainSdkPackage = discovery != null ? discovery.getConfiguration().getString(AdNetworkConfiguration.MAIN_SDK_PACKAGE) : null;
        return mainSdkPackage != null ? mainSdkPackage : sdkPackage;
    }
}
