/*
 * Links ExoPlayer and media3 players, their player views and texture views to view identifiers
 * taken from BrandSafetyUtils. Play and stop calls then report playback state for the linked
 * identifier. A play also records the source that the set-media-item calls stored in
 * CreativeInfoManager. The map entries use weak keys, so they go when the player or view is
 * collected.
 */
package com.safedk.android.analytics.brandsafety.creatives;

import android.view.TextureView;
import android.view.View;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Ties ExoPlayer and media3 players to the views they play in, and reports their playback.
 */
public class VideoEventsManager {
    /**
     * Every state reported here carries this fixed source label, not the media URI.
     */
    private static final String SOURCE = "exo-player";

    //<player or player view, identifier of the view it plays in>
    private static final Map<Object, String> viewIdentifiers = Collections.synchronizedMap(new WeakHashMap<Object, String>());
    //<player view, its player>
    private static final Map<Object, Object> viewPlayers = Collections.synchronizedMap(new WeakHashMap<Object, Object>());

    public static void onPlayerViewSetPlayer(String sdkPackageName, Player player, View playerView, String tag) {
        String viewIdentifier = BrandSafetyUtils.getViewIdentifier(playerView);
        Logger.d(tag, "onPlayerViewSetPlayer sdk=", sdkPackageName, ", view=", viewIdentifier);
        // Both the view and its player map to the view's identifier, so play or stop on either one
        // reports under the same view.
        viewIdentifiers.put(playerView, viewIdentifier);
        // The player is stored even when null, which lets onPlayerPlay tell a known view from a
        // player.
        viewPlayers.put(playerView, player);
        if (player != null) {
            viewIdentifiers.put(player, viewIdentifier);
        }
    }

    public static void onPlayerSetVideoTextureView(String sdkPackageName, Object player, TextureView view, String tag) {
        String viewIdentifier = BrandSafetyUtils.getViewIdentifier(view);
        Logger.d(tag, "onPlayerSetVideoTextureView sdk=", sdkPackageName, ", view=", viewIdentifier);
        // Replaces any identifier the player got from a player view.
        viewIdentifiers.put(player, viewIdentifier);
    }

    public static void onPlayerSetMediaItem(String sdkPackageName, Player player, MediaItem mediaItem, String tag) {
        Logger.d(tag, "onPlayerSetMediaItem sdk=", sdkPackageName);
        // The URI is stringified, so a null uri is stored as "null".
        CreativeInfoManager.setVideoSource(player, String.valueOf(mediaItem.localConfiguration.uri));
    }

    public static void onMedia3PlayerSetMediaItem(String sdkPackageName, androidx.media3.common.Player player, androidx.media3.common.MediaItem mediaItem, String tag) {
        Logger.d(tag, "onMedia3PlayerSetMediaItem sdk=", sdkPackageName);
        CreativeInfoManager.setVideoSource(player, String.valueOf(mediaItem.localConfiguration.uri));
    }

    /**
     * Reports playing for the linked view and records the source of the player (for a view, of
     * its player).
     */
    public static void onPlayerPlay(String sdkPackageName, Object playerOrView, String tag) {
        Logger.d(tag, "onPlayerPlay sdk=", sdkPackageName, ", target=", playerOrView);
        // A target never linked to a view reports under a null identifier, which the state map
        // accepts.
        CreativeInfoManager.reportVideoPlaybackState(sdkPackageName, viewIdentifiers.get(playerOrView), false, SOURCE);
        // This uses containsKey rather than a null check. A view stored with a null player
        // resolves to null and does not fall back to the view itself.
        Object player = viewPlayers.containsKey(playerOrView) ? viewPlayers.get(playerOrView) : playerOrView;
        CreativeInfoManager.onPlayerStart(sdkPackageName, player);
    }

    public static void onPlayerStop(String sdkPackageName, Object playerOrView, String tag) {
        Logger.d(tag, "onPlayerStop sdk=", sdkPackageName, ", target=", playerOrView);
        // Stop only marks the state paused. It records no resource.
        CreativeInfoManager.reportVideoPlaybackState(sdkPackageName, viewIdentifiers.get(playerOrView), true, SOURCE);
    }
}
