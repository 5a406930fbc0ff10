// Stand-in for ExoPlayer 2's Player (Google's repository, not reachable here): only the member
// that VideoBridge calls. A test or the example passes a player of its own.
package com.google.android.exoplayer2;

public interface Player {
    void setMediaItem(MediaItem mediaItem);
}
