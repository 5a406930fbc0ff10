/*
 * Drives VideoView, MediaPlayer, StyledPlayerView and Media3 player calls through VideoBridge.
 * Each test checks that the real call happens, that the played source is recorded as a resource
 * and that a playback state is kept. A state is read back with getPlaybackState(sdk, viewId) and
 * holds a paused flag and a source tag. MediaPlayer and api-event states use a null view id. The
 * ExoPlayer and Media3 players are proxies that only log method names, so the tests also check
 * which calls the bridge passed on and in what order.
 */
package com.safedk.android;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.TextureView;
import android.widget.VideoView;

import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.partials.VideoBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What an SDK's video views and players play. */
@RunWith(RobolectricTestRunner.class)
public class VideoBridgeTest {
    /**
     * Query parts are appended to this string to tell the sources of different tests apart.
     */
    private static final String VIDEO = "https://cdn.example.com/ad.mp4";

    @Before
    public void start() throws Exception {
        TestSupport.start(TestSupport.CONFIG);
    }

    @Test
    public void videoViewSourceIsRecordedWhenItPlaysAndItsStatesKept() {
        VideoView byPath = new VideoView(RuntimeEnvironment.getApplication());
        VideoBridge.VideoViewSetVideoPath(byPath, VIDEO);
        VideoBridge.VideoViewPlay(byPath);
        assertTrue(byPath.isPlaying());
        assertTrue(CreativeInfoManager.getResources("").contains(VIDEO));
        // Once playback starts, the state for this view's identifier is not paused and is tagged
        // video-view.
        assertState("", BrandSafetyUtils.getViewIdentifier(byPath), false, "video-view");
        VideoBridge.VideoViewPause(byPath);
        assertFalse(byPath.isPlaying());
        // Pausing flips the same state to paused.
        assertState("", BrandSafetyUtils.getViewIdentifier(byPath), true, "video-view");

        VideoView byUri = new VideoView(RuntimeEnvironment.getApplication());
        VideoBridge.VideoViewSetVideoUri(byUri, Uri.parse(VIDEO + "?by=uri"));
        VideoBridge.VideoViewPlay(byUri);
        // A source set as a Uri is recorded in its string form.
        assertTrue(CreativeInfoManager.getResources("").contains(VIDEO + "?by=uri"));
    }

    @Test
    public void mediaPlayerSourceOfEachFormIsSetAndRecordedOnStart() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ad.mp4");
        // An empty file is enough for the descriptors below to open.
        new FileOutputStream(file).close();
        // Left open: closing a descriptor under Robolectric needs java.io opened to it.
        AssetFileDescriptor afd = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        try (FileInputStream in = new FileInputStream(file)) {
            Uri uri = Uri.parse(VIDEO + "?by=uri");
            MediaPlayer byPath = player(DataSource.toDataSource(VIDEO));
            VideoBridge.MediaPlayerSetDataSource(byPath, VIDEO);
            MediaPlayer byUri = player(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri));
            VideoBridge.MediaPlayerSetDataSource(byUri, RuntimeEnvironment.getApplication(), uri);
            MediaPlayer byFd = player(DataSource.toDataSource(in.getFD()));
            VideoBridge.MediaPlayerSetDataSource(byFd, in.getFD());
            MediaPlayer byFdRange = player(DataSource.toDataSource(in.getFD(), 0, 0));
            VideoBridge.MediaPlayerSetDataSource(byFdRange, in.getFD(), 0, 0);
            MediaPlayer byAfd = player(DataSource.toDataSource(afd));
            VideoBridge.MediaPlayerSetDataSource(byAfd, afd);

            // Each player is prepared and then started through the bridge, and starting is the
            // point where its source is recorded.
            for (MediaPlayer player : Arrays.asList(byPath, byUri, byFd, byFdRange, byAfd)) {
                player.prepare();
                VideoBridge.MediaPlayerStart(player);
                assertTrue(player.isPlaying());
            }
            // byFd and byFdRange use the same descriptor, so its one toString form covers both
            // players.
            assertTrue(CreativeInfoManager.getResources("").containsAll(Arrays.asList(
                    VIDEO, uri.toString(), in.getFD().toString(), afd.toString())));
            // After the last start, the shared media-player state is not paused.
            assertState("", null, false, "media-player");
        }
    }

    @Test
    public void mediaPlayerReleaseReportsStopOnlyWhenTheSettingsAskForIt() throws Exception {
        // The empty settings leave report_stop_on_media_player_release off, so releasing a playing
        // player keeps the state unpaused.
        TestSupport.start("{\"\": {}}");
        MediaPlayer played = player(DataSource.toDataSource(VIDEO));
        played.setDataSource(VIDEO);
        played.prepare();
        VideoBridge.MediaPlayerStart(played);
        VideoBridge.MediaPlayerRelease(played);
        assertState("", null, false, "media-player");

        // With the setting on, even a player that never started reaches END, which shows the real
        // release ran, and the state is marked paused.
        TestSupport.start(TestSupport.CONFIG);
        MediaPlayer player = new MediaPlayer();
        VideoBridge.MediaPlayerRelease(player);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertState("", null, true, "media-player");
    }

    @Test
    public void inneractiveVideoCompletionKeepsAPausedState() throws Exception {
        // Completion is reported on another thread, so the test waits for an api-event state with
        // paused set.
        VideoBridge.fyberOnVideoCompleted(new com.fyber.inneractive.sdk.external.VideoContentListener() {
        });
        TestSupport.await(() -> {
            CreativeInfoManager.PlaybackState state = CreativeInfoManager.getPlaybackState("", null);
            return state != null && "api-event".equals(state.source) && state.paused;
        });
    }

    @Test
    public void exoPlayerViewRecordsItsItemOnResumeAndKeepsItsStates() {
        List<String> calls = new ArrayList<>();
        com.google.android.exoplayer2.Player player = recordingPlayer(com.google.android.exoplayer2.Player.class, calls);
        StyledPlayerView view = new StyledPlayerView(RuntimeEnvironment.getApplication());
        String viewId = BrandSafetyUtils.getViewIdentifier(view);

        // Linking the player to the view lets the later resume find the media item.
        VideoBridge.molocoStyledPlayerViewOnSetPlayer(view, player);
        VideoBridge.molocoExoPlayerSetMediaItem(player, com.google.android.exoplayer2.MediaItem.fromUri(VIDEO + "?exo"));
        VideoBridge.molocoStyledPlayerViewOnResume(view);
        // Only setMediaItem reaches the player; onSetPlayer and onResume call no player methods.
        assertEquals(Arrays.asList("setMediaItem"), calls);
        // These records are kept under "com.moloco" rather than the empty package.
        assertTrue(CreativeInfoManager.getResources("com.moloco").contains(VIDEO + "?exo"));
        assertState("com.moloco", viewId, false, "exo-player");
        VideoBridge.molocoStyledPlayerViewOnPause(view);
        assertState("com.moloco", viewId, true, "exo-player");
    }

    @Test
    public void media3CallsReachThePlayerAndKeepStatesForItsTextureView() {
        List<String> calls = new ArrayList<>();
        androidx.media3.common.Player player = recordingPlayer(androidx.media3.common.Player.class, calls);
        TextureView view = new TextureView(RuntimeEnvironment.getApplication());
        String viewId = BrandSafetyUtils.getViewIdentifier(view);
        androidx.media3.common.MediaItem item = androidx.media3.common.MediaItem.fromUri(VIDEO + "?media3");

        // The texture view ties this player's states to the view's identifier.
        VideoBridge.exoPlayer3SetVideoTextureView(player, view);
        VideoBridge.exoPlayer3SetMediaItem(player, item);
        // All three setMediaItem overloads are passed on, and each appears in the call log.
        VideoBridge.exoPlayer3SetMediaItem1(player, item, true);
        VideoBridge.exoPlayer3SetMediaItem2(player, item, 5L);
        VideoBridge.exoPlayer3Play(player);
        assertTrue(CreativeInfoManager.getResources("").contains(VIDEO + "?media3"));
        assertState("", viewId, false, "exo-player");
        VideoBridge.exoPlayer3Pause(player);
        assertState("", viewId, true, "exo-player");
        VideoBridge.exoPlayer3Play(player);
        VideoBridge.exoPlayer3Stop(player);
        // Stop leaves the state paused, just as pause does.
        assertState("", viewId, true, "exo-player");
        VideoBridge.exoPlayer3Play(player);
        VideoBridge.exoPlayer3Release(player);
        // Release also leaves the state paused.
        assertState("", viewId, true, "exo-player");
        assertEquals(Arrays.asList("setVideoTextureView", "setMediaItem", "setMediaItem", "setMediaItem",
                "play", "pause", "play", "stop", "play", "release"), calls);
    }

    private static MediaPlayer player(DataSource source) {
        // The media info registered for this exact data source lets the shadow player accept
        // setDataSource and prepare for it.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
        return new MediaPlayer();
    }

    /** A player of the SDK's that only notes which of its methods were called. */
    private static <T> T recordingPlayer(Class<T> type, List<String> calls) {
        // The proxy answers hashCode, equals and toString itself, by identity and type name, so
        // these calls stay out of the log and the player works as a key. Every other method is
        // logged and returns null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return type.getName();
                default:
                    calls.add(method.getName());
                    return null;
            }
        }));
    }

    private static void assertState(String sdk, String viewId, boolean paused, String source) {
        CreativeInfoManager.PlaybackState state = CreativeInfoManager.getPlaybackState(sdk, viewId);
        assertEquals(paused, state.paused);
        assertEquals(source, state.source);
    }
}
