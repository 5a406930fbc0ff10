// Stand-in for media3's Player (Google's repository, not reachable here): only the members that
// VideoBridge calls. A test or the example passes a player of its own.
package androidx.media3.common;

import android.view.TextureView;

public interface Player {
    void setMediaItem(MediaItem mediaItem);

    void setMediaItem(MediaItem mediaItem, boolean resetPosition);

    void setMediaItem(MediaItem mediaItem, long startPositionMs);

    void play();

    void pause();

    void stop();

    void release();

    void setVideoTextureView(TextureView textureView);
}
