/*
 * Holds the camera settings for one session (recorder, stream, preview and snapshot sizes) and
 * offers helpers that match requested sizes and frame rates against what the camera reports.
 * parseQuality returns a clone of the fixed 320x240 default, which callers then adjust through
 * setters that return this for chaining. The static determine helpers only read camera data and
 * log it. The instance getOptimal helpers sort the passed list by width and pick the narrowest
 * size that is wide enough. getOptimalSnapshotResolution also rewrites the stored snapshot size
 * when it falls back.
 */
package com.zalrotia.old_streaming_library.streaming.video;

import android.hardware.Camera;

import com.zalrotia.old_streaming_library.streaming.audio.AudioConfiguration;
import com.zalrotia.sdk.utils.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class VideoConfiguration {

    public static final String TAG = "VideoConfiguration";

    /**
     * Snapshot and preview defaults are separate 320x240 objects, but DEFAULT_VIDEO_QUALITY and
     * each clone of it refer to these same instances.
     */
    private static ScreenSize SNAPSHOT_SIZE_CONFIGURE
        = new ScreenSize(320, 240);

    private static ScreenSize PREVIEW_SIZE_CONFIGURE
            = new ScreenSize(320, 240);

    private static StreamConfiguration STREAM_DEFAULT_CONFIGURE
            = new StreamConfiguration(320, 240, 20, 500000);

    /**
     * The recorder default carries 30 fps, 500 kbps and no audio configuration.
     */
    private static RecorderConfiguration RECORDER_DEFAULT_CONFIGURATION
            = new RecorderConfiguration(320, 240, 30, 500_000, null);

    /**
     * Shared template: parseQuality hands out clones, so a caller's setters replace fields on its
     * clone and leave this instance unchanged.
     */
    public static final VideoConfiguration DEFAULT_VIDEO_QUALITY =
            new VideoConfiguration(RECORDER_DEFAULT_CONFIGURATION,
                    STREAM_DEFAULT_CONFIGURE,
                    PREVIEW_SIZE_CONFIGURE,
                    SNAPSHOT_SIZE_CONFIGURE);
    private RecorderConfiguration recorderConfiguration;

    public static class StreamConfiguration extends ScreenSize {
        public final int fps, bitrate;

        public StreamConfiguration(int width, int height, int fps, int bitrate) {
            super(width, height);
            this.fps = fps;
            this.bitrate = bitrate;
        }

        /**
         * Compares fps and bitrate, then width and height through ScreenSize.equals; a null
         * argument gives false.
         */
        public boolean equals(StreamConfiguration quality) {
            return quality != null &&
                    this.fps == quality.fps &&
                    this.bitrate == quality.bitrate &&
                    super.equals(quality);
        }
    }

    public static class ScreenSize {
        public final int width, height;
        public ScreenSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
        /**
         * This overload takes a ScreenSize, so it is chosen only when the argument's static type
         * is ScreenSize or a subclass; a call through Object.equals compares identity.
         */
        public boolean equals(ScreenSize screenSize) {
            return screenSize != null &&
                    this.width == screenSize.width &&
                    this.height == screenSize.height;
        }
    }

    public static class RecorderConfiguration extends StreamConfiguration{
        public AudioConfiguration audioConfiguration;
        public RecorderConfiguration(int width, int height, int fps, int bitrate,
                                     AudioConfiguration audioConfiguration) {
            super(width, height, fps, bitrate);
            this.audioConfiguration = audioConfiguration;
        }

        /**
         * Needs a non-null audio configuration on this instance; with it null the result is false,
         * even when both sides lack audio.
         */
        public boolean equals(RecorderConfiguration videoQuality) {
            return videoQuality != null &&
                    audioConfiguration != null &&
                    super.equals(videoQuality)
                    && this.audioConfiguration.equals(videoQuality.audioConfiguration);
        }
    }
    private StreamConfiguration streamConfiguration;

    private ScreenSize snapshotSize, previewSize;

    public VideoConfiguration(RecorderConfiguration recorderConfiguration,
                              StreamConfiguration streamConfiguration,
                              ScreenSize previewSize,
                              ScreenSize snapshotSize) {
        this.recorderConfiguration = recorderConfiguration;
        this.streamConfiguration = streamConfiguration;
        this.snapshotSize = snapshotSize;
        this.previewSize = previewSize;
    }

    /**
     * Compares stream, preview and snapshot settings only; the recorder configuration plays no
     * part, and a null field on this instance throws NullPointerException.
     */
    public boolean equals(VideoConfiguration videoQuality) {
        return videoQuality != null &&
                this.streamConfiguration.equals(videoQuality.streamConfiguration) &&
                previewSize.equals(videoQuality.previewSize) &&
                snapshotSize.equals(videoQuality.snapshotSize);
    }

    /**
     * Shallow copy: the new holder points to the same nested objects. Setters replace references
     * rather than mutate, so that is enough, but RecorderConfiguration's public audio field
     * changed in place is seen by both holders.
     */
    public VideoConfiguration clone() {
        return new VideoConfiguration(recorderConfiguration, streamConfiguration, previewSize, snapshotSize);
    }

    /**
     * Returns a copy of the default configuration; the given string is ignored.
     * @param quality The quality, in string form
     */
    public static VideoConfiguration parseQuality(String quality) {
        return DEFAULT_VIDEO_QUALITY.clone();
    }

    @Override
    public String toString() {
        // Integer division truncates the bitrate: 500000 shows as 500 kbps, and 499999 shows as
        // 499.
        return  getStreamConfiguration().width +
                "x" + getStreamConfiguration().height + " px, " +
                getStreamConfiguration().fps + " fps, " +
                getStreamConfiguration().bitrate/1000 + " kbps";
    }

    /** Finds the supported resolution closest in width to the requested one, keeping fps and bitrate. */
    public static StreamConfiguration determineClosestSupportedResolution(List<Camera.Size> supportedSizes, StreamConfiguration quality) {
        // With an empty list the loop never runs and the requested configuration itself is
        // returned.
        StreamConfiguration closest = quality;
        int minDist = Integer.MAX_VALUE;

        String supportedSizesStr = "Supported resolutions: ";
        Iterator<Camera.Size> it = supportedSizes.iterator();
        while(it.hasNext()) {
            Camera.Size size = it.next();
            supportedSizesStr += size.width + "x" + size.height + (it.hasNext() ? ", " : "");

            int currentMinDist = Math.abs(quality.width - size.width);
            // With <= a later size at equal width distance wins: for 320x240 requested from
            // [352x288, 288x216], both are 32 away and 288x216 is kept. Height plays no part in
            // the distance.
            if(currentMinDist <= minDist) {
                closest = new StreamConfiguration(size.width, size.height, quality.fps, quality.bitrate);
                minDist = currentMinDist;
            }

            // An exact width and height match returns the original object and ends the scan, so
            // later sizes are neither considered nor logged.
            if(quality.width == size.width && quality.height == size.height) {
                closest = quality;
                break;
            }
        }
        Log.v(TAG, supportedSizesStr);
        // Logs when the requested resolution is not supported
        if(closest.width != quality.width || closest.height != quality.height) {
            Log.v(TAG, "Resolution modified: "+quality.width+"x"+quality.height+"->"+closest.width+"x"+closest.height);
        }
        return closest;
    }

    /** Computes the maximum supported framerate. */
    public static int[] determineMaximumSupportedFramerate(Camera.Parameters parameters) {
        int[] maxFps = new int[]{0,0};
        String supportedFpsRangesStr = "Supported frame rates: ";
        Iterator<int[]> it = parameters.getSupportedPreviewFpsRange().iterator();
        while(it.hasNext()) {
            int[] fpsRange = it.next();
            supportedFpsRangesStr += fpsRange[0]/1000+"-"+fpsRange[1]/1000+"fps" + (it.hasNext() ? ", " : "");
            // Ranges are in thousandths of fps, as the camera API reports them. A higher upper
            // bound wins, and on equal upper bounds the higher lower bound wins: [15000,30000]
            // then [30000,30000] gives [30000,30000]. With no ranges {0,0} is returned; otherwise
            // the list's own array is returned.
            if(fpsRange[1]>maxFps[1] || (fpsRange[0]>maxFps[0] && fpsRange[1]==maxFps[1])) {
                maxFps = fpsRange;
            }
        }
        Log.v(TAG, supportedFpsRangesStr);
        return maxFps;
    }

    private Camera.Size getOptimalResolutionByWidth(List<Camera.Size> supportedSizes, ScreenSize size) {

        //sort list to find minimal valid for desired
        Collections.sort(supportedSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size left, Camera.Size right) {
                if(left.width > right.width) {
                    return 1;
                } else if (left.width < right.width) {
                    return -1;
                }
                return 0;
            }
        });
        Camera.Size result = null;
        // Picks the narrowest size at least as wide as requested and ignores height; null means
        // every size is narrower.
        for(Camera.Size resolution: supportedSizes) {
            if(resolution.width >= size.width){
                result = resolution;
                break;
            }
        }
        return result;
    }

    public Camera.Size getOptimalSnapshotResolution(List<Camera.Size> supportedSizes, ScreenSize desired) {

        Camera.Size optimalSize  = getOptimalResolutionByWidth(supportedSizes, desired);

        //fallback - if desired size not present get max possible value and set it as snapshotSize
        if (optimalSize == null) {
            // After the sort the last entry is the widest size, and the list must be non-empty
            // here. The snapshotSize field changes only on this fallback path, so a size found by
            // width leaves it as it was.
            optimalSize = supportedSizes.get(supportedSizes.size() - 1);
            snapshotSize = new ScreenSize(optimalSize.width, optimalSize.height);
        }
        return optimalSize;
    }

    /** Returns the exactly matching supported size, or else the narrowest one at least as wide as desired. */
    public Camera.Size getOptimalStreamResolution(List<Camera.Size> supportedSizes, StreamConfiguration desired) {

        // This exact-match scan runs on the list in its current order, before any sort.
        for(Camera.Size cSize : supportedSizes) {
            if(desired.height == cSize.height && desired.width == cSize.width){
                return cSize;
            }
        }
        // May return null when no size is wide enough, and sorts the caller's list as a side
        // effect.
        return getOptimalResolutionByWidth(supportedSizes, new ScreenSize(desired.width, desired.height));
    }

    public ScreenSize getSnapshotSize() {
        return snapshotSize;
    }

    public VideoConfiguration setSnapshotSize(ScreenSize snapshotSize) {
        this.snapshotSize = snapshotSize;
        return this;
    }

    public ScreenSize getPreviewSize() {
        return previewSize;
    }

    public VideoConfiguration setPreviewSize(ScreenSize previewSize) {
        this.previewSize = previewSize;
        return this;
    }

    public StreamConfiguration getStreamConfiguration() {
        return streamConfiguration;
    }

    public VideoConfiguration setStreamConfiguration(StreamConfiguration streamConfiguration) {
        this.streamConfiguration = streamConfiguration;
        return this;
    }

    public RecorderConfiguration getRecorderConfiguration() {
        return recorderConfiguration;
    }

    public VideoConfiguration setRecorderConfiguration(RecorderConfiguration recorderConfiguration) {
        this.recorderConfiguration = recorderConfiguration;
        return this;
    }
}
