/*
 * Holds a fixed size and frame rate: three presets, fromMode to pick one for a StreamQualityMode,
 * and Builder to copy one and change its height.
 */
package com.zalrotia.sdk.helpers.online.quality;

import java.util.Locale;

/**
 * Video size and frame rate of a stream. The presets match the publisher's capture resolutions
 * (LOW, MEDIUM, HIGH); a screen can derive its own size with {@link Builder}.
 */
public class Quality {

    public static final Quality LD = new Quality(352, 288, 15);
    public static final Quality MD = new Quality(640, 480, 30);
    public static final Quality HD = new Quality(1280, 720, 30);

    public final int width;
    public final int height;
    public final int fps;

    private Quality(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    /** Preset of a speed-test mode; LD for null. */
    public static Quality fromMode(StreamQualityMode mode) {
        if (mode == StreamQualityMode.HD_MODE) {
            return HD;
        }
        // LD_MODE and null both fall through to LD.
        return mode == StreamQualityMode.MD_MODE ? MD : LD;
    }

    /** For example "640x480". */
    public String getResolution() {
        // Locale.US keeps the digits ASCII whatever the device locale.
        return String.format(Locale.US, "%dx%d", width, height);
    }

    /**
     * Fields start at 0, so building without quality() gives a 0x0 size at 0 fps.
     */
    public static class Builder {
        private int width;
        private int height;
        private int fps;

        /** Starts from a copy of the given quality. */
        public Builder quality(Quality quality) {
            width = quality.width;
            height = quality.height;
            fps = quality.fps;
            return this;
        }

        /**
         * Only the height can be overridden; width and fps stay as copied, so MD with height 360
         * builds 640x360 at 30.
         */
        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Quality build() {
            return new Quality(width, height, fps);
        }
    }
}
