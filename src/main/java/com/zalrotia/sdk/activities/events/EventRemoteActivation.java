/*
 * Each static helper builds a fresh event with every flag false, sets one flag and posts it on the
 * default EventBus.
 */
package com.zalrotia.sdk.activities.events;

import org.greenrobot.eventbus.EventBus;

/**
 * A command the server sent through the stream heartbeat. Exactly one flag is set.
 */
public class EventRemoteActivation {

    /**
     * The fields are public and mutable; a receiver that tests them in a fixed order acts on the
     * first true one.
     */
    public boolean turnOffFlashlightAction;
    public boolean turnOnFlashlightAction;
    public boolean takeSnapshotAction;
    public boolean enableGPSAction;

    public static void postTurnOffFlashlight() {
        EventRemoteActivation event = new EventRemoteActivation();
        event.turnOffFlashlightAction = true;
        EventBus.getDefault().post(event);
    }

    public static void postTurnOnFlashlight() {
        EventRemoteActivation event = new EventRemoteActivation();
        event.turnOnFlashlightAction = true;
        EventBus.getDefault().post(event);
    }

    public static void postTakeSnapshot() {
        EventRemoteActivation event = new EventRemoteActivation();
        event.takeSnapshotAction = true;
        EventBus.getDefault().post(event);
    }

    public static void postEnableGPS() {
        EventRemoteActivation event = new EventRemoteActivation();
        event.enableGPSAction = true;
        EventBus.getDefault().post(event);
    }
}
