// Stand-in for ExoPlayer 2's MediaItem (Google's repository, not reachable here): an item made from a
// URI, which localConfiguration.uri gives back.
package com.google.android.exoplayer2;

import android.net.Uri;

public class MediaItem {
    public final LocalConfiguration localConfiguration;

    private MediaItem(Uri uri) {
        localConfiguration = new LocalConfiguration(uri);
    }

    public static MediaItem fromUri(String uri) {
        return new MediaItem(Uri.parse(uri));
    }

    public static class LocalConfiguration {
        public final Uri uri;

        LocalConfiguration(Uri uri) {
            this.uri = uri;
        }
    }
}
