/*
 * Measures run time with elapsedRealtime and reports it through a Runnable that reposts itself on
 * the main looper. elapsedMs holds the time from finished runs and runStart marks the current run,
 * so the duration reported at each tick is the sum of the two.
 */
package com.zalrotia.sdk.managers;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Locale;

/**
 * Stream-duration ticker: while started it calls the OnTimer callback about once a second on the
 * main looper. stop() pauses the count, start() goes on from it, prepare() sets it back to 0.
 */
public class TimerManager {

    private static final long TICK_MS = 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks in stop finds what postDelayed queued.
     */
    private final Runnable tick = this::tick;
    private OnTimer onTimer;
    /** Time counted before the current run. */
    private long elapsedMs;
    /** Uptime of the current run's start, or -1 while stopped. */
    private long runStart = -1;

    public void setOnTimer(OnTimer onTimer) {
        this.onTimer = onTimer;
    }

    public void start() {
        // A second start while running is ignored, so ticks are never doubled.
        if (runStart >= 0) {
            return;
        }
        runStart = SystemClock.elapsedRealtime();
        handler.postDelayed(tick, TICK_MS);
    }

    public void stop() {
        if (runStart >= 0) {
            // Banks the run: 3000 ms already counted plus a run of 2500 ms leaves elapsedMs at
            // 5500.
            elapsedMs += SystemClock.elapsedRealtime() - runStart;
            runStart = -1;
        }
        handler.removeCallbacks(tick);
    }

    /** Resets the count to 0; a running timer keeps running from 0. */
    public void prepare() {
        elapsedMs = 0;
        if (runStart >= 0) {
            runStart = SystemClock.elapsedRealtime();
        }
    }

    private void tick() {
        long duration = elapsedMs + SystemClock.elapsedRealtime() - runStart;
        // Reposted before the callback runs, so a stop() inside onTimer still removes the next
        // tick.
        handler.postDelayed(tick, TICK_MS);
        if (onTimer != null) {
            onTimer.onTimer(new TimerData(duration));
        }
    }

    public interface OnTimer {
        void onTimer(TimerData data);
    }

    /** One tick's duration; minutes and seconds are totals, not clock fields. */
    public static class TimerData {
        public final long sessionDuration;
        public final int seconds;
        public final int minutes;
        /** "mm:ss", or "h:mm:ss" from one hour on. */
        public final String durationStr;

        TimerData(long sessionDuration) {
            this.sessionDuration = sessionDuration;
            this.seconds = (int) (sessionDuration / 1000L);
            // Example: 3725500 ms gives 3725 seconds, 62 minutes and the text 1:02:05, while
            // 125000 ms gives 02:05.
            this.minutes = seconds / 60;
            this.durationStr = minutes >= 60
                    ? String.format(Locale.US, "%d:%02d:%02d", minutes / 60, minutes % 60, seconds % 60)
                    : String.format(Locale.US, "%02d:%02d", minutes, seconds % 60);
        }
    }
}
