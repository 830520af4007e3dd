/*
 * Carries a call state number as an event object, posted on the default EventBus for any
 * subscriber to react to.
 */
package com.zalrotia.sdk.voip;

import org.greenrobot.eventbus.EventBus;

/**
 * VoIP call state: 0 idle, 1 incoming, 2 connected, 3 declined, 4 ended.
 */
public class EventCallState {

    public final int state;

    public EventCallState(int state) {
        this.state = state;
    }

    public static void post(int state) {
        EventBus.getDefault().post(new EventCallState(state));
    }
}
