/*
 * Immutable phone-state event posted on the default EventBus.
 */
package com.zalrotia.sdk.services.Events;

import org.greenrobot.eventbus.EventBus;

/**
 * GSM phone call state: 0 idle, 1 ringing, 2 off hook, 3 rejected.
 */
public class EventPhoneCallState {

    /**
     * Stored as given; nothing keeps it within 0 to 3.
     */
    private final int state;

    public EventPhoneCallState(int state) {
        this.state = state;
    }

    public int getCurrentState() {
        return state;
    }

    public static void post(int state) {
        EventBus.getDefault().post(new EventPhoneCallState(state));
    }
}
