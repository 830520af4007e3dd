/*
 * Each post() hands a new, empty VoipHeartBeatEvent to the default EventBus, which passes it to
 * every current subscriber.
 */
package com.zalrotia.sdk.activities.events;

import org.greenrobot.eventbus.EventBus;

/**
 * VoIP heartbeat tick.
 */
public class VoipHeartBeatEvent {

    public static void post() {
        EventBus.getDefault().post(new VoipHeartBeatEvent());
    }
}
