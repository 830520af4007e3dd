/*
 * Immutable event carrying one connection flag, posted by HeadsetManager on each headset change.
 */
package com.zalrotia.sdk.managers;

/**
 * Headset (wired or Bluetooth) connection change.
 */
public class EventHeadsetState {

    public final boolean isConnected;

    public EventHeadsetState(boolean isConnected) {
        this.isConnected = isConnected;
    }
}
