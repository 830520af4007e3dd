/*
 * Three modes that Quality.fromMode maps to its presets.
 */
package com.zalrotia.sdk.helpers.online.quality;

/**
 * Stream quality chosen by the speed test: LD (low), MD (standard, "SD" on screen) or HD.
 */
public enum StreamQualityMode {
    LD_MODE, MD_MODE, HD_MODE
}
