/*
 * Logs info messages under a caller's tag and debug messages under one fixed tag.
 */
package com.baidu.movie.moviepro.util;

import android.util.Log;

public class LogUtil {

    private static final String DEBUG_TAG = "debug";

    public static void logInfo(String tag, String msg) {
        // String.valueOf logs a null message as the text "null".
        Log.i(tag, String.valueOf(msg));
    }

    public static void logDebugMessage(String msg) {
        Log.d(DEBUG_TAG, String.valueOf(msg));
    }
}
