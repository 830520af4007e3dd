/*
 * Carries no data; each post is one tick on the default EventBus.
 */
package com.zalrotia.sdk.activities.events;

import org.greenrobot.eventbus.EventBus;

/**
 * Stream heartbeat tick, handled by the running stream.
 */
public class EventHeartbeat {

    public static void post() {
        EventBus.getDefault().post(new EventHeartbeat());
    }
}
