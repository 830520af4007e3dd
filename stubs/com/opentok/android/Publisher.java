// Stand-in for the OpenTok Android SDK (not served here): a publisher built with its tracks and video source.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    public enum CameraCaptureResolution { LOW, MEDIUM, HIGH }
    public enum CameraCaptureFrameRate { FPS_1, FPS_7, FPS_15, FPS_30 }
    private Publisher(Context context, BaseVideoCapturer capturer, boolean audioTrack, String name) { super(context, capturer, audioTrack, name); }

    /** No media leaves the process, so resolution and frame rate are only accepted. */
    public static class Builder {

        private final Context context;
        private BaseVideoCapturer capturer;
        private boolean videoTrack = true;
        private boolean audioTrack = true;
        private String name;

        public Builder(Context context) { this.context = context; }

        public Builder capturer(BaseVideoCapturer capturer) {
            this.capturer = capturer;
            return this;
        }

        public Builder videoTrack(boolean videoTrack) {
            this.videoTrack = videoTrack;
            return this;
        }

        public Builder audioTrack(boolean audioTrack) {
            this.audioTrack = audioTrack;
            return this;
        }

        public Builder resolution(CameraCaptureResolution resolution) { return this; }

        public Builder frameRate(CameraCaptureFrameRate frameRate) { return this; }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * With no capturer set, the capturer stays null and no frames are made, while the SDK
         * would capture from the device camera.
         */
        public Publisher build() { return new Publisher(context, videoTrack ? capturer : null, audioTrack, name); }
    }
}
