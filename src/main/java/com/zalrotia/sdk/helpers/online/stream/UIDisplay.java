/*
 * Contract for a screen-capture stream: the owner starts the intent from sendIntent for a result,
 * passes that result back through setIntentResult, and drives the stream with start and stop.
 */
package com.zalrotia.sdk.helpers.online.stream;

import android.content.Intent;

import com.zalrotia.sdk.activities.events.EventHeartbeat;
import com.zalrotia.sdk.helpers.online.stream.demonstration.BaseDemonstrationManager;

/**
 * Screen-capture stream: the capture permission goes through an activity result.
 */
public interface UIDisplay {

    /** The screen-capture permission intent, to start for a result. */
    Intent sendIntent();

    /** The result of the {@link #sendIntent()} activity. */
    void setIntentResult(int resultCode, Intent data);

    BaseDemonstrationManager getDemonstrationManager();

    void processHeartBeat(EventHeartbeat heartBeat);

    void start();

    void stop(boolean reversePlayActionCall);

    /** Id of the stream's video in the local database, or null. */
    Long getVideoIdFromDB();
}
