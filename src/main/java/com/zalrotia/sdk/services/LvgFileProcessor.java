/*
 * Turns two EventBus events into an immediate run of the upload job. A single private instance is
 * registered on the default bus once init() is called; until then, both events reach no handler
 * here. Each handler only schedules LvgUploadJobService.startImmediately with a log tag, so
 * repeated events replace the pending immediate job rather than stacking runs.
 */
package com.zalrotia.sdk.services;

import com.zalrotia.sdk.services.Events.EventPrepareOfflineFiles;
import com.zalrotia.sdk.services.Events.EventPrepareOnlineSnapshotFile;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The file processor: a snapshot saved during a stream, and the files recorded offline (asked for
 * as a stream screen opens), have the upload job run at once instead of at its next period.
 */
public class LvgFileProcessor {

    private static final LvgFileProcessor INSTANCE = new LvgFileProcessor();

    private LvgFileProcessor() {
    }

    /** Listens from here on. */
    public static void init() {
        // EventBus throws when an already registered subscriber is registered again, so this check
        // lets init() be called any number of times.
        if (!EventBus.getDefault().isRegistered(INSTANCE)) {
            EventBus.getDefault().register(INSTANCE);
        }
    }

    /**
     * Runs on the posting thread, since no threadMode is given; scheduling a job is quick, so the
     * poster is not held up.
     */
    @Subscribe
    public void onEventPrepareOnlineSnapshotFile(EventPrepareOnlineSnapshotFile event) {
        LvgUploadJobService.startImmediately("online snapshot");
    }

    @Subscribe
    public void onEventPrepareOfflineFiles(EventPrepareOfflineFiles event) {
        LvgUploadJobService.startImmediately("offline files");
    }
}
