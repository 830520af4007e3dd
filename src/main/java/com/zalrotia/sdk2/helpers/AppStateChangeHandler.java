/*
 * Process-wide foreground/background flag whose listeners are told of each real change. The
 * copy-on-write list lets a listener add or remove listeners during a notification without
 * disturbing the loop.
 */
package com.zalrotia.sdk2.helpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners when the whole app goes to the background or comes back (fed by the process
 * lifecycle in LvgApplication).
 */
public class AppStateChangeHandler {

    public interface AppStateChangeListener {
        void appStateChanged(boolean inBackground);
    }

    private static final AppStateChangeHandler INSTANCE = new AppStateChangeHandler();

    /**
     * Iteration works on a snapshot, so a listener removed during a notification still receives
     * that notification.
     */
    private final List<AppStateChangeListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean appInBackground;

    private AppStateChangeHandler() {
    }

    public static AppStateChangeHandler getInstance() {
        return INSTANCE;
    }

    /** Adding a listener twice keeps one entry. */
    public void addListener(AppStateChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AppStateChangeListener listener) {
        listeners.remove(listener);
    }

    /** Listeners hear only of a change. */
    public void setAppInBackground(boolean inBackground) {
        // Starts as false (foreground). Repeating the current value does nothing, so listeners
        // only ever see alternating values.
        if (appInBackground == inBackground) {
            return;
        }
        appInBackground = inBackground;
        for (AppStateChangeListener listener : listeners) {
            listener.appStateChanged(inBackground);
        }
    }

    public boolean isAppInBackground() {
        return appInBackground;
    }
}
