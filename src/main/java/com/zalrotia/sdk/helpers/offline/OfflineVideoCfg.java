/*
 * Holds recording settings behind public getters only; the private constructor leaves Builder as
 * the only way to make one, and any value not set stays 0.
 */
package com.zalrotia.sdk.helpers.offline;

/**
 * Size, frame rate and bitrates of an offline recording. Built with {@link Builder}.
 */
public class OfflineVideoCfg {

    private int width;
    private int height;
    private int fps;
    /** Bits per second. */
    private int videoBitRate;
    /** Bits per second. */
    private int audioBitrate;
    /** Hz. */
    private int audioSampleRate;

    private OfflineVideoCfg() {
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }

    public int getVideoBitRate() {
        return videoBitRate;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public static class Builder {

        /**
         * The one instance all setters write into; build() returns it without copying, so setters
         * called after build() change the object already handed out, and two build() calls return
         * the same object.
         */
        private final OfflineVideoCfg cfg = new OfflineVideoCfg();

        public Builder width(int width) {
            cfg.width = width;
            return this;
        }

        public Builder height(int height) {
            cfg.height = height;
            return this;
        }

        public Builder fps(int fps) {
            cfg.fps = fps;
            return this;
        }

        public Builder videoBitRate(int videoBitRate) {
            cfg.videoBitRate = videoBitRate;
            return this;
        }

        public Builder audioBitrate(int audioBitrate) {
            cfg.audioBitrate = audioBitrate;
            return this;
        }

        public Builder audioSampleRate(int audioSampleRate) {
            cfg.audioSampleRate = audioSampleRate;
            return this;
        }

        /**
         * Nothing is checked: a width or fps that was never set comes back as 0.
         */
        public OfflineVideoCfg build() {
            return cfg;
        }
    }
}
