/*
 * Lets each test start the library from a JSON string, wait for records made on other threads, and
 * serve fixed answers from a local HTTP server.
 */
package com.safedk.android;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Starts the library as an app would, and serves pages on 127.0.0.1. */
final class TestSupport {
    /**
     * The configuration is keyed by the empty package. It turns on three boolean settings and sets
     * an ad id pattern, so "x?adId=abc" yields "abc".
     */
    static final String CONFIG = "{\"\": {\"process_webview_load_url\": true, \"report_resource_on_success_response\": true,"
            + " \"report_stop_on_media_player_release\": true, \"ad_id_pattern\": \"adId=(\\\\w+)\"}}";

    static void start(String configuration) throws Exception {
        SafeDK.start(new JSONObject(configuration));
    }

    /** Waits for what the library reports on its own threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is tried up to 250 times, 20 ms apart, which gives about five seconds in
        // all.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        // The condition is checked once more so that a timeout fails as an assertion rather than
        // passing silently.
        assertTrue(condition.getAsBoolean());
    }

    /** Answers every request with one status and body, and keeps the last request body. */
    static final class Server implements AutoCloseable {
        private final HttpServer http;
        /**
         * The handler runs on the server's own thread while tests read this field on theirs, hence
         * volatile.
         */
        volatile String received;

        Server(int status, String body) throws IOException {
            // Port 0 lets the system pick a free port, which is why url() reads the port back from
            // the bound address.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                // The request body is read before the reply, and each request overwrites what the
                // last one left.
                received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // For an empty body the length is 0, which HttpServer treats as a chunked response
                // of unknown length.
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            http.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            // A delay of 0 stops the server without waiting for exchanges still in progress.
            http.stop(0);
        }
    }
}
