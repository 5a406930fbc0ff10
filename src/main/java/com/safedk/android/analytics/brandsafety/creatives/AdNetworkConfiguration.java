package com.safedk.android.analytics.brandsafety.creatives;

import org.json.JSONObject;

/**
 * One SDK's settings, as given for its package in the configuration that SafeDK.start takes.
 */
public class AdNetworkConfiguration {
    /**
     * Keys read from one SDK's settings; they must match the configuration's JSON names exactly.
     */
    public static final String PROCESS_WEBVIEW_LOAD_URL = "process_webview_load_url";
    public static final String REPORT_RESOURCE_ON_SUCCESS_RESPONSE = "report_resource_on_success_response";
    public static final String REPORT_STOP_ON_MEDIA_PLAYER_RELEASE = "report_stop_on_media_player_release";
    public static final String AD_ID_PATTERN = "ad_id_pattern";
    public static final String MAIN_SDK_PACKAGE = "main_sdk_package";

    private final JSONObject settings;

    public AdNetworkConfiguration(JSONObject settings) {
        // Null settings become an empty object, so every getter returns its default instead of
        // throwing.
        this.settings = settings != null ? settings : new JSONObject();
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return settings.optBoolean(key, defaultValue);
    }

    /**
     * Returns the setting as a string, or null when the key is absent.
     */
    public String getString(String key) {
        // The null fallback lets callers tell an absent key apart.
        return settings.optString(key, null);
    }
}
