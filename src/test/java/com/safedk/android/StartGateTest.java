/*
 * Checks the start gate. Before SafeDK.start, the bridges still make the real file, decode and
 * addJavascriptInterface calls but record nothing. After start they record. The interface added
 * before start is kept and handed to the discovery that start creates.
 */
package com.safedk.android;

import android.webkit.WebView;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.partials.FilesBridge;
import com.safedk.android.internal.partials.NetworkBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs in a JVM of its own (see pom.xml), so the library starts here for the first time. */
@RunWith(RobolectricTestRunner.class)
public class StartGateTest {

    @Test
    public void bridgesOnlyMakeTheRealCallBeforeStartAndRecordAfterIt() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gate.txt");
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        Object javascriptInterface = new Object();

        // The stream is closed at once; opening it is enough to create the file.
        FilesBridge.fileOutputStreamCtor(file).close();
        NetworkBridge.stringInit("text".getBytes("UTF-8"), "UTF-8");
        NetworkBridge.webviewAddJavascriptInterface(webView, javascriptInterface, "sdk");
        // Making bridge calls does not start the library by itself.
        assertFalse(SafeDK.isInitialized());
        assertTrue(file.exists());
        // The real WebView call still happened even though nothing was recorded.
        assertSame(javascriptInterface, shadowOf(webView).getJavascriptInterface("sdk"));
        // Both lists are empty, so nothing from before start was stored and replayed later.
        assertTrue(CreativeInfoManager.getResources("").isEmpty());
        assertTrue(CreativeInfoManager.getContents("").isEmpty());

        TestSupport.start(TestSupport.CONFIG);
        // The interface added before start is handed to the new discovery.
        assertEquals(Collections.singletonList(javascriptInterface),
                CreativeInfoManager.getAdNetworkDiscovery("").getJavascriptInterfaces(webView));
        FilesBridge.fileOutputStreamCtor(file).close();
        NetworkBridge.stringInit("text".getBytes("UTF-8"), "UTF-8");
        // Only the write made after start appears, as a single path.
        assertEquals(Collections.singletonList(file.getPath()), CreativeInfoManager.getResources(""));
        assertEquals(Collections.singletonList("text"), CreativeInfoManager.getContents(""));
    }
}
