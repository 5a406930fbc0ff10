/*
 * Checks the WebView bridges. Each one passes the call on to the real WebView, seen through
 * Robolectric's ShadowWebView, and then registers the ad id that ad_id_pattern finds in the loaded
 * URL, HTML or script. The bridges also keep the loaded content and the SDK package for each
 * WebView and record loaded URLs as resources. The discovery under test is the one for the empty
 * package key, fetched after each restart.
 */
package com.safedk.android;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.creatives.AdNetworkDiscovery;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.SafeDKWebAppInterface;
import com.safedk.android.internal.partials.NetworkBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** What an SDK loads into its WebViews and the hooks it sets on them. */
@RunWith(RobolectricTestRunner.class)
public class WebViewBridgeTest {
    private AdNetworkDiscovery discovery;

    @Before
    public void start() throws Exception {
        TestSupport.start(TestSupport.CONFIG);
        // It is fetched after start so that it is the discovery created by this start.
        discovery = CreativeInfoManager.getAdNetworkDiscovery("");
    }

    private static WebView webView() {
        return new WebView(RuntimeEnvironment.getApplication());
    }

    @Test
    public void urlLoadsAreLoadedRecordedAndTheirAdIdRegistered() throws Exception {
        WebView plain = webView();
        String url = "https://ads.example.com/show?adId=plain1";
        NetworkBridge.webviewLoadUrl(plain, url);
        WebView withHeaders = webView();
        String headersUrl = "https://ads.example.com/show?adId=headers2";
        Map<String, String> headers = Collections.singletonMap("X-Ad", "1");
        NetworkBridge.webviewLoadUrl(withHeaders, headersUrl, headers);

        assertEquals(url, shadowOf(plain).getLastLoadedUrl());
        assertEquals(headersUrl, shadowOf(withHeaders).getLastLoadedUrl());
        // The extra headers are passed on unchanged to the real loadUrl.
        assertEquals(headers, shadowOf(withHeaders).getLastAdditionalHttpHeaders());
        assertEquals("plain1", discovery.getAdId(plain));
        assertEquals("headers2", discovery.getAdId(withHeaders));
        // Ad ids and loaded content are checked without waiting, so the bridge sets them before it
        // returns.
        assertEquals(url, SafeDKWebAppInterface.getLoadedContent(plain));
        assertEquals(headersUrl, SafeDKWebAppInterface.getLoadedContent(withHeaders));
        // URL resources are recorded on another thread, so this check waits for them.
        TestSupport.await(() -> CreativeInfoManager.getResources("").containsAll(Arrays.asList(url, headersUrl)));

        WebView script = webView();
        NetworkBridge.webviewLoadUrl(script, "javascript:load('adId=script3')");
        assertEquals("javascript:load('adId=script3')", shadowOf(script).getLastLoadedUrl());
        // A javascript: URL is loaded but is not treated as a page: it gets no ad id even though
        // it matches the pattern, and no content or resource is kept.
        assertNull(discovery.getAdId(script));
        assertNull(SafeDKWebAppInterface.getLoadedContent(script));
        assertFalse(CreativeInfoManager.getResources("").contains("javascript:load('adId=script3')"));
    }

    @Test
    public void htmlLoadsAreLoadedAndTheirAdIdRegistered() {
        WebView withBase = webView();
        String html = "<a href='https://ads.example.com/click?adId=html1'>ad</a>";
        // The null history URL is passed on as it is, alongside the base URL.
        NetworkBridge.webviewLoadDataWithBaseURL(withBase, "https://ads.example.com/", html, "text/html", "UTF-8", null);
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(withBase).getLastLoadDataWithBaseURL();
        assertEquals("https://ads.example.com/", loaded.baseUrl);
        assertEquals(html, loaded.data);
        // The ad id is taken from the HTML body, not from the base URL.
        assertEquals("html1", discovery.getAdId(withBase));
        assertEquals(html, SafeDKWebAppInterface.getLoadedContent(withBase));

        WebView plain = webView();
        String data = "<img src='https://ads.example.com/pixel?adId=data2'>";
        NetworkBridge.webviewLoadData(plain, data, "text/html", "UTF-8");
        assertEquals(data, shadowOf(plain).getLastLoadData().data);
        assertEquals("data2", discovery.getAdId(plain));
        // The SDK package kept for the WebView is the empty package here.
        assertEquals("", SafeDKWebAppInterface.getSdkPackage(plain));
    }

    @Test
    public void javascriptInterfacesAreAddedAndRegistered() {
        WebView webView = webView();
        Object javascriptInterface = new Object();
        NetworkBridge.webviewAddJavascriptInterface(webView, javascriptInterface, "sdk");
        assertSame(javascriptInterface, shadowOf(webView).getJavascriptInterface("sdk"));
        assertEquals(Collections.singletonList(javascriptInterface), discovery.getJavascriptInterfaces(webView));
    }

    @Test
    public void chromeClientIsSetAndKept() {
        WebView webView = webView();
        WebChromeClient client = new WebChromeClient() {
        };
        NetworkBridge.webviewSetWebChromeClient(webView, client);
        assertSame(client, shadowOf(webView).getWebChromeClient());
        // The client is kept as its class name, here the binary name of the anonymous subclass.
        assertEquals(client.getClass().getName(), BrandSafetyUtils.getChromeClient(webView));
    }

    @Test
    public void evaluatedScriptIsRunAndItsAdIdRegistered() {
        WebView webView = webView();
        String script = "render('adId=js1')";
        // A null result callback is accepted and the script still runs.
        NetworkBridge.webViewEvaluateJavaScript(webView, script, null);
        assertEquals(script, shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals("js1", discovery.getAdId(webView));
    }
}
