/*
 * Forwards debug, error and verbose messages to the Android log at the matching level.
 * String.valueOf turns a null message into the text "null", so no call fails on a missing message.
 */
package com.zalrotia.sdk.utils;

/**
 * Logging wrapper over android.util.Log. The one-argument forms log under the SDK tag.
 */
public final class Log {

    private static final String TAG = "Lvg";

    private Log() {
    }

    public static void d(String msg) {
        android.util.Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    /**
     * Verbose has only the form that takes a tag.
     */
    public static void v(String tag, String msg) {
        android.util.Log.v(tag, String.valueOf(msg));
    }
}
