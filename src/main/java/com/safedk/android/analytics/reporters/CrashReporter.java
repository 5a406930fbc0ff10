/*
 * Logs a caught throwable's full stack trace at error level.
 */
package com.safedk.android.analytics.reporters;

import android.util.Log;

import com.safedk.android.utils.Logger;

public class CrashReporter {
    private static final String TAG = "CrashReporter";

    public void caughtException(Throwable e) {
        Logger.e(TAG, "Caught exception: ", Log.getStackTraceString(e));
    }
}
