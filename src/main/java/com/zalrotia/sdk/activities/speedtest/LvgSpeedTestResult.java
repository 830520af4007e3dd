/*
 * Holds one measured bandwidth and formats it in both bits and megabits per second.
 */
package com.zalrotia.sdk.activities.speedtest;

import java.util.Locale;

/**
 * Result of a speed test.
 */
public class LvgSpeedTestResult {

    /** Measured upload bandwidth, bits per second. */
    public long videoBandwidth;

    public LvgSpeedTestResult(long videoBandwidth) {
        this.videoBandwidth = videoBandwidth;
    }

    @Override
    public String toString() {
        // Locale.US keeps a dot as the decimal mark; for example, 3145728 prints as "3145728 bps
        // (3.15 Mbit/s)".
        return String.format(Locale.US, "Speed test: %d bps (%.2f Mbit/s)", videoBandwidth, videoBandwidth / 1_000_000d);
    }
}
