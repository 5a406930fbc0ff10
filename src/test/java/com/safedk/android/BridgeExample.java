/*
 * Runs a file write, a network read and a WebView URL load through the bridges under Robolectric,
 * then prints what CreativeInfoManager recorded. start must come first, since the discovery looked
 * up at the end and the ad id pattern both come from its configuration. The network read uses a
 * local HttpServer, so no outside host is needed.
 */
package com.safedk.android;

import android.webkit.WebView;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.partials.FilesBridge;
import com.safedk.android.internal.partials.NetworkBridge;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The library at work, as an app's rewritten calls reach it: run with
 * mvn -B test -Dtest=BridgeExample
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeExample {

    @Test
    public void run() throws Exception {
        // Once the JSON escapes are undone, the pattern is adId=(\w+). Enabling
        // process_webview_load_url makes isUrlTracked return true for this package when asked
        // about that key.
        SafeDK.start(new JSONObject("{\"\": {\"process_webview_load_url\": true, \"ad_id_pattern\": \"adId=(\\\\w+)\"}}"));

        // An SDK writes a file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "creative.html");
        // try-with-resources closes the stream before the network part begins.
        try (FileOutputStream out = FilesBridge.fileOutputStreamCtor(file)) {
            out.write("<html>ad</html>".getBytes(StandardCharsets.UTF_8));
        }

        // An SDK reads a page from a local server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The response sets an exact content length, so the client sees the end of the body after
        // these bytes.
        server.createContext("/page", exchange -> {
            byte[] body = "{\"creative\": \"banner\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The local server was bound to port 0, which lets the system pick a free port. This line
        // reads back the port it chose.
        try (InputStream in = NetworkBridge.urlConnectionGetInputStream(
                new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/page").openConnection())) {
            // Reading to -1 and then closing matters here. A ConnectionStream, as returned by
            // wrapInputStream, records its text only on close or detach.
            while (in.read() != -1) {
            }
        } finally {
            server.stop(0);
        }

        // An SDK loads an ad into a WebView.
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        String adUrl = "https://ads.example.com/show?adId=abc123";
        // Applied to adUrl, findAdId with this pattern returns abc123.
        NetworkBridge.webviewLoadUrl(webView, adUrl);
        // URL loads on the main thread are reported in the background.
        for (int i = 0; i < 100 && !CreativeInfoManager.getResources("").contains(adUrl); i++) {
            Thread.sleep(20);
        }

        System.out.println("Resources loaded: " + CreativeInfoManager.getResources(""));
        System.out.println("Text received or sent: " + CreativeInfoManager.getContents(""));
        // getAdNetworkDiscovery returns null for an unregistered package, so this line relies on
        // start having registered this one.
        System.out.println("Ad id of the WebView: " + CreativeInfoManager.getAdNetworkDiscovery("").getAdId(webView));
    }
}
