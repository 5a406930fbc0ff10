/*
 * Checks that the file and text bridges still do the real work and also record what passed through
 * them: paths written with FileOutputStream constructors, a finished Vungle download, and strings
 * decoded from bytes or parsed as JSON. Each test first starts the library with the shared
 * configuration. Records are then read back from CreativeInfoManager under the empty package key,
 * which is the only key that configuration defines. Paths and URLs go to the resource list, and
 * text goes to the content list.
 */
package com.safedk.android;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.partials.FilesBridge;
import com.safedk.android.internal.partials.NetworkBridge;
import com.vungle.warren.downloader.DownloadRequest;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Files an SDK writes or downloads, and text it decodes or parses. */
@RunWith(RobolectricTestRunner.class)
public class ContentBridgeTest {
    /**
     * This is the cache directory of the Robolectric application, and every file the tests write
     * is placed here.
     */
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    @Before
    public void start() throws Exception {
        // The library is restarted before each test, so each test runs under CONFIG.
        TestSupport.start(TestSupport.CONFIG);
    }

    @Test
    public void fileWritesThroughEachConstructorAreWrittenAndRecorded() throws Exception {
        File file = new File(dir, "creative.txt");
        // The first stream starts the file, and the second stream opens it with append set to
        // true, so the file must read "ab".
        write(FilesBridge.fileOutputStreamCtor(file), "a");
        write(FilesBridge.fileOutputStreamCtor(file.getPath(), true), "b");
        assertEquals("ab", read(file));
        // The constructor without the append flag truncates the file, so only "c" is left.
        write(FilesBridge.fileOutputStreamCtor(file.getPath()), "c");
        assertEquals("c", read(file));
        // Three constructor calls on one path give three equal entries, so the test expects
        // repeated paths to be kept rather than merged.
        assertEquals(3, Collections.frequency(CreativeInfoManager.getResources(""), file.getPath()));
    }

    @Test
    public void downloadedFileIsRecordedAndTheListenerCalled() {
        File file = new File(dir, "video.mp4");
        List<File> notified = new ArrayList<>();
        // The bridge must hand the same file to the listener it wraps. The resource is then
        // checked by its absolute path rather than by getPath.
        NetworkBridge.vungleFileDownloadCompleted((downloaded, request) -> notified.add(downloaded), file, new DownloadRequest());
        assertEquals(Arrays.asList(file), notified);
        assertTrue(CreativeInfoManager.getResources("").contains(file.getAbsolutePath()));
    }

    @Test
    public void decodedAndParsedTextIsRecorded() throws Exception {
        // The bridge must decode with the charset it is given: the accented character survives
        // UTF-8 here.
        assertEquals("décor", NetworkBridge.stringInit("décor".getBytes(StandardCharsets.UTF_8), "UTF-8"));
        assertEquals("banner", NetworkBridge.jsonObjectInit("{\"ad\": \"banner\"}").getString("ad"));
        // Contents come back in call order. The decoded string comes first, then the raw JSON
        // source text rather than any parsed form.
        assertEquals(Arrays.asList("décor", "{\"ad\": \"banner\"}"), CreativeInfoManager.getContents(""));
        // Malformed JSON still throws JSONException through the bridge, so callers see the same
        // failure as with a plain JSONObject.
        assertThrows(JSONException.class, () -> NetworkBridge.jsonObjectInit("{\"ad\": "));
    }

    /**
     * The try-with-resources closes the stream that the bridge returned, so the bytes reach the
     * file before it is read back.
     */
    private static void write(FileOutputStream out, String text) throws Exception {
        try (FileOutputStream stream = out) {
            stream.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
