/*
 * An empty event; the type itself is the request, with no parameters.
 */
package com.zalrotia.sdk.activities.events;

import org.greenrobot.eventbus.EventBus;

/**
 * Server-side request to start the AR stream.
 */
public class EventStartStream {

    public static void post() {
        EventBus.getDefault().post(new EventStartStream());
    }
}
