/*
 * Carries the server id of a claim that finished synchronising, and posts it on the default
 * EventBus. Subscribers read the public final field.
 */
package com.zalrotia.sdk.services.Events;

import org.greenrobot.eventbus.EventBus;

/**
 * A local claim was synchronised with the server.
 */
public class EventSyncClaimComplete {

    public final long remoteClaimId;

    public EventSyncClaimComplete(long remoteClaimId) {
        this.remoteClaimId = remoteClaimId;
    }

    public static void post(long remoteClaimId) {
        EventBus.getDefault().post(new EventSyncClaimComplete(remoteClaimId));
    }
}
