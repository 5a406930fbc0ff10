/*
 * Tells whether the current thread is the main looper's thread.
 */
package com.safedk.android.utils;

import android.os.Looper;

public class ThreadUtils {
    public static boolean isOnUiThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
