/*
 * Joins any number of parts into one message and logs it through android.util.Log at debug, error
 * or verbose level.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    private static final int MAX_LINE_LENGTH = 4000;

    public static void d(String tag, Object... parts) {
        Log.d(tag, join(parts));
    }

    public static void e(String tag, Object... parts) {
        Log.e(tag, join(parts));
    }

    /**
     * Logs at verbose level, split into lines of at most 4000 characters so nothing is cut.
     */
    public static void printFullVerboseLog(String tag, Object... parts) {
        String text = join(parts);
        // For example, 9000 characters log as three lines: 0 to 4000, 4000 to 8000 and 8000 to
        // 9000. Empty text logs nothing.
        for (int start = 0; start < text.length(); start += MAX_LINE_LENGTH) {
            Log.v(tag, text.substring(start, Math.min(text.length(), start + MAX_LINE_LENGTH)));
        }
    }

    private static String join(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            // A null part appears as "null", and each part uses its own toString.
            builder.append(part);
        }
        return builder.toString();
    }
}
