/*
 * post sends an empty instance on the default EventBus; subscribers to this type get the notice
 * and nothing more.
 */
package com.zalrotia.sdk2.activities.event;

import org.greenrobot.eventbus.EventBus;

/**
 * The device's network connectivity changed.
 */
public class NetworkConnectivityChangeEvent {

    public static void post() {
        EventBus.getDefault().post(new NetworkConnectivityChangeEvent());
    }
}
