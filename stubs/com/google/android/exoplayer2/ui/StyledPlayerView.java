// Stand-in for ExoPlayer 2's StyledPlayerView (Google's repository, not reachable here): a view
// that keeps its player and draws nothing.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class StyledPlayerView extends FrameLayout {
    private Player player;

    public StyledPlayerView(Context context) {
        super(context);
    }

    /**
     * No main-thread check or video hookup here, unlike ExoPlayer.
     */
    public void setPlayer(Player player) {
        this.player = player;
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
