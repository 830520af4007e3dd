/*
 * An empty marker event; its arrival alone is the request to reload.
 */
package com.zalrotia.sdk.activities.events;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks the claim detail screen to reload its claim (after a call or a stream, or a new note).
 */
public class EventRefreshClaimDetail {

    public static void post() {
        EventBus.getDefault().post(new EventRefreshClaimDetail());
    }
}
