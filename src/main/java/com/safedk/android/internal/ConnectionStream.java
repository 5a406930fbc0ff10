/*
 * Wraps an SDK's input stream, copying every byte read into memory. The copy is recorded as the
 * SDK's text once, at the first close or detach. attach links an HttpURLConnection so that close
 * can drop the connection's stream mapping in NetworkBridge.
 */
package com.safedk.android.internal;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.partials.NetworkBridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * An SDK's connection stream that keeps the bytes read from it and records them as the SDK's text
 * once the stream is closed or detached.
 */
public class ConnectionStream extends InputStream {
    private final String sdkPackageName;
    private final InputStream in;
    private final ByteArrayOutputStream content = new ByteArrayOutputStream();
    private HttpURLConnection connection = null;
    /**
     * Guards record so the copy is stored once even if both detach and close run.
     */
    private boolean recorded = false;

    public ConnectionStream(String sdkPackageName, InputStream in) {
        this.sdkPackageName = sdkPackageName;
        this.in = in;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        // -1 marks the end of the stream and is not stored as data.
        if (b >= 0) {
            content.write(b);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int count = in.read(b, off, len);
        // A count of -1 or 0 copies nothing.
        if (count > 0) {
            content.write(b, off, count);
        }
        return count;
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    public void attach(HttpURLConnection connection) {
        this.connection = connection;
    }

    /**
     * Forgets the connection and records the text read so far.
     */
    public void detach() {
        // With the connection cleared, a later close no longer disposes of its mapping.
        connection = null;
        record();
    }

    @Override
    public void close() throws IOException {
        try {
            // The finally block records and disposes even when closing the underlying stream
            // throws.
            in.close();
        } finally {
            record();
            if (connection != null) {
                NetworkBridge.disposeOfConnectionToStreamMapping(connection);
            }
        }
    }

    /**
     * synchronized so that close and detach on different threads cannot both record.
     */
    private synchronized void record() {
        if (!recorded) {
            recorded = true;
            CreativeInfoManager.recordContent(sdkPackageName, content.toString());
        }
    }
}
