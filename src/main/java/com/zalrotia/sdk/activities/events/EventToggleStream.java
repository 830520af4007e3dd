/*
 * Carries no direction; the receiver's current streaming state decides whether this starts or
 * stops.
 */
package com.zalrotia.sdk.activities.events;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks the stream screen to start or stop streaming.
 */
public class EventToggleStream {

    public static void post() {
        EventBus.getDefault().post(new EventToggleStream());
    }
}
