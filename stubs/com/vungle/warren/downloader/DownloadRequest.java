// Stand-in for Vungle's DownloadRequest (Vungle SDK, not on Maven Central): NetworkBridge only
// passes it on.
package com.vungle.warren.downloader;

public class DownloadRequest {
}
