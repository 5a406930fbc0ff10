/*
 * Holds the library's per-SDK records in static maps, shared by all threads. SafeDK.start fills
 * the discovery map, and bridge callbacks add to the rest. Files, URLs and played video sources go
 * into the resources lists. Network text goes into the contents lists, through wrapped streams
 * that record once on close or end. Video sources are remembered per player object until the
 * player starts, and the last pause or play state is kept per view identifier.
 */
package com.safedk.android.analytics.brandsafety.creatives;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.VideoView;

import com.safedk.android.internal.ConnectionStream;
import com.safedk.android.internal.partials.NetworkBridge;
import com.safedk.android.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Keeps, per SDK package, the discovery of each configured SDK, the resources it loaded, the text
 * it received or sent and the state of the videos it played.
 */
public class CreativeInfoManager {
    private static final String TAG = "CreativeInfoManager";

    /**
     * Keyed by SDK package, so registering a second discovery for the same package replaces the
     * first.
     */
    private static final Map<String, AdNetworkDiscovery> discoveries = new ConcurrentHashMap<>();
    //<SDK package, URLs and paths of the resources it loaded>
    private static final Map<String, List<String>> resources = new ConcurrentHashMap<>();
    //<SDK package, text it received or sent>
    private static final Map<String, List<String>> contents = new ConcurrentHashMap<>();
    //<VideoView, MediaPlayer or player, the source it was given>
    private static final Map<Object, String> videoSources = Collections.synchronizedMap(new WeakHashMap<Object, String>());
    //<SDK package, <view identifier (null included), last playback state>>
    private static final Map<String, Map<String, PlaybackState>> playbackStates = new ConcurrentHashMap<>();

    /**
     * Immutable once built, so a state read through getPlaybackState cannot change under the
     * reader.
     */
    public static class PlaybackState {
        public final boolean paused;
        public final String source;

        PlaybackState(boolean paused, String source) {
            this.paused = paused;
            this.source = source;
        }
    }

    public static void registerAdNetworkDiscovery(AdNetworkDiscovery discovery) {
        discoveries.put(discovery.getSdkPackage(), discovery);
    }

    /**
     * Runs at each SafeDK.start, so discoveries from an earlier configuration do not outlive it.
     */
    public static void clearAdNetworkDiscoveries() {
        discoveries.clear();
    }

    public static AdNetworkDiscovery getAdNetworkDiscovery(String sdkPackageName) {
        return discoveries.get(sdkPackageName);
    }

    /**
     * Returns the SDK's boolean setting, or defaultValue when there is no discovery or no such key.
     */
    public static boolean getAdNetworkBooleanConfig(String sdkPackageName, String key, boolean defaultValue) {
        // Without a discovery for the package, defaultValue is returned and the settings are never
        // read.
        AdNetworkDiscovery discovery = getAdNetworkDiscovery(sdkPackageName);
        return discovery != null ? discovery.getConfiguration().getBoolean(key, defaultValue) : defaultValue;
    }

    public static boolean isUrlTracked(String sdkPackageName, String key, boolean defaultValue) {
        return getAdNetworkBooleanConfig(sdkPackageName, key, defaultValue);
    }

    /**
     * sdkPackageName must not be null, since ConcurrentHashMap rejects null keys. computeIfAbsent
     * creates each list atomically, and CopyOnWriteArrayList lets readers iterate while bridges
     * append. Values may be null and are kept.
     */
    private static void add(Map<String, List<String>> map, String sdkPackageName, String value) {
        map.computeIfAbsent(sdkPackageName, key -> new CopyOnWriteArrayList<>()).add(value);
    }

    private static List<String> get(Map<String, List<String>> map, String sdkPackageName) {
        List<String> values = map.get(sdkPackageName);
        // Returns the live list, which later adds still change, or an immutable empty list for an
        // unknown package.
        return values != null ? values : Collections.<String>emptyList();
    }

    public static List<String> getResources(String sdkPackageName) {
        return get(resources, sdkPackageName);
    }

    public static List<String> getContents(String sdkPackageName) {
        return get(contents, sdkPackageName);
    }

    public static void onResourceLoaded(String sdkPackageName, WebView webView, String url) {
        Logger.d(TAG, "onResourceLoaded sdk=", sdkPackageName, ", url=", url);
        add(resources, sdkPackageName, url);
    }

    public static void onFileDownloaded(String sdkPackageName, String path, String url) {
        Logger.d(TAG, "onFileDownloaded sdk=", sdkPackageName, ", path=", path, ", url=", url);
        // The local path is recorded, not the URL it came from.
        add(resources, sdkPackageName, path);
    }

    public static FileOutputStream wrapFileOutputStream(String sdkPackageName, String path, FileOutputStream stream) {
        Logger.d(TAG, "wrapFileOutputStream sdk=", sdkPackageName, ", path=", path);
        // The path is recorded when the stream is wrapped, before any byte is written. The stream
        // itself comes back unchanged.
        add(resources, sdkPackageName, path);
        return stream;
    }

    public static void recordContent(String sdkPackageName, String text) {
        // A null text logs length 0 and is still stored in the contents list.
        Logger.d(TAG, "recordContent sdk=", sdkPackageName, ", length=", text != null ? text.length() : 0);
        add(contents, sdkPackageName, text);
    }

    public static InputStream wrapInputStream(String sdkPackageName, String url, InputStream in, Map<String, List<String>> headers) {
        Logger.d(TAG, "wrapInputStream sdk=", sdkPackageName, ", url=", url, ", headers=", headers);
        // The returned ConnectionStream records what the caller reads, once it is closed or
        // detached. A null stream stays null.
        return in != null ? new ConnectionStream(sdkPackageName, in) : null;
    }

    /**
     * Writes through to out; on close, records what was written.
     */
    public static OutputStream wrapOutputStream(final String sdkPackageName, String url, OutputStream out) {
        Logger.d(TAG, "wrapOutputStream sdk=", sdkPackageName, ", url=", url);
        // Collects a copy of every byte written, in memory, until close.
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        return new FilterOutputStream(out) {
            private boolean closed = false;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // The bytes go to the real stream first, so a write that throws is not copied.
                // Overriding the array form also avoids FilterOutputStream's default of writing
                // one byte at a time.
                out.write(b, off, len);
                written.write(b, off, len);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                written.write(b);
            }

            @Override
            public void close() throws IOException {
                try {
                    // super.close flushes and closes out. The finally block records even when that
                    // throws, and the closed flag keeps a second close from recording again.
                    super.close();
                } finally {
                    if (!closed) {
                        closed = true;
                        // The bytes are decoded with the platform's default charset.
                        recordContent(sdkPackageName, written.toString());
                    }
                }
            }
        };
    }

    /**
     * Reads through source, appending each chunk to the body's entry in
     * NetworkBridge.requestInfoById; when the source is exhausted or closed, records the entry's
     * body and removes the entry.
     */
    public static BufferedSource wrapResponseSource(final String sdkPackageName, String url, BufferedSource source, final int bodyId) {
        Logger.d(TAG, "wrapResponseSource sdk=", sdkPackageName, ", url=", url, ", bodyId=", bodyId);
        return Okio.buffer(new ForwardingSource(source) {
            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                // super.read appends up to byteCount bytes to the end of sink and returns how
                // many, or -1 at the end.
                long read = super.read(sink, byteCount);
                // With no entry for bodyId, the chunk is not kept anywhere.
                NetworkBridge.RequestInfo info = NetworkBridge.requestInfoById.get(bodyId);
                if (read > 0 && info != null) {
                    Buffer chunk = new Buffer();
                    // The new bytes sit at the tail of sink. If sink held 100 bytes and 30 were
                    // read, its size is 130, so the copy starts at 130 - 30 = 100 and takes 30
                    // bytes.
                    sink.copyTo(chunk, sink.size() - read, read);
                    info.appendBytes(chunk.readByteArray(), read);
                } else if (read == -1) {
                    finish();
                }
                return read;
            }

            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    // Both the end of the stream and close call finish. Because finish removes the
                    // entry, only the first call records the body.
                    finish();
                }
            }

            private void finish() {
                NetworkBridge.RequestInfo info = NetworkBridge.requestInfoById.remove(bodyId);
                if (info != null) {
                    recordContent(sdkPackageName, info.getResponseBody());
                }
            }
        });
    }

    /**
     * Registers the ad id found in data (in url when data is null) for the WebView.
     */
    public static void processCreative(String url, String data, WebView webView, String sdkPackageName) {
        AdNetworkDiscovery discovery = getAdNetworkDiscovery(sdkPackageName);
        if (discovery == null) {
            return;
        }
        // data wins over url. With data null, a pattern adId=(\w+) and a url ending in
        // ?adId=abc123, the id is abc123.
        String adId = discovery.findAdId(data != null ? data : url);
        Logger.d(TAG, "processCreative sdk=", sdkPackageName, ", ad id=", adId);
        // With no match, any id already stored for the WebView is kept.
        if (adId != null) {
            discovery.registerAdId(webView, adId);
        }
    }

    /**
     * Returns the JSON that replaces json, or null to keep it; no discovery here rewrites JSON.
     */
    public static String transformJson(String sdkPackageName, String json) {
        return null;
    }

    /**
     * A weak key drops the entry once the player is collected. A later call for the same player
     * replaces its source.
     */
    static void setVideoSource(Object player, String source) {
        videoSources.put(player, source);
    }

    /**
     * Records the player's remembered source as a resource of the SDK.
     */
    static void onPlayerStart(String sdkPackageName, Object player) {
        // A player whose source was never set yields null, so its start records nothing.
        String source = videoSources.get(player);
        Logger.d(TAG, "onPlayerStart sdk=", sdkPackageName, ", source=", source);
        if (source != null) {
            add(resources, sdkPackageName, source);
        }
    }

    public static void onVideoViewSetPath(String sdkPackageName, VideoView videoView, String path) {
        setVideoSource(videoView, path);
    }

    public static void onVideoViewSetUri(String sdkPackageName, VideoView videoView, Uri uri) {
        // String.valueOf turns a null uri into the text "null", which is then stored as the
        // source.
        setVideoSource(videoView, String.valueOf(uri));
    }

    public static void onVideoViewPlay(String sdkPackageName, VideoView videoView) {
        onPlayerStart(sdkPackageName, videoView);
    }

    public static void onMediaPlayerSetPath(String sdkPackageName, MediaPlayer mediaPlayer, String path) {
        setVideoSource(mediaPlayer, path);
    }

    public static void onMediaPlayerSetUri(String sdkPackageName, MediaPlayer mediaPlayer, Uri uri) {
        setVideoSource(mediaPlayer, String.valueOf(uri));
    }

    public static void onMediaPlayerSetFileDescriptor(String sdkPackageName, MediaPlayer mediaPlayer, FileDescriptor fd) {
        // The descriptor's toString is stored, not a file path.
        setVideoSource(mediaPlayer, String.valueOf(fd));
    }

    public static void onMediaPlayerSetAssetFileDescriptor(String sdkPackageName, MediaPlayer mediaPlayer, AssetFileDescriptor afd) {
        setVideoSource(mediaPlayer, String.valueOf(afd));
    }

    public static void onMediaPlayerStart(String sdkPackageName, MediaPlayer mediaPlayer) {
        onPlayerStart(sdkPackageName, mediaPlayer);
    }

    /**
     * Keeps the last playback state per SDK and view identifier (null included), with its source.
     */
    public static void reportVideoPlaybackState(String sdkPackageName, String viewIdentifier, boolean paused, String source) {
        Logger.d(TAG, "reportVideoPlaybackState sdk=", sdkPackageName, ", view=", viewIdentifier, ", paused=", paused, ", source=", source);
        // The inner map is a synchronized HashMap rather than a ConcurrentHashMap because it must
        // accept a null view identifier.
        Map<String, PlaybackState> states = playbackStates.computeIfAbsent(sdkPackageName, key -> Collections.synchronizedMap(new HashMap<String, PlaybackState>()));
        // Keeps only the latest state for each view, replacing the previous one.
        states.put(viewIdentifier, new PlaybackState(paused, source));
    }

    public static PlaybackState getPlaybackState(String sdkPackageName, String viewIdentifier) {
        Map<String, PlaybackState> states = playbackStates.get(sdkPackageName);
        // Null when this SDK or view has never reported a state.
        return states != null ? states.get(viewIdentifier) : null;
    }
}
