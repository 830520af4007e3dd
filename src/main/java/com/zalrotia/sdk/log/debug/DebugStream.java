/*
 * Writes debug and error lines to the Android log under one shared tag.
 */
package com.zalrotia.sdk.log.debug;

import android.util.Log;

/**
 * Debug log of the streaming code, under one tag.
 */
public class DebugStream {

    private static final String TAG = "LvgStream";

    public static void toLog(String message) {
        Log.d(TAG, message);
    }

    public static void toErrorLog(String message) {
        // String.valueOf logs a null message as the text null.
        Log.e(TAG, String.valueOf(message));
    }
}
