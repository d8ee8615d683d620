/*
 * Writes engine messages to the Android log at four priorities, debug through error, all under one
 * shared tag so they can be filtered together.
 */
package com.sylarix.engine;

import android.util.Log;

public class Logger {

    private static final String TAG = "Sylarix";

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    public static void logInfo(String message) {
        Log.i(TAG, message);
    }

    public static void logWarning(String message) {
        Log.w(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }
}
