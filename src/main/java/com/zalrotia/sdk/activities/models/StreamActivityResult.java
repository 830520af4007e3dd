/*
 * Counts photos as a screen takes them, then turns that count into the result code and the extra
 * handed back to the caller.
 */
package com.zalrotia.sdk.activities.models;

import android.app.Activity;
import android.content.Intent;

/**
 * What the stream or camera screen returns to its caller: the number of photos taken.
 */
public class StreamActivityResult {

    /**
     * Key of the int extra that carries the photo count.
     */
    public static final String EXTRA_PHOTO_COUNT = "stream_result_photo_count";

    private int photoCount;

    public void incPhotoCount() {
        photoCount++;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    /** RESULT_OK when photos were taken, RESULT_CANCELED otherwise. */
    public int getResultForActivity() {
        // A count of 0 gives RESULT_CANCELED; 3 photos give RESULT_OK.
        return photoCount > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    public Intent putResultToIntent(Intent intent) {
        // putExtra returns the same Intent, so callers can chain on the result.
        return intent.putExtra(EXTRA_PHOTO_COUNT, photoCount);
    }
}
