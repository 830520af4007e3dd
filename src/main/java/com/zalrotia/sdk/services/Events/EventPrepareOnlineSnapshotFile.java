/*
 * Event carrying one snapshot row to the file processor over the default EventBus.
 */
package com.zalrotia.sdk.services.Events;

import com.zalrotia.sdk.db.model.PhotoFiles;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks the file processor to prepare a snapshot taken during a stream; the row is already saved.
 */
public class EventPrepareOnlineSnapshotFile {

    /**
     * The row object is kept by reference, as the constructor assigns it directly.
     */
    public final PhotoFiles photoFile;

    public EventPrepareOnlineSnapshotFile(PhotoFiles photoFile) {
        this.photoFile = photoFile;
    }

    public static void postStartProcessFile(PhotoFiles photoFile) {
        EventBus.getDefault().post(new EventPrepareOnlineSnapshotFile(photoFile));
    }
}
