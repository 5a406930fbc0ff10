// Stand-in for media3's MediaItem (Google's repository, not reachable here): an item made from a
// URI, which localConfiguration.uri gives back.
package androidx.media3.common;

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
