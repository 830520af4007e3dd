/*
 * Immutable progress event for one queued file, posted on the default EventBus. The upload job
 * posts it once with offset 0 before sending and once with offset equal to size after success, so
 * there are no intermediate values.
 */
package com.zalrotia.sdk.services.Events;

import org.greenrobot.eventbus.EventBus;

/**
 * Upload progress of one queued file: offset bytes of size are sent.
 */
public class EventUploadInfo {

    /** Local id of the UploadFiles or PhotoFiles row. */
    public final long fileId;
    public final long offset;
    public final long size;

    public EventUploadInfo(long fileId, long offset, long size) {
        this.fileId = fileId;
        this.offset = offset;
        this.size = size;
    }

    public static void post(long fileId, long offset, long size) {
        EventBus.getDefault().post(new EventUploadInfo(fileId, offset, size));
    }
}
