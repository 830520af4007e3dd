/*
 * Sends each error reported to ErrorHandler to the Android error log, with its message and stack
 * trace.
 */
package com.zalrotia.sdk2;

import android.util.Log;

import com.zalrotia.sdk.error.ErrorHandler;

/**
 * Writes the errors reported to ErrorHandler to the log.
 */
public class ErrorObserver implements ErrorHandler.Observer {

    private static final String TAG = "LvgError";

    @Override
    public void onError(Throwable error, String message) {
        // String.valueOf turns a null message into "null".
        Log.e(TAG, String.valueOf(message), error);
    }
}
