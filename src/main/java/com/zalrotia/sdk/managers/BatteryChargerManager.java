/*
 * Turns battery broadcasts into a level percentage and two warning flags. The receiver is
 * registered on ON_START and removed on ON_STOP of the observed lifecycle. Each broadcast updates
 * the static flags and the level in CommonSingleton and posts a BatteryEvent, so the static
 * getters report the last reading even after the owner stops.
 */
package com.zalrotia.sdk.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.events.BatteryEvent;
import com.zalrotia.sdk.singletons.CommonSingleton;

/**
 * Watches the battery while its lifecycle owner is started: stores the level in CommonSingleton and
 * posts a BatteryEvent on every change. ACTION_BATTERY_CHANGED is sticky, so the current state is
 * posted right after the start as well.
 */
public class BatteryChargerManager implements LifecycleObserver {

    private static final int LOW_LEVEL = 20;
    private static final int CRITICAL_LEVEL = 10;

    /**
     * Static, so every instance writes the same flags; volatile because the getters may run on any
     * thread.
     */
    private static volatile boolean low;
    private static volatile boolean critical;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Scaled to a percentage: a level of 45 on a scale of 50 gives 90. Math.max keeps a
            // zero scale from dividing by zero, and a missing level reads as 0.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / Math.max(scale, 1);
            // A plugged-in device is never low, whatever its level.
            boolean charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            low = !charging && level <= LOW_LEVEL;
            // Critical implies low, since 10 is below 20, and both are false while the device is
            // plugged in.
            critical = !charging && level <= CRITICAL_LEVEL;
            CommonSingleton.getInstance().setBatteryLevel(level);
            BatteryEvent.post(level, low, critical);
        }
    };

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        LvgApplication.getContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        // Pairs with the registration in onStart; unregistering a receiver that is not registered
        // throws, so the two events must come in order.
        LvgApplication.getContext().unregisterReceiver(receiver);
    }

    /** At or below 20% and not charging, as of the last reading. */
    public static boolean isLow() {
        return low;
    }

    /** At or below 10% and not charging, as of the last reading. */
    public static boolean isCritical() {
        return critical;
    }
}
