/*
 * Reports the result of one queued file's upload as an immutable event on the default EventBus.
 * The two static helpers post the same event type and differ only in the success flag, so one
 * subscriber handles both outcomes.
 */
package com.zalrotia.sdk.services.Events;

import org.greenrobot.eventbus.EventBus;

/**
 * One queued file finished uploading, or failed.
 */
public class EventUploadComplete {

    /** Local id of the UploadFiles or PhotoFiles row. */
    public final long fileId;
    /**
     * True when the file reached the server, false when the upload call failed.
     */
    public final boolean success;

    public EventUploadComplete(long fileId, boolean success) {
        this.fileId = fileId;
        this.success = success;
    }

    public static void postSuccess(long fileId) {
        EventBus.getDefault().post(new EventUploadComplete(fileId, true));
    }

    public static void postFailure(long fileId) {
        EventBus.getDefault().post(new EventUploadComplete(fileId, false));
    }
}
