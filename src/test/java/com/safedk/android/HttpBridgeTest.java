/*
 * Makes real HTTP calls to a local TestSupport.Server, which answers every path with 200 and BODY.
 * The calls go through NetworkBridge wrappers for HttpURLConnection, OkHttp and Retrofit. Each
 * test checks that the real result still comes back, that bodies land in CreativeInfoManager
 * contents and that successful URLs land in its resources. The tests also look into the bridge's
 * shared maps. connectionStreams holds a connection while its input stream is open.
 * requestInfoById is keyed by System.identityHashCode of a request or body. A new server is made
 * before each test and stopped after it.
 */
package com.safedk.android;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.partials.NetworkBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okio.BufferedSource;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** URLConnection, OkHttp and Retrofit calls to a local server. */
@RunWith(RobolectricTestRunner.class)
public class HttpBridgeTest {
    /**
     * This is the body the server sends for every path; tests count it in the content list.
     */
    private static final String BODY = "{\"creative\": \"banner\"}";
    private TestSupport.Server server;

    /**
     * The path "ad" is resolved against the base URL server.url("/"), so every call targets
     * server.url("/ad").
     */
    interface AdService {
        @GET("ad")
        Call<ResponseBody> ad();
    }

    @Before
    public void start() throws Exception {
        TestSupport.start(TestSupport.CONFIG);
        server = new TestSupport.Server(200, BODY);
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void urlConnectionBodyIsReadAndRecordedOnceWhetherClosedOrDisconnected() throws Exception {
        // The copies of BODY already recorded are counted first, so the checks below measure only
        // what this test adds.
        int recorded = Collections.frequency(CreativeInfoManager.getContents(""), BODY);
        HttpURLConnection closed = open("/closed");
        try (InputStream in = NetworkBridge.urlConnectionGetInputStream(closed)) {
            // While its input stream is open, the connection stays in connectionStreams.
            assertTrue(NetworkBridge.connectionStreams.containsKey(closed));
            assertEquals(BODY, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Closing the stream removes the entry and records the body once, so the count rises by
        // exactly one.
        assertFalse(NetworkBridge.connectionStreams.containsKey(closed));
        assertEquals(recorded + 1, Collections.frequency(CreativeInfoManager.getContents(""), BODY));

        HttpURLConnection disconnected = open("/disconnected");
        InputStream in = NetworkBridge.urlConnectionGetInputStream(disconnected);
        in.readAllBytes();
        // Here disconnect comes before close. It also drops the entry, and the later close must
        // not record the body again, so the total rises by two rather than three.
        NetworkBridge.httpUrlConnectionDisconnect(disconnected);
        assertFalse(NetworkBridge.connectionStreams.containsKey(disconnected));
        in.close();
        assertEquals(recorded + 2, Collections.frequency(CreativeInfoManager.getContents(""), BODY));

        try (TestSupport.Server missing = new TestSupport.Server(404, "")) {
            HttpURLConnection failed = (HttpURLConnection) new URL(missing.url("/missing")).openConnection();
            // HttpURLConnection throws on an error status when the input stream is requested, and
            // the bridge lets that IOException propagate.
            assertThrows(IOException.class, () -> NetworkBridge.urlConnectionGetInputStream(failed));
        }
    }

    @Test
    public void urlConnectionRequestBodyReachesTheServerAndIsRecorded() throws Exception {
        HttpURLConnection connection = open("/report");
        // Without doOutput, HttpURLConnection refuses to hand out an output stream.
        connection.setDoOutput(true);
        try (OutputStream out = NetworkBridge.urlConnectionGetOutputStream(connection)) {
            out.write("impression=1".getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code completes the request, and after that the server has stored
        // the body it received.
        assertEquals(200, connection.getResponseCode());
        assertEquals("impression=1", server.received);
        assertTrue(CreativeInfoManager.getContents("").contains("impression=1"));
    }

    @Test
    public void onlySuccessfulResponsesRecordTheirUrl() throws Exception {
        // A 200 response records its full URL as a resource.
        assertEquals(200, NetworkBridge.httpUrlConnectionGetResponseCode(open("/found")));
        assertTrue(CreativeInfoManager.getResources("").contains(server.url("/found")));
        try (TestSupport.Server missing = new TestSupport.Server(404, "")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(missing.url("/missing")).openConnection();
            // The 404 code is still returned to the caller, but the URL is not recorded.
            assertEquals(404, NetworkBridge.httpUrlConnectionGetResponseCode(connection));
            assertFalse(CreativeInfoManager.getResources("").contains(missing.url("/missing")));
        }
    }

    @Test
    public void okHttpResponseBodyIsReadThroughAndRecorded() throws Exception {
        okhttp3.Call call = new OkHttpClient().newCall(new Request.Builder().url(server.url("/okhttp")).build());
        try (okhttp3.Response response = NetworkBridge.okhttp3CallExecute(call)) {
            ResponseBody body = NetworkBridge.okhttp3Response_body(response);
            // The body's source is read through the bridge's wrapper.
            BufferedSource source = NetworkBridge.retrofitExceptionCatchingRequestBody_source(body);
            assertEquals(BODY, source.readUtf8());
            // After the source has been read to its end, no entry keyed by the body's identity
            // hash remains, even though the response is not yet closed.
            assertNull(NetworkBridge.requestInfoById.get(System.identityHashCode(body)));
        }
        // The body appears in contents once the response has been closed.
        assertTrue(CreativeInfoManager.getContents("").contains(BODY));
    }

    @Test
    public void retrofitCallsAreTrackedUnderTheirUrl() throws Exception {
        AdService service = new Retrofit.Builder().baseUrl(server.url("/")).build().create(AdService.class);
        Call<ResponseBody> executed = service.ad();
        Response<ResponseBody> response = NetworkBridge.retrofitCall_execute(executed);
        assertEquals(BODY, response.body().string());
        // The executed call is tracked under the identity hash of its request, with the full URL.
        assertEquals(server.url("/ad"), trackedUrl(executed));

        Call<ResponseBody> enqueued = service.ad();
        // The callback closes the body so the response is released.
        NetworkBridge.retrofitCall_enqueue(enqueued, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                response.body().close();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
        // This is checked right after enqueue without waiting for the callback, so the tracking
        // must happen when the call is enqueued.
        assertEquals(server.url("/ad"), trackedUrl(enqueued));

        // The raw OkHttp call built through the bridge carries the full URL of the Retrofit
        // method.
        okhttp3.Call rawCall = NetworkBridge.retrofitOKHTTPCall_createRawCall(service.ad());
        assertEquals(server.url("/ad"), rawCall.request().url().toString());
        // When reflection finds no method of that name, the failure is reported as an IOException.
        assertThrows(IOException.class, () -> NetworkBridge.invokeMethod("retrofit2.OkHttpCall", "noSuchMethod", service.ad(), null, null));
    }

    private HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL(server.url(path)).openConnection();
    }

    /**
     * The call is looked up by the identity hash of its request, the same key the bridge stores
     * under.
     */
    private static String trackedUrl(Call<?> call) {
        return NetworkBridge.requestInfoById.get(System.identityHashCode(call.request())).getUrl();
    }
}
