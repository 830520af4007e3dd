/*
 * Defines an event with no data that asks subscribers to re-sort the upload queue; its static
 * method posts a new instance on the default EventBus.
 */
package com.zalrotia.sdk.services.Events;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks the uploader to re-sort its queue (the user changed the upload order).
 */
public class EventSortFiles {

    public static void postStartProcessFile() {
        EventBus.getDefault().post(new EventSortFiles());
    }
}
