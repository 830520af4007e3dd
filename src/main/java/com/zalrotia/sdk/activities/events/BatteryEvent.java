/*
 * Immutable battery snapshot, put on the default EventBus by post().
 */
package com.zalrotia.sdk.activities.events;

import org.greenrobot.eventbus.EventBus;

/**
 * Battery state change, posted by BatteryChargerManager. Low and critical are false while charging.
 */
public class BatteryEvent {

    /** Charge in percent, 0-100. */
    public final int level;
    public final boolean isLow;
    /**
     * The two flags come from the poster as given; nothing here checks one against the other.
     */
    public final boolean isCritical;

    public BatteryEvent(int level, boolean isLow, boolean isCritical) {
        this.level = level;
        this.isLow = isLow;
        this.isCritical = isCritical;
    }

    public static void post(int level, boolean isLow, boolean isCritical) {
        EventBus.getDefault().post(new BatteryEvent(level, isLow, isCritical));
    }
}
