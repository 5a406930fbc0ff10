/*
 * Replaces calls on video players so that playback events reach SafeDK's tracking before the
 * player acts. Each bridge checks SafeDK.isInitialized() and only then logs and notifies
 * CreativeInfoManager (VideoView and MediaPlayer) or VideoEventsManager (ExoPlayer and media3)
 * inside a try block, so a tracking failure is logged and swallowed. The player call runs
 * afterwards, outside that block, so its own exceptions still reach the caller. The completion
 * hook only reports, and the AssetFileDescriptor source is forwarded only on API 24 and above.
 * Playback-state reports pass true for pause or stop and false for start or resume.
 */
package com.safedk.android.internal.partials;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;
import android.view.TextureView;
import android.widget.VideoView;

import com.fyber.inneractive.sdk.external.VideoContentListener;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.safedk.android.SafeDK;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.creatives.AdNetworkConfiguration;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.analytics.brandsafety.creatives.VideoEventsManager;
import com.safedk.android.utils.Logger;
import com.safedk.android.utils.ThreadUtils;
import com.safedk.android.utils.annotations.SafeDKBridge;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoBridge {
    private static final String TAG = "VideoBridge";
    /**
     * EMPTY is the first argument of every CreativeInfoManager call here and of the media3
     * VideoEventsManager calls; the StyledPlayerView and exoplayer2 Player bridges pass a fixed
     * SDK package string instead.
     */
    private static final String EMPTY = "";

    //VideoView
    @SafeDKBridge(className = "android.widget.VideoView", methodName = "start")
    public static void VideoViewPlay(VideoView vv) {
        // Start sends two notifications in order: onVideoViewPlay with the view itself, then a
        // playback-state report keyed by the view identifier from BrandSafetyUtils with false and
        // the label video-view.
        if (SafeDK.isInitialized()) {
            try {
                Logger.d(TAG, "VideoViewPlay: player ", vv, ", isOnUiThread = ", ThreadUtils.isOnUiThread());
                CreativeInfoManager.onVideoViewPlay(EMPTY, vv);
                CreativeInfoManager.reportVideoPlaybackState(EMPTY, BrandSafetyUtils.getViewIdentifier(vv), false, "video-view");
            } catch (Exception e) {
                Logger.d(TAG, "exception in VideoViewPlay: ", e.getMessage());
            }
        }
        // Runs whether or not SafeDK is initialized and whether or not tracking threw, so the view
        // starts exactly as it would without the bridge.
        vv.start();
    }

    @SafeDKBridge(className = "android.widget.VideoView", methodName = "stopPlayback")
    public static void VideoViewStop(VideoView vv) {
        if (SafeDK.isInitialized()) {
            try {
                Logger.d(TAG, "VideoViewStop: player ", vv, ", isOnUiThread = ", ThreadUtils.isOnUiThread());
                // Stop reports true under the same view identifier and label as start, so both
                // reports refer to the same view.
                CreativeInfoManager.reportVideoPlaybackState(EMPTY, BrandSafetyUtils.getViewIdentifier(vv), true, "video-view");
            } catch (Exception e) {
                Logger.d(TAG, "exception in VideoViewStop : ", e.getMessage());
            }
        }
        vv.stopPlayback();
    }

    @SafeDKBridge(className = "android.widget.VideoView", methodName = "resume")
    public static void VideoViewResume(VideoView vv) {
        if (SafeDK.isInitialized()) {
            try {
                Logger.d(TAG, "VideoViewResume: player ", vv, ", isOnUiThread = ", ThreadUtils.isOnUiThread());
                // Resume reports false like start but does not call onVideoViewPlay, so only the
                // playback state is reported.
                CreativeInfoManager.reportVideoPlaybackState(EMPTY, BrandSafetyUtils.getViewIdentifier(vv), false, "video-view");
            } catch (Exception e) {
                Logger.d(TAG, "exception in VideoViewResume : ", e.getMessage());
            }
        }
        vv.resume();
    }

    @SafeDKBridge(className = "android.widget.VideoView", methodName = "pause")
    public static void VideoViewPause(VideoView vv) {
        if (SafeDK.isInitialized()) {
            try {
                Logger.d(TAG, "VideoViewPause: player ", vv, ", isOnUiThread = ", ThreadUtils.isOnUiThread());
                // Pause reports true with the same arguments as stopPlayback, so tracking receives
                // the same report for pause and stop.
                CreativeInfoManager.reportVideoPlaybackState(EMPTY, BrandSafetyUtils.getViewIdentifier(vv), true, "video-view");
            } catch (Exception e) {
                Logger.d(TAG, "exception in VideoViewPause : ", e.getMessage());
            }
        }
        vv.pause();
    }

    @SafeDKBridge(className = "android.widget.VideoView", methodName = "setVideoPath")
    public static void VideoViewSetVideoPath(VideoView vv, String url) {
        if (SafeDK.isInitialized()) {
            try {
                Logger.d(TAG, "VideoViewSetVideoPath: player ", vv, ", path: ", url, ", isOnUiThread = ", ThreadUtils.isOnUiThread());
                // The path is handed to tracking before the view receives it, so the source is
                // recorded for this view ahead of playback.
                CreativeInfoManager.onVideoViewSetPath(EMPTY, vv, url);
            } catch (Exception e) {
                Logger.d(TAG, "exception in VideoViewSetVideoPath: ", e.getMessage());
            }
        }
        vv.setVideoPath(url);
    }

    @SafeDKBridge(className = "android.widget.VideoView", methodName = "setVideoURI")
    public static void VideoViewSetVideoUri(VideoView vv, Uri uri) {
        if (SafeDK.isInitialized()) {
            try {
                Logger.d(TAG, "VideoViewSetVideoUri: player ", vv, ", uri: ", uri, ", isOnUiThread = ", ThreadUtils.isOnUiThread());
                // Same order as the path variant, but the Uri goes to onVideoViewSetUri.
                CreativeInfoManager.onVideoViewSetUri(EMPTY, vv, uri);
            } catch (Exception e) {
                Logger.d(TAG, "exception in VideoViewSetVideoPath: ", e.getMessage());
            }
        }
        vv.setVideoURI(uri);
    }

    //MediaPlayer
    @SafeDKBridge(className = "android.media.MediaPlayer", methodName = "start")
    public static void MediaPlayerStart(MediaPlayer mp) throws IllegalStateException {
        if (SafeDK.isInitialized()) {
            try {
                Logger.d(TAG, "MediaPlayerStart: ", mp, ", isOnUiThread = ", ThreadUtils.isOnUiThread());
                // MediaPlayer reports pass null instead of a view identifier, since a MediaPlayer
                // is not a view; the label media-player separates them from VideoView reports.
                CreativeInfoManager.onMediaPlayerStart(EMPTY, mp);
                CreativeInfoManager.reportVideoPlaybackState(EMPTY, null, false, "media-player");
            } catch (Exception e) {
                Logger.d(TAG, "exception in MediaPlayerStart: ", e.getMessage());
            }
        }
        // If the player is in the wrong state, start throws IllegalStateException here, after the
        // start has already been reported.
        mp.start();
    }

    @SafeDKBridge(className = "android.media.MediaPlayer", methodName = "stop")
    public static void MediaPlayerStop(MediaPlayer mp) throws IllegalStateException {
        if (SafeDK.isInitialized()) {
            try {
                Logger.d(TAG, "MediaPlayerStop: ", mp, ", isOnUiThread = ", ThreadUtils.isOnUiThread());
                // Stop reports true with a null identifier, the same report as pause.
                CreativeInfoManager.reportVideoPlaybackState(EMPTY, null, true, "media-player");
            } catch (Exception e) {
                Logger.d(TAG, "exception in MediaPlayerStop: ", e.getMessage());
            }
        }
        mp.stop();
    }


    @SafeDKBridge(className = "android.media.MediaPlayer", methodName = "pause")
    public static void MediaPlayerPause(MediaPlayer mp) throws IllegalStateException {
        if (SafeDK.isInitialized()) {
            try {
                Logger.d(TAG, "MediaPlayerPause: ", mp, ", isOnUiThread = ", ThreadUtils.isOnUiThread());
                // Pause and stop send identical reports, so tracking does not tell them apart.
                CreativeInfoManager.reportVideoPlaybackState(EMPTY, null, true, "media-player");
            } catch (Exception e) {
                Logger.d(TAG, "exception in MediaPlayerPause: ", e.getMessage());
            }
        }
        mp.pause();
    }

    @SafeDKBridge(className = "android.media.MediaPlayer", methodName = "release")
    public static void MediaPlayerRelease(MediaPlayer mp) throws IllegalStateException {
        if (SafeDK.isInitialized()) {
            try {
                Logger.d(TAG, "MediaPlayerRelease: ", mp, ", isOnUiThread = ", ThreadUtils.isOnUiThread());
                // Release reports a stop only when the ad-network boolean config
                // REPORT_STOP_ON_MEDIA_PLAYER_RELEASE is set, defaulting to false; with the
                // default, releasing a player sends no playback report.
                if (CreativeInfoManager.getAdNetworkBooleanConfig(EMPTY, AdNetworkConfiguration.REPORT_STOP_ON_MEDIA_PLAYER_RELEASE, false)) {
                    CreativeInfoManager.reportVideoPlaybackState(EMPTY, null, true, "media-player");
                }
            } catch (Exception e) {
                Logger.d(TAG, "exception in MediaPlayerStart: ", e.getMessage());
            }
        }
        mp.release();
    }

    @SafeDKBridge(className = "android.media.MediaPlayer", methodName = "setDataSource")
    public static void MediaPlayerSetDataSource(MediaPlayer mp, FileDescriptor fd) throws IOException, IllegalArgumentException, IllegalStateException {
        if (SafeDK.isInitialized()) {
            try {
                Logger.d(TAG, "MediaPlayerSetDataSource: player ", mp, ", fd ", fd, ", isOnUiThread = ", ThreadUtils.isOnUiThread());
                // Only the descriptor is passed to tracking, with the player so the source can be
                // tied to it.
                CreativeInfoManager.onMediaPlayerSetFileDescriptor(EMPTY, mp, fd);
            } catch (Exception e) {
                Logger.d(TAG, "exception in MediaPlayerSetDataSource: ", e.getMessage());
            }
        }
        mp.setDataSource(fd);
    }

    @SafeDKBridge(className = "android.media.MediaPlayer", methodName = "setDataSource")
    public static void MediaPlayerSetDataSource(MediaPlayer mp, Context context, Uri uri) throws IOException, IllegalArgumentException, IllegalStateException {
        if (SafeDK.isInitialized()) {
            try {
                Logger.d(TAG, "media player set data source: player ", mp, ", context ", context,
                        ",  uri= ", uri, ", isOnUiThread = ", ThreadUtils.isOnUiThread());
                // The Context is logged but not passed to tracking; only the player and Uri go to
                // onMediaPlayerSetUri.
                CreativeInfoManager.onMediaPlayerSetUri(EMPTY, mp, uri);
            } catch (Exception e) {
                Logger.d(TAG, "exception in MediaPlayerSetDataSource: ", e.getMessage());
            }
        }
        mp.setDataSource(context, uri);
    }

    @SafeDKBridge(className = "android.media.MediaPlayer", methodName = "setDataSource")
    public static void MediaPlayerSetDataSource(MediaPlayer mp, AssetFileDescriptor afd) throws IOException, IllegalArgumentException, IllegalStateException {
        if (SafeDK.isInitialized()) {
            try {
                Logger.d(TAG, "MediaPlayerSetDataSource: player ", mp, ", afd ", afd, ", isOnUiThread = ", ThreadUtils.isOnUiThread());
                // The AssetFileDescriptor is reported before the API-level check, so tracking sees
                // it on every API level.
                CreativeInfoManager.onMediaPlayerSetAssetFileDescriptor(EMPTY, mp, afd);
            } catch (Exception e) {
                Logger.d(TAG, "exception in MediaPlayerSetDataSource: ", e.getMessage());
            }
        }
        // MediaPlayer.setDataSource(AssetFileDescriptor) exists only from API 24 (N); below that
        // this call does not reach the player.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mp.setDataSource(afd);
        }
    }

    @SafeDKBridge(className = "android.media.MediaPlayer", methodName = "setDataSource")
    public static void MediaPlayerSetDataSource(MediaPlayer mp, FileDescriptor fd, long offset, long length) throws IOException, IllegalArgumentException, IllegalStateException {
        if (SafeDK.isInitialized()) {
            try {
                Logger.d(TAG, "MediaPlayerSetDataSource2: player ", mp, ", fd ", fd, ", isOnUiThread = ", ThreadUtils.isOnUiThread());
                // Offset and length are not passed on, so tracking gets the same notification as
                // the plain descriptor variant, while the player still reads only the given range.
                CreativeInfoManager.onMediaPlayerSetFileDescriptor(EMPTY, mp, fd);
            } catch (Exception e) {
                Logger.d(TAG, "exception in MediaPlayerSetDataSource: ", e.getMessage());
            }
        }
        mp.setDataSource(fd, offset, length);
    }

    @SafeDKBridge(className = "android.media.MediaPlayer", methodName = "setDataSource")
    public static void MediaPlayerSetDataSource(MediaPlayer mp, String path) throws IOException, IllegalArgumentException, IllegalStateException, SecurityException {
        if (SafeDK.isInitialized()) {
            try {
                Logger.d(TAG, "MediaPlayerSetDataSource: player ", mp, ", path ", path, ", isOnUiThread = ", ThreadUtils.isOnUiThread());
                // The path reaches tracking unchanged before the player resolves it.
                CreativeInfoManager.onMediaPlayerSetPath(EMPTY, mp, path);
            } catch (Exception e) {
                Logger.d(TAG, "exception in MediaPlayerSetDataSource: ", e.getMessage());
            }
        }
        mp.setDataSource(path);
    }

    @SafeDKBridge(className = "android.media.MediaPlayer", methodName = "setSurface")
    public static void MediaPlayerSetSurface(MediaPlayer mp, Surface surface) {
        if (SafeDK.isInitialized()) {
            try {
                // Surface changes are only logged; no tracking manager is notified.
                Logger.d(TAG, "MediaPlayerSetSurface: player ", mp, ", surface ", surface, ", isOnUiThread = ", ThreadUtils.isOnUiThread());
            } catch (Exception e) {
                Logger.d(TAG, "exception in MediaPlayerSetSurface: ", e.getMessage());
            }
        }
        mp.setSurface(surface);
    }

    @SafeDKBridge(className = "com.fyber.inneractive.sdk.external.VideoContentListener", methodName = "onCompleted", sdks = "com.inneractive")
    public static void fyberOnVideoCompleted(final VideoContentListener targetInstance) {
        // On the UI thread, reporting is moved to a new single-thread executor so the completion
        // callback does not block the UI; the executor is shut down once that report has run. Off
        // the UI thread it runs inline.
        if (ThreadUtils.isOnUiThread()) {
            // A new single-thread executor is created on every completion callback made on the UI
            // thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    reportVideoCompleted(targetInstance);
                }
            });
            executor.shutdown();
        }else{
            reportVideoCompleted(targetInstance);
        }
    }

    /**
     * Checks initialization itself, so when run on the executor the check happens on the worker
     * thread at the time the task runs. It reports true with a null identifier and the label
     * api-event, and catches Throwable so nothing escapes the worker or the caller.
     */
    private static void reportVideoCompleted(VideoContentListener targetInstance) {
        if (SafeDK.isInitialized()) {
            try {
                Logger.d(TAG, "fyberOnVideoCompleted triggered ", ", isOnUiThread = ", ThreadUtils.isOnUiThread());
                CreativeInfoManager.reportVideoPlaybackState(EMPTY, null, true, "api-event");
            }catch (Throwable e){
                Logger.e(TAG, "Exception in fyberOnVideoCompleted", e);
            }
        }
    }


    @SafeDKBridge(className = "com.google.android.exoplayer2.ui.StyledPlayerView", methodName = "setPlayer", sdks = "com.moloco")
    public static void molocoStyledPlayerViewOnSetPlayer(StyledPlayerView targetInstance, Player player) {
        if (SafeDK.isInitialized()) {
            try {
                Logger.d(TAG, "molocoStyledPlayerViewOnSetPlayer triggered, targetInstance :  ",
                        targetInstance, ", player : ", player, ",  isOnUiThread = ", ThreadUtils.isOnUiThread());
                // Passes the SDK package string, the new player and the view, with TAG for
                // logging, so tracking can link this player to the view.
                VideoEventsManager.onPlayerViewSetPlayer("com.moloco", player, targetInstance, TAG);
            }catch (Throwable e){
                Logger.e(TAG, "Exception in molocoStyledPlayerViewOnSetPlayer", e);
            }
        }
        targetInstance.setPlayer(player);
    }


    @SafeDKBridge(className = "com.google.android.exoplayer2.ui.StyledPlayerView", methodName = "onPause", sdks = "com.moloco")
    public static void molocoStyledPlayerViewOnPause(StyledPlayerView targetInstance) {
        if (SafeDK.isInitialized()) {
            try {
                Logger.d(TAG, "molocoStyledPlayerViewOnPause triggered, targetInstance :  ",
                        targetInstance, ",isOnUiThread = ", ThreadUtils.isOnUiThread());
                // The view's onPause is reported as a player stop with the view as target, before
                // the view pauses.
                VideoEventsManager.onPlayerStop("com.moloco",targetInstance,TAG);

            }catch (Throwable e){
                Logger.e(TAG, "Exception in molocoStyledPlayerViewOnPause", e);
            }
        }
        targetInstance.onPause();
    }

    @SafeDKBridge(className = "com.google.android.exoplayer2.ui.StyledPlayerView", methodName = "onResume", sdks = "com.moloco")
    public static void molocoStyledPlayerViewOnResume(StyledPlayerView targetInstance) {
        if (SafeDK.isInitialized()) {
            try {
                Logger.d(TAG, "molocoStyledPlayerViewOnResume triggered, targetInstance :  ",
                        targetInstance, ",isOnUiThread = ", ThreadUtils.isOnUiThread());
                // The view's onResume is reported as a player play with the view as target, before
                // the view resumes.
                VideoEventsManager.onPlayerPlay("com.moloco",targetInstance,TAG);

            }catch (Throwable e){
                Logger.e(TAG, "Exception in molocoOnSetPlayer", e);
            }
        }
        targetInstance.onResume();
    }

    @SafeDKBridge(className = "com.google.android.exoplayer2.Player", methodName = "setMediaItem", sdks = "com.moloco")
    public static void molocoExoPlayerSetMediaItem(Player targetInstance, MediaItem mediaItem) {
        if (SafeDK.isInitialized()) {
            try {
                Logger.d(TAG, "molocoExoPLayerSetMediaItem triggered, targetInstance :  ",
                        targetInstance, ",mediaItem = ", mediaItem);

                // The exoplayer2 player and its media item go to tracking under the SDK package
                // string before the item is set.
                VideoEventsManager.onPlayerSetMediaItem("com.moloco",targetInstance,mediaItem,TAG);
            }catch (Throwable e){
                Logger.e(TAG, "Exception in molocoOnSetPlayer", e);
            }
        }
        targetInstance.setMediaItem(mediaItem);
    }

    @SafeDKBridge(className = "androidx.media3.common.Player", methodName = "setMediaItem")
    public static void exoPlayer3SetMediaItem(androidx.media3.common.Player targetInstance, androidx.media3.common.MediaItem mediaItem) {
        if (SafeDK.isInitialized()) {
            try {
                Logger.d(TAG, "exoPlayer3SetMediaItem triggered, targetInstance :  ",
                        targetInstance, ",mediaItem = ", mediaItem);
                // Media3 media items go through onMedia3PlayerSetMediaItem with EMPTY rather than
                // an SDK package string.
                VideoEventsManager.onMedia3PlayerSetMediaItem(EMPTY, targetInstance, mediaItem, TAG);
            }catch (Throwable e){
                Logger.e(TAG, "Exception in exoPlayer3SetMediaItem", e);
            }
        }
        targetInstance.setMediaItem(mediaItem);
    }

    @SafeDKBridge(className = "androidx.media3.common.Player", methodName = "setMediaItem")
    public static void exoPlayer3SetMediaItem1(androidx.media3.common.Player targetInstance, androidx.media3.common.MediaItem mediaItem, boolean resetPosition) {
        if (SafeDK.isInitialized()) {
            try {
                Logger.d(TAG, "exoPlayer3SetMediaItem1 triggered, targetInstance :  ",
                    targetInstance, ",mediaItem = ", mediaItem);
                // resetPosition is not given to tracking; the notification matches the
                // one-argument variant and only the player receives the flag.
                VideoEventsManager.onMedia3PlayerSetMediaItem(EMPTY, targetInstance, mediaItem, TAG);
            }catch (Throwable e){
                Logger.e(TAG, "Exception in exoPlayer3SetMediaItem1", e);
            }
        }
        targetInstance.setMediaItem(mediaItem, resetPosition);
    }

    @SafeDKBridge(className = "androidx.media3.common.Player", methodName = "setMediaItem")
    public static void exoPlayer3SetMediaItem2(androidx.media3.common.Player targetInstance, androidx.media3.common.MediaItem mediaItem, long startPositionMs) {
        if (SafeDK.isInitialized()) {
            try {
                Logger.d(TAG, "exoPlayer3SetMediaItem2 triggered, targetInstance :  ",
                        targetInstance, ",mediaItem = ", mediaItem);
                // startPositionMs is not given to tracking; only the player receives the start
                // offset.
                VideoEventsManager.onMedia3PlayerSetMediaItem(EMPTY,targetInstance,mediaItem,TAG);
            }catch (Throwable e){
                Logger.e(TAG, "Exception in exoPlayer3SetMediaItem2", e);
            }
        }
        targetInstance.setMediaItem(mediaItem,startPositionMs);
    }

    @SafeDKBridge(className = "androidx.media3.common.Player", methodName = "play")
    public static void exoPlayer3Play(androidx.media3.common.Player targetInstance) {
        if (SafeDK.isInitialized()) {
            try {
                Logger.d(TAG, "exoPlayer3Play triggered, targetInstance :  ",
                        targetInstance);
                // Play is reported with the player itself as target, the same onPlayerPlay path
                // used for the view's onResume.
                VideoEventsManager.onPlayerPlay(EMPTY,targetInstance,TAG);
            }catch (Throwable e){
                Logger.e(TAG, "Exception in exoPlayer3Play", e);
            }
        }
        targetInstance.play();
    }

    @SafeDKBridge(className = "androidx.media3.common.Player", methodName = "release")
    public static void exoPlayer3Release(androidx.media3.common.Player targetInstance) {
        if (SafeDK.isInitialized()) {
            try {
                Logger.d(TAG, "exoPlayer3Release triggered, targetInstance :  ",
                        targetInstance);
                // Release is reported as a stop, before the player frees its resources.
                VideoEventsManager.onPlayerStop(EMPTY,targetInstance,TAG);
            }catch (Throwable e){
                Logger.e(TAG, "Exception in exoPlayer3Release", e);
            }
        }
        targetInstance.release();
    }

    @SafeDKBridge(className = "androidx.media3.common.Player", methodName = "pause")
    public static void exoPlayer3Pause(androidx.media3.common.Player targetInstance) {
        if (SafeDK.isInitialized()) {
            try {
                Logger.d(TAG, "exoPlayer3Pause triggered, targetInstance :  ",
                        targetInstance);
                // Pause, stop and release all map to onPlayerStop, so tracking receives the same
                // event for each.
                VideoEventsManager.onPlayerStop(EMPTY,targetInstance,TAG);
            }catch (Throwable e){
                Logger.e(TAG, "Exception in exoPlayer3Pause", e);
            }
        }
        targetInstance.pause();
    }

    @SafeDKBridge(className = "androidx.media3.common.Player", methodName = "stop")
    public static void exoPlayer3Stop(androidx.media3.common.Player targetInstance) {
        if (SafeDK.isInitialized()) {
            try {
                Logger.d(TAG, "exoPlayer3Stop triggered, targetInstance :  ",
                        targetInstance);
                // Reported before the player stops, so tracking is notified even if stop throws.
                VideoEventsManager.onPlayerStop(EMPTY,targetInstance,TAG);
            }catch (Throwable e){
                Logger.e(TAG, "Exception in exoPlayer3Stop", e);
            }
        }
        targetInstance.stop();
    }

    @SafeDKBridge(className = "androidx.media3.common.Player", methodName = "setVideoTextureView")
    public static void exoPlayer3SetVideoTextureView(androidx.media3.common.Player targetInstance, TextureView view) {
        if (SafeDK.isInitialized()) {
            try {
                Logger.d(TAG, "exoPlayer3SetVideoTextureView triggered, targetInstance :  ",
                        targetInstance, ", view = ", view);

                // The texture view is passed with the player so tracking can associate the
                // rendering view with it.
                VideoEventsManager.onPlayerSetVideoTextureView(EMPTY,targetInstance,view,TAG);
            }catch (Throwable e){
                Logger.e(TAG, "Exception in exoPlayer3SetVideoTextureView", e);
            }
        }
        // The view is attached after tracking has been notified, whether or not that notification
        // failed.
        targetInstance.setVideoTextureView(view);
    }
}
