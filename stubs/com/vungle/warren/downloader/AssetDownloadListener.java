// Stand-in for Vungle's AssetDownloadListener (Vungle SDK, not on Maven Central): only the member
// that NetworkBridge calls.
package com.vungle.warren.downloader;

import java.io.File;

public interface AssetDownloadListener {
    void onSuccess(File file, DownloadRequest request);
}
