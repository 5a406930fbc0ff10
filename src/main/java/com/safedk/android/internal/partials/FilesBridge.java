/*
 * Stands in for three FileOutputStream constructors (File, String path, and String path with
 * append flag) so that file writes pass through SafeDK's creative tracking. When SafeDK is not
 * initialized, each method simply builds and returns the plain stream. Otherwise it logs the call,
 * opens the real stream, and returns whatever CreativeInfoManager.wrapFileOutputStream produces
 * for that stream and its path. The EMPTY constant is the same first argument in every wrap call.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.SafeDK;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;
import com.safedk.android.utils.ThreadUtils;
import com.safedk.android.utils.annotations.SafeDKBridge;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class FilesBridge {
    private static final String TAG = "SafeDKFiles";
    private static final String EMPTY = "";

    @SafeDKBridge(className = "java.io.FileOutputStream", methodName = "<init>")
    public static FileOutputStream fileOutputStreamCtor(File file) throws FileNotFoundException {
        // Before initialization the stream is built exactly as the caller asked, with a single
        // debug line and no wrapping, so early writes are never routed to the tracker.
        if (!SafeDK.isInitialized()) {
            Logger.d(TAG, "fileOutputStreamCtor started SafeDK not initialized");
            return new FileOutputStream(file);
        }
        // Logging sits in its own try block catching Throwable, so a failure while building the
        // message, such as in the UI-thread check, cannot stop the stream from being opened.
        try {
            Logger.d(TAG, "fileOutputStreamCtor started, file = ", (file != null ? file.getPath() : "NA"), ", isOnUiThread = ", ThreadUtils.isOnUiThread());
        } catch (Throwable e) {
            Logger.d(TAG, "fileOutputStreamCtor Exception : ", e.getMessage());
        }

        FileOutputStream fileOutputStream = new FileOutputStream(file);
        // The real stream is opened first, so a FileNotFoundException reaches the caller and
        // nothing is wrapped; on success the caller gets the stream returned by
        // wrapFileOutputStream rather than the one created here.
        return CreativeInfoManager.wrapFileOutputStream(EMPTY, file.getPath(), fileOutputStream);
    }

    @SafeDKBridge(className = "java.io.FileOutputStream", methodName = "<init>")
    public static FileOutputStream fileOutputStreamCtor(String path) throws FileNotFoundException {
        if (!SafeDK.isInitialized()) {
            Logger.d(TAG, "fileOutputStreamCtor SafeDK not initialized");
            return new FileOutputStream(path);
        }
        try {
            Logger.d(TAG, "fileOutputStreamCtor started, path = ", path, ", isOnUiThread = ", ThreadUtils.isOnUiThread());
        } catch (Throwable e) {
            Logger.d(TAG, "fileOutputStreamCtor Exception : ", e.getMessage());
        }

        FileOutputStream fileOutputStream = new FileOutputStream(path);
        // The path string is passed to the wrapper unchanged, the same value the stream was opened
        // with.
        return CreativeInfoManager.wrapFileOutputStream(EMPTY, path, fileOutputStream);
    }

    @SafeDKBridge(className = "java.io.FileOutputStream", methodName = "<init>")
    public static FileOutputStream fileOutputStreamCtor(String path, boolean append) throws FileNotFoundException {
        if (!SafeDK.isInitialized()) {
            Logger.d(TAG, "fileOutputStreamCtor SafeDK not initialized");
            return new FileOutputStream(path, append);
        }
        try {
            Logger.d(TAG, "fileOutputStreamCtor started, path = ", path, ", append = ", append, ", isOnUiThread = ", ThreadUtils.isOnUiThread());
        } catch (Throwable e) {
            Logger.d(TAG, "fileOutputStreamCtor Exception : ", e.getMessage());
        }

        // The append flag reaches only the real constructor; the wrapper is called with the same
        // arguments as in the one-argument path variant.
        FileOutputStream fileOutputStream = new FileOutputStream(path, append);
        return CreativeInfoManager.wrapFileOutputStream(EMPTY, path, fileOutputStream);
    }
}
