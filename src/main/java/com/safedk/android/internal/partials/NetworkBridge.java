/*
 * Sits between calling code and java.net connections, WebView loading, okhttp3/retrofit2 calls, an
 * asset download listener, and String and JSONObject construction, and forwards each call to the
 * real API. Before or after forwarding, it hands URLs, streams, HTML, scripts and text to
 * CreativeInfoManager, BrandSafetyUtils and SafeDKWebAppInterface, mostly only when
 * SafeDK.getInstance() exists and reports itself initialized. HttpURLConnection input streams that
 * come back wrapped as ConnectionStream are kept in connectionStreams until disconnect detaches
 * them. For okhttp3 and retrofit2, requestInfoById holds a RequestInfo keyed first by the
 * request's identity hash (set by execute, enqueue and createRawCall), then moved by
 * Response.body() to the body's identity hash, where ResponseBody.source() finds it to wrap the
 * source.
 */
package com.safedk.android.internal.partials;

import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.safedk.android.SafeDK;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.creatives.AdNetworkConfiguration;
import com.safedk.android.analytics.brandsafety.creatives.AdNetworkDiscovery;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.analytics.brandsafety.creatives.discoveries.PendingJavascriptInterfaces;
import com.safedk.android.analytics.reporters.CrashReporter;
import com.safedk.android.internal.SafeDKWebAppInterface;
import com.safedk.android.internal.ConnectionStream;
import com.safedk.android.utils.Logger;
import com.safedk.android.utils.SdksMapping;
import com.safedk.android.utils.annotations.SafeDKBridge;
import com.safedk.android.utils.annotations.SpecialBridgeMethod;
import com.safedk.android.utils.annotations.StaticAnalysis;
import com.safedk.android.utils.ThreadUtils;
import com.vungle.warren.downloader.AssetDownloadListener;
import com.vungle.warren.downloader.DownloadRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * SafeDK network bridge: calls to java.net, okhttp3, retrofit2 and WebView APIs are redirected
 * here so that ad creatives can be discovered.
 * </p>
 */

public class NetworkBridge {

    /**
     * Passed as the SDK package argument to the tracking calls and printed in logs as
     * SDK_PACKAGE_NAME.
     */
    private static final String emptyString = "";
    private static final String logTag = "SafeDKNetwork";
    /**
     * URLs that start with this prefix are treated as script commands, not page loads, and skip
     * URL reporting and WebView registration. They are still forwarded to the WebView.
     */
    public static final String javascriptPrefix = "javascript:";

    //<HttpURLConnection, ConnectionStream>
    public static ConcurrentHashMap<HttpURLConnection, ConnectionStream> connectionStreams =
            new ConcurrentHashMap<>();
    /**
     * Three worker threads used here to move URL-load reporting off the UI thread when
     * logWebviewLoadURLRequest is called from it.
     */
    static final ExecutorService executor = Executors.newFixedThreadPool(3);

    //<Call Instance ID, Request information>
    public static ConcurrentHashMap<Integer, RequestInfo> requestInfoById =
            new ConcurrentHashMap<>();

    /**
     * Per-request record for okhttp3/retrofit2 traffic: SDK package, current URL and a growing
     * body buffer. Instances live in requestInfoById, first under the identity hash of the request
     * and later under that of its response body.
     */
    public static class RequestInfo {
        private String sdkPackageName = null;
        private String url = null;
        private String responseBody = null;
        /**
         * Receives the bytes passed to appendBytes. Nothing in this class reads it except
         * getResponseBody.
         */
        private ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();

        public RequestInfo(String sdkPackage, String requestUrl) {
            sdkPackageName = sdkPackage;
            url = requestUrl;
        }

        public String getSdkPackageName() {
            return sdkPackageName;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Because the string is cached on the first call, bytes appended after that first call do
         * not appear in later results.
         */
        public String getResponseBody() {
            // The buffered bytes are converted to a string once and cached.
            if (responseBody == null) {
                // ByteArrayOutputStream.toString() decodes the bytes with the platform default
                // charset.
                responseBody = bodyBuffer.toString();
            }
            return responseBody;
        }

        /**
         * TextUtils.isEmpty treats null as empty, so both the package name and the URL must be
         * non-null and non-blank-length for this to return true.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(sdkPackageName) && !TextUtils.isEmpty(url);
        }

        /**
         * Only the first count bytes of curData are kept. For example, a 4096-byte read buffer
         * that got 1000 bytes is passed with count 1000 and adds just those. The long is narrowed
         * to int, and ByteArrayOutputStream throws IndexOutOfBoundsException if count is negative
         * or larger than the array.
         */
        public void appendBytes(byte[] curData, long count) {
            bodyBuffer.write(curData, 0, (int) count);
        }

        @Override
        public String toString() {
            return "Info{" + sdkPackageName + " " + url + "}";
        }

        /**
         * Lets the execute and enqueue bridges refresh the URL of an existing entry while keeping
         * its package name and buffered bytes.
         */
        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * Drops the connection's entry without calling detach on its stream, unlike
     * httpUrlConnectionDisconnect. Any exception, including ConcurrentHashMap's
     * NullPointerException for a null key, is logged and sent to CrashReporter instead of reaching
     * the caller.
     */
    public static void disposeOfConnectionToStreamMapping(HttpURLConnection connection) {
        try {
            connectionStreams.remove(connection);
        } catch (Throwable e) {
            Logger.e(logTag, "Caught exception", e);
            new CrashReporter().caughtException(e);
        }
    }

    @SafeDKBridge(className = "java.net.URLConnection", methodName = "getInputStream")
    @StaticAnalysis
    public static InputStream urlConnectionGetInputStream(
            URLConnection targetInstance) throws IOException {
        // This guard recurs in most bridges: when no instance exists or it is not yet initialized,
        // the real method runs with no wrapping, logging of state or tracking.
        if (!(SafeDK.getInstance() != null && SafeDK.getInstance().isInitialized())) {
            return targetInstance.getInputStream();
        }

        // The URL and headers are read before the stream is opened.
        String requestUrl = targetInstance.getURL().toString();
        Logger.d(logTag, "urlConnectionGetInputStream : ", requestUrl, ", isOnUiThread = ", ThreadUtils.isOnUiThread(), ", SDK_PACKAGE_NAME =  ", emptyString);
        Map<String, List<String>> headers = targetInstance.getHeaderFields();
        InputStream inputStream = null;
        // A failure to open the stream is logged and rethrown to the caller.
        try {
            inputStream = targetInstance.getInputStream();
        } catch (Throwable ex) {
            Logger.d(logTag, "Exception in urlConnectionGetInputStream : ", ex.getMessage());
            // Rethrowing the same object keeps the caller's error handling identical to a direct
            // getInputStream call. Nothing is wrapped or tracked on failure.
            throw ex;
        }
        // The raw stream, URL and headers go to CreativeInfoManager, which decides what to return.
        // The result may or may not be a ConnectionStream.
        InputStream wrapped = CreativeInfoManager.wrapInputStream(emptyString, requestUrl, inputStream, headers);
        // Both checks are needed: only HTTP connections whose stream came back as a
        // ConnectionStream are recorded, so httpUrlConnectionDisconnect can find and detach them.
        // Other URLConnection types, or streams returned unwrapped, are passed back untracked.
        if ((targetInstance instanceof HttpURLConnection) && (wrapped instanceof ConnectionStream)) {
            Logger.d(logTag, "following HttpURLConnection:", targetInstance, " and stream: ", wrapped);
            connectionStreams.put((HttpURLConnection) targetInstance, (ConnectionStream) wrapped);
            ((ConnectionStream) wrapped).attach((HttpURLConnection) targetInstance);
        }
        return wrapped;
    }

    @SafeDKBridge(className = "java.net.URLConnection", methodName = "getOutputStream")
    @StaticAnalysis
    public static OutputStream urlConnectionGetOutputStream(
            URLConnection targetInstance) throws IOException {
        if (!(SafeDK.getInstance() != null && SafeDK.getInstance().isInitialized())) {
            return targetInstance.getOutputStream();
        }
        // The real stream is opened first, so an IOException from getOutputStream reaches the
        // caller before any URL is read or wrapper built.
        OutputStream outputStream = targetInstance.getOutputStream();
        String requestUrl = targetInstance.getURL().toString();
        Logger.d(logTag, "urlConnectionGetOutputStream url=", requestUrl, ", isOnUiThread = ", ThreadUtils.isOnUiThread(), ", SDK_PACKAGE_NAME = ", emptyString);
        return CreativeInfoManager.wrapOutputStream(emptyString, requestUrl, outputStream);
    }

    /**
     * Invoked when getResponseCode method of java.net.HttpURLConnection class is invoked.
     *
     * @param targetInstance java.net.HttpURLConnection instance.
     * @return code of the HTTP response.
     */
    @SafeDKBridge(className = "java.net.HttpURLConnection", methodName = "getResponseCode")
    @StaticAnalysis
    public static int httpUrlConnectionGetResponseCode(HttpURLConnection targetInstance) throws IOException {
        // The real response code is fetched first, so its IOException propagates unchanged and the
        // code is logged even when tracking is off.
        int responseCode = targetInstance.getResponseCode();
        String url = null;
        if (targetInstance != null && targetInstance.getURL() != null) {
            url = targetInstance.getURL().toString();
        }
        Logger.d(logTag, "httpUrlConnectionGetResponseCode - sdk=", emptyString, ", response code= ", responseCode, ", url= ", url);
        if (!(SafeDK.getInstance() != null && SafeDK.getInstance().isInitialized())) {
            return responseCode;
        }
        // Only 2xx codes count as success. For example, 200 and 204 qualify, while 304 and 404
        // return with no resource report.
        if (responseCode >= 200 && responseCode < 300) {
            // onResourceLoaded is called only when CreativeInfoManager says success responses are
            // reported for this package under REPORT_RESOURCE_ON_SUCCESS_RESPONSE. It gets a null
            // second argument and the URL taken above, which is null if the connection had no URL.
            if (CreativeInfoManager.isUrlTracked(emptyString, AdNetworkConfiguration.REPORT_RESOURCE_ON_SUCCESS_RESPONSE, false)) {
                CreativeInfoManager.onResourceLoaded(emptyString, null, url);
            }
        }
        return responseCode;
    }

    /**
     * Invoked when disconnect method of java.net.HttpURLConnection class is invoked.
     *
     * @param targetInstance java.net.HttpURLConnection instance.
     */
    @SafeDKBridge(className = "java.net.HttpURLConnection", methodName = "disconnect")
    @StaticAnalysis
    public static void httpUrlConnectionDisconnect(HttpURLConnection targetInstance) {
        if (SafeDK.getInstance() != null && SafeDK.getInstance().isInitialized()) {
            try {
                Logger.d(logTag, "httpUrlConnectionDisconnect", ", isOnUiThread = ", ThreadUtils.isOnUiThread());
                // remove both unmaps the connection and returns its stream in one step, so the
                // stream is detached once and the map no longer holds the connection afterwards.
                ConnectionStream stream = connectionStreams.remove(targetInstance);
                if (stream != null) {
                    stream.detach();
                }
            } catch (Throwable ignore) {
                // no need to print or log anything.. we make sure we don't crash the client app.
            }
        }
        // The real disconnect runs whether or not tracking is initialized and even if detaching
        // threw, since that failure is swallowed above.
        targetInstance.disconnect();
    }

    /**
     * Filters out empty and script URLs, then hands the URL report to
     * logWebviewLoadUrlRequestImpl, on the executor when called from the UI thread and inline
     * otherwise.
     */
    public static void logWebviewLoadURLRequest(final String sdkPackageName,
                                                final WebView webview,
                                                final String url) {

        if (TextUtils.isEmpty(url) || url.startsWith(javascriptPrefix)) {
            Logger.d(logTag, "logWebviewLoadURLRequest loadUrl url is null or a javascript command : ", url);
            return;
        }
        // webview.getId() is evaluated before the initialization check, so a null WebView throws
        // here even when tracking is off.
        Logger.d("logWebviewLoadURLRequest webview", "loadUrl ", webview.getId(),
                ", webview class name=", webview.getClass().getCanonicalName(), ", WebView address : ", webview.toString(), ", isOnUiThread = ", ThreadUtils.isOnUiThread(), ", SDK_PACKAGE_NAME = ", emptyString);

        if (!(SafeDK.getInstance() != null && SafeDK.getInstance().isInitialized())) {
            return;
        }
        // On the UI thread the report is queued on the three-thread executor, so reportUrlLoad
        // does not run on the main thread. From any other thread it runs synchronously before this
        // method returns. The parameters are final so the anonymous Runnable can capture them.
        if (ThreadUtils.isOnUiThread()) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    logWebviewLoadUrlRequestImpl(sdkPackageName, webview, url);
                }
            });
        } else {
            logWebviewLoadUrlRequestImpl(sdkPackageName, webview, url);
        }
    }

    private static void logWebviewLoadUrlRequestImpl(String sdkPackageName, WebView webview, String urlAfterChangesFromCallback) {
        // Every Throwable is logged and sent to CrashReporter, so reporting failures never reach
        // the loadUrl caller or escape an executor task.
        try {
            Logger.d("logWebviewLoadURLRequestImpl webview", "loadUrl ", webview.getId(),
                    ", webview class name=", webview.getClass().getCanonicalName(), ", WebView address : ", webview.toString(), ", isOnUiThread = ", ThreadUtils.isOnUiThread(), ", SDK_PACKAGE_NAME = ", emptyString);
            Logger.d(logTag, "logWebviewLoadURLRequest: ", urlAfterChangesFromCallback);
            if (urlAfterChangesFromCallback != null) {
                BrandSafetyUtils.reportUrlLoad(sdkPackageName, urlAfterChangesFromCallback, webview);
            }
        } catch (Throwable e) {
            Logger.e(logTag, "caught exception", e);
            new CrashReporter().caughtException(e);
        }
    }

    /**
     * Bridge for loadUrl with extra headers. For a non-script URL it reports the load, may process
     * the URL as a creative, and registers the WebView, all before the real load starts.
     */
    @SafeDKBridge(className = "android.webkit.WebView", methodName = "loadUrl")
    @StaticAnalysis
    public static void webviewLoadUrl(final WebView targetInstance, final String url, Map<String, String> additionalHttpHeaders) {
        // targetInstance.toString() runs before the initialization check, so a null WebView throws
        // here regardless of tracking state.
        Logger.d(logTag, "webviewLoadUrl. url: ", url, ", WebView address : ", targetInstance.toString(),
                "  SDK_PACKAGE_NAME = ", emptyString);
        if (!(SafeDK.getInstance() != null && SafeDK.getInstance().isInitialized())) {
            targetInstance.loadUrl(url, additionalHttpHeaders);
            return;
        }
        // Empty and script URLs skip all tracking but still reach the real loadUrl below.
        if (TextUtils.isEmpty(url) || url.startsWith(javascriptPrefix)) {
            Logger.d(logTag, "webviewLoadUrl loadUrl url is null or a javascript command : ", url);
        } else {
            //capturing url
            logWebviewLoadURLRequest(emptyString, targetInstance, url);
            // processCreative runs only when a discovery exists for the package and its
            // configuration enables PROCESS_WEBVIEW_LOAD_URL. registerWebView runs for every
            // non-script URL whether or not that flag is set.
            final AdNetworkDiscovery discovery = CreativeInfoManager.getAdNetworkDiscovery(emptyString);
            if (discovery != null && discovery.getConfiguration().getBoolean(AdNetworkConfiguration.PROCESS_WEBVIEW_LOAD_URL)) {
                CreativeInfoManager.processCreative(url, null, targetInstance, emptyString);
            }
            SafeDKWebAppInterface.registerWebView(emptyString, targetInstance, url, true);
        }
        // The real load happens last, after tracking has recorded the URL, and it happens on every
        // path once tracking is initialized.
        targetInstance.loadUrl(url, additionalHttpHeaders);
    }

    /**
     * Same flow as the header-taking overload, without headers. The log label "webviewLoadUrl2"
     * tells the two overloads apart.
     */
    @SafeDKBridge(className = "android.webkit.WebView", methodName = "loadUrl")
    @StaticAnalysis
    public static void webviewLoadUrl(final WebView targetInstance, final String url) {
        Logger.d(logTag, "webviewLoadUrl2. url: ", url, ", WebView address : ", targetInstance.toString(),
                ", SDK_PACKAGE_NAME = ", emptyString);
        if (!(SafeDK.getInstance() != null && SafeDK.getInstance().isInitialized())) {
            targetInstance.loadUrl(url);
            return;
        }
        if (TextUtils.isEmpty(url) || url.startsWith(javascriptPrefix)) {
            Logger.d(logTag, "webviewLoadUrl2 loadUrl url is null or a javascript command : ", url);
        } else {
            logWebviewLoadURLRequest(emptyString, targetInstance, url);
            AdNetworkDiscovery discovery = CreativeInfoManager.getAdNetworkDiscovery(emptyString);
            if (discovery != null && discovery.getConfiguration().getBoolean(AdNetworkConfiguration.PROCESS_WEBVIEW_LOAD_URL)) {
                CreativeInfoManager.processCreative(url, null, targetInstance, emptyString);
            }
            SafeDKWebAppInterface.registerWebView(emptyString, targetInstance, url, true);
        }
        targetInstance.loadUrl(url);
    }

    /**
     * Bridge for loadDataWithBaseURL. processCreative gets both the base URL and the HTML, and
     * registerWebView gets the HTML itself in place of a URL.
     */
    @SafeDKBridge(className = "android.webkit.WebView", methodName = "loadDataWithBaseURL")
    @StaticAnalysis
    public static void webviewLoadDataWithBaseURL(final WebView targetInstance, final String baseUrl, String data,
                                                  String mimeType, String encoding, String historyUrl) {

        if (SafeDK.getInstance() != null && SafeDK.getInstance().isInitialized()) {
            Logger.d(logTag, "webviewLoadDataWithBaseURL: ", baseUrl, ", WebView address : ", targetInstance.toString(), ", isOnUiThread = ", ThreadUtils.isOnUiThread(), ", SDK_PACKAGE_NAME = ", emptyString);
            CreativeInfoManager.processCreative(baseUrl, data, targetInstance, emptyString);
            SafeDKWebAppInterface.registerWebView(emptyString, targetInstance, data, true);
        }
        // This lookup and the HTML transform run even when tracking is not initialized. When a
        // discovery exists, its transformHtml output is what the WebView loads; otherwise the
        // caller's data is loaded unchanged.
        AdNetworkDiscovery discovery = CreativeInfoManager.getAdNetworkDiscovery(emptyString);
        String realData = discovery != null ? discovery.transformHtml(targetInstance, baseUrl, data) : data;
        targetInstance.loadDataWithBaseURL(baseUrl, realData, mimeType, encoding, historyUrl);
    }


    /**
     * Bridge for loadData. processCreative gets a null URL because this API has no base URL.
     * Unlike loadDataWithBaseURL, the HTML is loaded exactly as given, with no transform.
     */
    @SafeDKBridge(className = "android.webkit.WebView", methodName = "loadData")
    public static void webviewLoadData(final WebView targetInstance, String data, String mimeType, String encoding) {

        boolean safeDKInitialized = SafeDK.getInstance() != null && SafeDK.getInstance().isInitialized();
        Logger.d(logTag, "webviewLoadData invoked, WebView address : ", targetInstance, ", isSafeDKInitialized = ", safeDKInitialized, ", SDK_PACKAGE_NAME = ", emptyString);
        if (safeDKInitialized) {
            CreativeInfoManager.processCreative(null, data, targetInstance, emptyString);
            SafeDKWebAppInterface.registerWebView(emptyString, targetInstance, data, true);
        }
        targetInstance.loadData(data, mimeType, encoding);
    }

    /**
     * Bridge for addJavascriptInterface. It runs whether or not tracking is initialized.
     */
    @SafeDKBridge(className = "android.webkit.WebView", methodName = "addJavascriptInterface")
    public static void webviewAddJavascriptInterface(final WebView targetInstance, final Object object, final String name) {
        Logger.d(logTag, "onAddedJavascriptInterface invoked, WebView address: ", targetInstance, ", SDK_PACKAGE_NAME: ", emptyString, " object is: ", object, " and name: ", name);
        AdNetworkDiscovery discovery = CreativeInfoManager.getAdNetworkDiscovery(emptyString);
        // With a discovery, the interface object is registered with it at once. Without one, the
        // WebView and object are queued in PendingJavascriptInterfaces. Either way the real
        // addJavascriptInterface is called afterwards.
        if (discovery != null) {
            discovery.registerJavascriptInterface(targetInstance, object);
        } else {
            Logger.d(logTag, "onAddedJavascriptInterface invoked, discovery not found for sdk: ", emptyString, ", add to pending list");
            PendingJavascriptInterfaces.add(targetInstance, object);
        }
        targetInstance.addJavascriptInterface(object, name);
    }

    /**
     * The annotation's sdks list limits which callers are routed here. The client is reported to
     * BrandSafetyUtils before it is set on the WebView, and only when tracking is initialized.
     */
    @SafeDKBridge(className = "android.webkit.WebView", methodName = "setWebChromeClient"
            , sdks = {"com.chartboost", "com.mintegral.msdk"})
    public static void webviewSetWebChromeClient(final WebView targetInstance, final WebChromeClient client) {
        boolean isSafeDKInitialized = SafeDK.getInstance() != null &&
                SafeDK.getInstance().isInitialized();
        Logger.d(logTag, "webviewSetWebChromeClient invoked, WebView address : ", targetInstance, ", WebChromeClient = ", client, ", SDK_PACKAGE_NAME = ", emptyString);
        if (isSafeDKInitialized) {
            BrandSafetyUtils.reportChromeClient(emptyString, targetInstance, client);
        }
        targetInstance.setWebChromeClient(client);
    }

    /**
     * Calls a declared method by class and method name through reflection. Null parametersTypes
     * and paramaterValues act as a no-argument method and call. The four reflective failure types
     * become IOException carrying the exception's cause. Any other Throwable is sent to
     * CrashReporter and turned into an IOException with no cause.
     */
    public static Object invokeMethod(String className,
                                      String methodName,
                                      Object targetInstance,
                                      Class[] parametersTypes,
                                      Object[] paramaterValues)
            throws IOException {
        try {
            Class<?> networkClass = Class.forName(className);
            Method m = networkClass.getDeclaredMethod(methodName, parametersTypes);
            // Required so declared methods that are not public can be invoked from outside their
            // class.
            m.setAccessible(true);  // disable default java runtime access Java checks
            return m.invoke(targetInstance, paramaterValues);
        } catch (ClassNotFoundException e) {
            throw new IOException("Network access denied", e.getCause());
        } catch (NoSuchMethodException e) {
            throw new IOException("Network access denied", e.getCause());
        } catch (InvocationTargetException e) {
            // For InvocationTargetException, getCause() is the exception thrown by the invoked
            // method itself, so that exception becomes the IOException's cause.
            throw new IOException("Network access denied", e.getCause());
        } catch (IllegalAccessException e) {
            throw new IOException("Network access denied", e.getCause());
        } catch (Throwable throwable) {
            new CrashReporter().caughtException(throwable);
            throw new IOException("error occurred while trying to access network");
        }
    }

    @SafeDKBridge(className = "okhttp3.Call", methodName = "execute")
    @StaticAnalysis
    public static okhttp3.Response okhttp3CallExecute(okhttp3.Call targetInstance) throws IOException {
        // Execute is called with the request that will then be used.
        if (SafeDK.getInstance() != null && SafeDK.getInstance().isInitialized()) {
            try {
                okhttp3.Request request = targetInstance.request();
                // The key is the identity of this Request object, not its URL. The same object
                // always maps to the same entry, while two requests with equal URLs get separate
                // entries.
                int requestId = System.identityHashCode(request);
                String requestUrl = request.url().toString();
                // An existing entry keeps its package name and buffered bytes and only has its URL
                // refreshed. A missing one is created with the current URL.
                RequestInfo requestInfo = requestInfoById.get(requestId);
                if (requestInfo == null) {
                    requestInfo = new RequestInfo(emptyString, requestUrl);
                } else {
                    requestInfo.setUrl(requestUrl);
                }
                requestInfoById.put(requestId, requestInfo);
                Logger.d(logTag, "retrofitCall_execute request id:", requestId, ", RequestInfo:", requestInfo, ", isOnUiThread = ", ThreadUtils.isOnUiThread());
            } catch (Throwable ex) {
                Logger.d(logTag, "retrofit|okhttp3 okhttp3.Call execute error ", ex.getMessage());
            }
        }

        // The real execute runs on every path, since recording errors are only logged.
        return targetInstance.execute();
    }

    @SafeDKBridge(className = "okhttp3.Call", methodName = "enqueue")
    @StaticAnalysis
    public static void okhttp3CallEnqueue(final okhttp3.Call targetInstance, final okhttp3.Callback responseCallback) {
        // Enqueue is called with the request that will then be used.
        if (SafeDK.getInstance() != null && SafeDK.getInstance().isInitialized()) {
            try {
                // Same recording as okhttp3CallExecute. It finishes before enqueue is called, so
                // the entry exists before the asynchronous call starts.
                okhttp3.Request request = targetInstance.request();
                int requestId = System.identityHashCode(request);
                String requestUrl = request.url().toString();
                RequestInfo requestInfo = requestInfoById.get(requestId);
                if (requestInfo == null) {
                    requestInfo = new RequestInfo(emptyString, requestUrl);
                } else {
                    requestInfo.setUrl(requestUrl);
                }
                requestInfoById.put(requestId, requestInfo);
                Logger.d(logTag, "retrofitokhttp3Call_enqueue request id:", requestId, ", RequestInfo:", requestInfo, ", isOnUiThread = ", ThreadUtils.isOnUiThread());
            } catch (Throwable ex) {
                Logger.d(logTag, "retrofit|okhttp3.Call enqueue error ", ex.getMessage());
            }
        }

        targetInstance.enqueue(responseCallback);
    }

    /**
     * Moves the request information kept for the response over to its body, so that the body's
     * source can be wrapped later.
     *
     * @param targetInstance okhttp3.Response instance.
     * @return the body of the response.
     */
    @SafeDKBridge(className = "okhttp3.Response", methodName = "body")
    public static okhttp3.ResponseBody okhttp3Response_body(okhttp3.Response targetInstance) {
        // The real body is fetched first and returned unchanged on every path. Only the
        // requestInfoById bookkeeping depends on initialization.
        okhttp3.ResponseBody responseBody = targetInstance.body();
        if (SafeDK.getInstance() != null && SafeDK.getInstance().isInitialized()) {
            try {
                // The lookup key is the identity hash of the response's request, the same key the
                // execute, enqueue and createRawCall bridges store under.
                int responseId = System.identityHashCode(targetInstance.request());
                //Future calls using the same response instance no longer have the url.
                RequestInfo info = requestInfoById.remove(responseId);
                Logger.d(logTag, "retrofitokhttp3Response_body response id ", responseId, ", info ", info, ", isOnUiThread = ", ThreadUtils.isOnUiThread());
                // Moving the entry is what lets retrofitExceptionCatchingRequestBody_source find
                // it. For example, info under request hash 1234 is removed and stored under body
                // hash 5678. A second body() call on the same response then finds nothing under
                // 1234 and only logs a skip, while the entry stays under 5678.
                if (info != null) {
                    int responseBodyId = System.identityHashCode(responseBody);
                    requestInfoById.put(responseBodyId, info);
                    Logger.d(logTag, "retrofitokhttp3Response_body, removing response Id:", responseId, ", adding  responseBodyId:", responseBodyId, ", RequestInfo:", info);
                } else {
                    Logger.d(logTag, "retrofitokhttp3Response_body, skipping response Id:", responseId);

                }
            } catch (Throwable e) {
                Logger.d(logTag, "retrofitokhttp3Response_body error ", e.getMessage());
            }
        }
        return responseBody;
    }

    @SafeDKBridge(className = "retrofit2.Call", methodName = "execute")
    @StaticAnalysis
    public static <T> retrofit2.Response<T> retrofitCall_execute(retrofit2.Call<T> targetInstance) throws IOException {
        // We take the request here, get the stream and will then listen to the body invocation to read through the stream.
        if (SafeDK.getInstance() != null && SafeDK.getInstance().isInitialized()) {
            try {
                // retrofit2.Call.request() returns an okhttp3.Request, so retrofit calls share the
                // keying used by the okhttp3 bridges.
                okhttp3.Request request = targetInstance.request();
                int requestId = System.identityHashCode(request);
                RequestInfo requestInfo = requestInfoById.get(requestId);
                String requestUrl = request.url().toString();
                if (requestInfo == null) {
                    requestInfo = new RequestInfo(emptyString, requestUrl);
                } else {
                    requestInfo.setUrl(requestUrl);
                }
                requestInfoById.put(requestId, requestInfo);
                Logger.d(logTag, "retrofitCall_execute request id:", requestId, ", RequestInfo:", requestInfo, ", isOnUiThread = ", ThreadUtils.isOnUiThread());

            } catch (Throwable ex) {
                Logger.d(logTag, "retrofitCall_execute error ", ex.getMessage());

            }
        }

        // Forwarded on every path. Errors from recording are only logged and never prevent the
        // real execute.
        return targetInstance.execute();
    }

    @SafeDKBridge(className = "retrofit2.Call", methodName = "enqueue")
    @StaticAnalysis
    public static <T> void retrofitCall_enqueue(retrofit2.Call<T> targetInstance, retrofit2.Callback<T> callback) {
        // We take the request here, get the stream and will then listen to the body invocation to read through the stream.
        if (SafeDK.getInstance() != null && SafeDK.getInstance().isInitialized()) {
            try {
                // Identical recording to retrofitCall_execute, done before the callback is handed
                // to the real enqueue.
                okhttp3.Request request = targetInstance.request();
                int requestId = System.identityHashCode(request);
                RequestInfo requestInfo = requestInfoById.get(requestId);
                String requestUrl = request.url().toString();
                if (requestInfo == null) {
                    requestInfo = new RequestInfo(emptyString, requestUrl);
                } else {
                    requestInfo.setUrl(requestUrl);
                }
                requestInfoById.put(requestId, requestInfo);
                Logger.d(logTag, "retrofitCall_enqueue request id:", requestId, ", RequestInfo:", requestInfo, ", isOnUiThread = ", ThreadUtils.isOnUiThread());

            } catch (Throwable ex) {
                Logger.d(logTag, "retrofitCall_enqueue error ", ex.getMessage());
            }
        }
        targetInstance.enqueue(callback);
    }

    /**
     * The real createRawCall is run through invokeMethod with no parameters. Any reflective
     * failure or exception from that method reaches the caller as IOException before any
     * bookkeeping.
     */
    @SafeDKBridge(className = "retrofit2.OkHttpCall", methodName = "createRawCall", paramTypes = {})
    public static okhttp3.Call retrofitOKHTTPCall_createRawCall(Object objTargetInstance) throws IOException {
        // The info already kept for the new raw call's request is replaced by a fresh one with its url.
        okhttp3.Call call = (okhttp3.Call) invokeMethod("retrofit2.OkHttpCall"
                , "createRawCall"
                , objTargetInstance
                , null
                , null);
        if (SafeDK.getInstance() != null && SafeDK.getInstance().isInitialized()) {
            try {
                Logger.d(logTag, "retrofitOKHTTPCall_createRawCall ", call, ", isOnUiThread = ", ThreadUtils.isOnUiThread());
                okhttp3.Request request = call.request();
                int reqId = System.identityHashCode(request);
                Logger.d(logTag, "retrofitOKHTTPCall_createRawCall reqId ", reqId, " url: ", request.url().toString());
                // The replacement keeps only the package name: the URL is the raw request's
                // current one and the byte buffer starts empty. When no entry exists for this
                // request, nothing is stored, so only requests already recorded carry an entry
                // forward.
                RequestInfo requestInfo = requestInfoById.get(reqId);
                if (requestInfo != null) {
                    RequestInfo newInfo = new RequestInfo(requestInfo.getSdkPackageName(), request.url().toString());
                    requestInfoById.put(reqId, newInfo);
                    Logger.d(logTag, "retrofitOKHTTPCall_createRawCall, updating reqId:", reqId, ", RequestInfo:", newInfo);
                } else {
                    Logger.d(logTag, "retrofitOKHTTPCall_createRawCall, skipping response Id:", reqId);
                }

            } catch (Throwable ex) {
                Logger.d(logTag, "retrofit|retrofitOKHTTPCall_createRawCall error ", ex.getMessage());

            }
        }
        return call;
    }

    @SafeDKBridge(className = "okhttp3.ResponseBody", methodName = "source")
    @SpecialBridgeMethod
    public static BufferedSource retrofitExceptionCatchingRequestBody_source(okhttp3.ResponseBody targetInstance) {
        // The real source is always fetched, and it is returned as-is unless an entry is found for
        // this body.
        BufferedSource source = targetInstance.source();
        if (SafeDK.getInstance() != null && SafeDK.getInstance().isInitialized()) {
            try {
                int bodyId = System.identityHashCode(targetInstance);
                Logger.d(logTag, "retrofit|retrofitExceptionCatchingRequestBody_source bodyId ", bodyId, " retroReq ", requestInfoById, ", isOnUiThread = ", ThreadUtils.isOnUiThread());
                // The lookup uses get, not remove, so the entry stays keyed by the body. Each
                // later source() call on the same body wraps that call's source again with the
                // same package and URL.
                RequestInfo requestInfo = requestInfoById.get(bodyId);
                if (requestInfo != null) {
                    // The caller receives the source returned by wrapResponseSource in place of
                    // the original. The body's identity hash is passed along with the package and
                    // URL.
                    source = CreativeInfoManager.wrapResponseSource(requestInfo.getSdkPackageName(), requestInfo.getUrl(),
                            source,
                            bodyId);
                    Logger.d(logTag, "retrofit|retrofitExceptionCatchingRequestBody_source found responseBodyId:", bodyId, ", RequestInfo:", requestInfo, ", returning Source: ", source);
                }
            } catch (Throwable ex) {
                Logger.d(logTag, "retrofit|retrofitExceptionCatchingRequestBody_source error ", ex.getMessage());
            }
        }
        return source;
    }

    @SafeDKBridge(className = "com.vungle.warren.downloader.AssetDownloadListener", methodName = "onSuccess")
    @SpecialBridgeMethod
    public static void vungleFileDownloadCompleted(AssetDownloadListener targetInstance, final File file, final DownloadRequest request) {
        // The downloaded file's absolute path is reported to CreativeInfoManager before the
        // listener runs. A failure, including a null file, is only logged.
        if (SafeDK.getInstance() != null && SafeDK.getInstance().isInitialized()) {
            try {
                Logger.d(logTag, "vungleFileDownloadCompleted started, file=", file.getAbsolutePath(), ", isOnUiThread = ", ThreadUtils.isOnUiThread());
                CreativeInfoManager.onFileDownloaded(emptyString, file.getAbsolutePath(), null);
            } catch (Throwable ex) {
                Logger.d(logTag, "Exception in vungleFileDownloadCompleted ", ex.getMessage(), ex);
            }
        }
        // The real listener is notified on every path, after the report attempt.
        targetInstance.onSuccess(file, request);
    }

    /**
     * Bridge for String(byte[], String), limited to the listed packages. It checks
     * SafeDK.isEnabled() instead of initialization. An UnsupportedEncodingException from the
     * constructor propagates before anything is recorded.
     */
    @SafeDKBridge(className = "java.lang.String", methodName = "<init>"
            , paramTypes = {"byte[]", "java.lang.String"}
            , sdks = {"com.applovin"})
    public static String stringInit(byte[] bytes, String charsetName) throws UnsupportedEncodingException {
        String result = new String(bytes, charsetName);
        if (SafeDK.isEnabled()) {
            CreativeInfoManager.recordContent(emptyString, result);
        }
        return result;
    }

    @SafeDKBridge(className = "android.webkit.WebView", methodName = "evaluateJavascript"
            , sdks = {"com.supersonicads", "com.vungle"})
    public static void webViewEvaluateJavaScript(WebView webView, String script, ValueCallback<String> resultCallback) {
        // The real script evaluation is started before any inspection, so ad-id tracking cannot
        // delay or block it.
        webView.evaluateJavascript(script, resultCallback);
        try {
            // Unlike other bridges, the discovery here is looked up with the package that
            // SdksMapping maps emptyString to, and the full script is logged verbosely.
            String mainSdk = SdksMapping.getMainSdkPackage(emptyString);
            Logger.printFullVerboseLog(logTag, "on evaluate javascript with package name: ", mainSdk, " view: ", webView, " and script: \n", script);
            AdNetworkDiscovery discovery = CreativeInfoManager.getAdNetworkDiscovery(mainSdk);
            if (discovery != null) {
                // registerAdId runs only when the discovery finds an ad id in the script text. Any
                // Throwable from the lookup is logged and not rethrown.
                String adId = discovery.findAdId(script);
                if (adId != null) {
                    Logger.d(logTag, "evaluate JS - the ad id found is: ", adId);
                    discovery.registerAdId(webView, adId);
                }
            }
        } catch (Throwable ex) {
            Logger.d(logTag, "exception in evaluate JS: ", ex);
        }
    }

    /**
     * Bridge for the no-argument JSONObject constructor.
     *
     * @return a new empty JSONObject.
     */
    @SafeDKBridge(className = "org.json.JSONObject", methodName = "<init>"
            , sdks = {"com.supersonicads"})
    public static JSONObject jsonObjectInit() {
        // Plain construction with no tracking.
        return new JSONObject();
    }

    /**
     * Bridge for the JSONObject(String) constructor. The json may be replaced by a transformed
     * version before the object is created.
     *
     * @param json the json text.
     * @return the created JSONObject.
     * @throws JSONException if the json cannot be parsed.
     */
    @SafeDKBridge(className = "org.json.JSONObject", methodName = "<init>"
            , paramTypes = {"java.lang.String"}
            , sdks = {"com.bytedance.sdk", "com.supersonicads", "com.mintegral.msdk"})
    public static JSONObject jsonObjectInit(String json) throws JSONException {
        // A null result from transformJson keeps the caller's text. Otherwise the transformed text
        // is both recorded and parsed. For example, if transformJson returns null, the original
        // string is what recordContent and the JSONObject constructor see. A JSONException from
        // parsing is thrown only after recording.
        String newJson = CreativeInfoManager.transformJson(emptyString, json);
        if (newJson != null) {
            json = newJson;
        }
        if (SafeDK.isEnabled()) {
            CreativeInfoManager.recordContent(emptyString, json);
        }
        return new JSONObject(json);
    }
}
