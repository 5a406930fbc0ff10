/*
 * Tests the rules under the bridges by calling the lower layers directly. These rules cover
 * per-SDK settings and their defaults, ad id extraction by regex, and the handing over of
 * JavaScript interfaces that were added before a discovery existed. They also cover stream
 * wrappers that record their text only once. Several tests restart the library with their own
 * configuration, keyed by SDK package name, so what a discovery holds depends on the most recent
 * start.
 */
package com.safedk.android;

import android.webkit.WebView;

import com.safedk.android.analytics.brandsafety.creatives.AdNetworkConfiguration;
import com.safedk.android.analytics.brandsafety.creatives.AdNetworkDiscovery;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.ConnectionStream;
import com.safedk.android.internal.partials.NetworkBridge;
import com.safedk.android.utils.SdksMapping;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import okio.Buffer;
import okio.BufferedSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules beneath the bridges. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void settingsFallBackToTheirDefaults() throws Exception {
        // Only two settings are given for com.sdk, and every other setting must fall back.
        TestSupport.start("{\"com.sdk\": {\"report_stop_on_media_player_release\": true, \"main_sdk_package\": \"com.sdk.main\"}}");
        AdNetworkConfiguration configuration = CreativeInfoManager.getAdNetworkDiscovery("com.sdk").getConfiguration();
        // When a key is missing, the configuration itself reads it as false.
        assertFalse(configuration.getBoolean(AdNetworkConfiguration.PROCESS_WEBVIEW_LOAD_URL));
        // A key that is set wins over the default passed by the caller, which is false here.
        assertTrue(CreativeInfoManager.getAdNetworkBooleanConfig("com.sdk", AdNetworkConfiguration.REPORT_STOP_ON_MEDIA_PLAYER_RELEASE, false));
        // For a missing key, the caller's default is returned, so true comes back even though the
        // configuration would say false.
        assertTrue(CreativeInfoManager.getAdNetworkBooleanConfig("com.sdk", AdNetworkConfiguration.PROCESS_WEBVIEW_LOAD_URL, true));
        // A package with no entry at all also gets the caller's default.
        assertTrue(CreativeInfoManager.isUrlTracked("com.unknown", AdNetworkConfiguration.REPORT_RESOURCE_ON_SUCCESS_RESPONSE, true));
        assertEquals("com.sdk.main", SdksMapping.getMainSdkPackage("com.sdk"));
        // A package with no mapping maps to itself.
        assertEquals("com.unknown", SdksMapping.getMainSdkPackage("com.unknown"));
    }

    @Test
    public void adIdIsFoundOnlyWithAPatternAndAMatch() throws Exception {
        AdNetworkDiscovery noPattern = new AdNetworkDiscovery("", new AdNetworkConfiguration(new JSONObject()));
        // With no ad_id_pattern, nothing is found, even in text that would match.
        assertNull(noPattern.findAdId("adId=abc"));
        // Group 1 captures the word characters after "adId=".
        AdNetworkDiscovery discovery = new AdNetworkDiscovery("", new AdNetworkConfiguration(new JSONObject("{\"ad_id_pattern\": \"adId=(\\\\w+)\"}")));
        assertNull(discovery.findAdId("creativeId=abc"));
        assertNull(discovery.findAdId(null));
        // Only the first match counts: the text yields "abc", not "def".
        assertEquals("abc", discovery.findAdId("x?adId=abc&adId=def"));
    }

    @Test
    public void pendingInterfacesGoOnlyToTheirOwnSdksDiscoveryAndOnlyOnce() throws Exception {
        // Only com.other is configured, but the interface object's class lives in java.lang.
        TestSupport.start("{\"com.other\": {}}");
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        Object javascriptInterface = new Object();
        NetworkBridge.webviewAddJavascriptInterface(webView, javascriptInterface, "sdk");
        // The com.other discovery must not receive an interface that does not belong to it.
        assertTrue(CreativeInfoManager.getAdNetworkDiscovery("com.other").getJavascriptInterfaces(webView).isEmpty());

        TestSupport.start("{\"java.lang\": {}}");
        // After a restart that configures java.lang, the pending interface is handed to that
        // discovery.
        assertEquals(Collections.singletonList(javascriptInterface),
                CreativeInfoManager.getAdNetworkDiscovery("java.lang").getJavascriptInterfaces(webView));
        // A further restart finds nothing pending, so each pending interface is handed over only
        // once.
        TestSupport.start("{\"java.lang\": {}}");
        assertTrue(CreativeInfoManager.getAdNetworkDiscovery("java.lang").getJavascriptInterfaces(webView).isEmpty());
    }

    @Test
    public void streamTextIsRecordedOnce() throws Exception {
        ConnectionStream in = new ConnectionStream("com.in", new ByteArrayInputStream("received".getBytes(StandardCharsets.UTF_8)));
        assertEquals("received", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        // Calling detach and then close still leaves a single record of the text.
        in.detach();
        in.close();
        assertEquals(Collections.singletonList("received"), CreativeInfoManager.getContents("com.in"));

        OutputStream out = CreativeInfoManager.wrapOutputStream("com.out", "http://127.0.0.1/", new ByteArrayOutputStream());
        out.write("sent".getBytes(StandardCharsets.UTF_8));
        out.close();
        // The second close must not record "sent" again.
        out.close();
        assertEquals(Collections.singletonList("sent"), CreativeInfoManager.getContents("com.out"));

        int bodyId = 7;
        // The entry is registered first so the wrapper has one to remove when it closes.
        NetworkBridge.requestInfoById.put(bodyId, new NetworkBridge.RequestInfo("com.source", "http://127.0.0.1/"));
        BufferedSource source = CreativeInfoManager.wrapResponseSource("com.source", "http://127.0.0.1/", new Buffer().writeUtf8("body"), bodyId);
        assertEquals("body", source.readUtf8());
        source.close();
        assertEquals(Collections.singletonList("body"), CreativeInfoManager.getContents("com.source"));
        // Closing the source removes the entry keyed by its body id.
        assertNull(NetworkBridge.requestInfoById.get(bodyId));
    }
}
