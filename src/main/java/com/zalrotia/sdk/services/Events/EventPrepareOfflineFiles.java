/*
 * Marker event: the type alone carries the request, and it has no fields.
 */
package com.zalrotia.sdk.services.Events;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks the file processor to prepare the files recorded offline for upload.
 */
public class EventPrepareOfflineFiles {

    public static void postStartProcessFile() {
        EventBus.getDefault().post(new EventPrepareOfflineFiles());
    }
}
