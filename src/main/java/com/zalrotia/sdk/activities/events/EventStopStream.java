/*
 * Immutable stop request posted on the default EventBus; reason and source are passed separately,
 * so any pairing of the two can be sent.
 */
package com.zalrotia.sdk.activities.events;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks the running stream to stop: the heartbeat lost the server, or the stream reached its time
 * limit.
 */
public class EventStopStream {

    /**
     * Why the stream stops, kept apart from who asked for it.
     */
    public enum Reason { REMOTE_ACTIVATION, TIMEOUT_ACTION_REASON }

    /** Who asked for the stop. */
    public enum Source { REMOTE_ACTIVATION, TIMER }

    public final Reason reason;
    public final Source source;

    public EventStopStream(Reason reason, Source source) {
        this.reason = reason;
        this.source = source;
    }

    public static void stopStream(Reason reason, Source source) {
        EventBus.getDefault().post(new EventStopStream(reason, source));
    }
}
