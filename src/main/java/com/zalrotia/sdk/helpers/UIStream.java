/*
 * Base class for the controller of a streaming screen. Subclasses supply the stream, flashlight,
 * audio, snapshot, call and heartbeat handling. It provides a default onStartStream that posts a
 * claim-detail refresh event. It also provides two overridable methods that keep the video width
 * and recompute the height so the frame matches the screen's aspect ratio.
 */
package com.zalrotia.sdk.helpers;

import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.activities.events.EventHeartbeat;
import com.zalrotia.sdk.activities.events.EventRefreshClaimDetail;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.helpers.offline.OfflineVideoCfg;
import com.zalrotia.sdk.helpers.online.quality.Quality;
import com.zalrotia.sdk.utils.Log;

public abstract class UIStream {
    private String TAG = "UIStream";

    public abstract boolean isStreaming();

    public abstract boolean isFlashlight();

    public abstract boolean isProcessingSnapshot();

    public abstract void stop();

    public abstract void turnFlashlight(boolean enable);

    public abstract void enableAudio();

    public abstract void disableAudio();

    public abstract void takePhotoAction(Bundle capturedData);

    public abstract void toggleStream(EventToggleStream event);

    public abstract void processStopStream(EventStopStream event);

    public abstract void processGSMCall();

    public void onStartStream() {
        EventRefreshClaimDetail.post();
    }

    public abstract void onStopStream();

    public abstract void processHeartBeat(EventHeartbeat event);

    public abstract void takePhotoAction(String path);

    /**
     * Override it, if you use different layout with own height of video container, f.e. not 16x9
     */
    public OfflineVideoCfg updateRecordVideoConfig(AppCompatActivity activity, OfflineVideoCfg cfg) {
        // Only the height changes; every other field is copied. For example, a 1080x2340 screen
        // and a width of 1280 give a ratio of 0.84375 and a height of 2773, which is rounded down
        // to 2772.
        int h = scaleByHeight(activity, cfg.getWidth());
        Log.d(TAG, "Update record resolution from " + cfg.getWidth() + "x" + cfg.getHeight() + " to " + cfg.getWidth() + "x" + h);
        return new OfflineVideoCfg.Builder()
                .width(cfg.getWidth())
                .height(h)
                .fps(cfg.getFps())
                .videoBitRate(cfg.getVideoBitRate())
                .audioBitrate(cfg.getAudioBitrate())
                .audioSampleRate(cfg.getAudioSampleRate())
                .build();
    }

    /**
     * Override it, if you use different layout with own height of video container, f.e. not 16x9
     */
    public Quality updateStreamVideoConfig(AppCompatActivity activity, Quality quality) {
        // Copies the given quality and replaces only its height; the width is kept.
        Quality newQuality = new Quality.Builder().quality(quality)
                .height(scaleByHeight(activity, quality.width)).build();
        Log.d(TAG, "Update stream resolution from ->" + quality.getResolution() + " to " + newQuality.getResolution());
        return newQuality;
    }

    private int scaleByHeight(AppCompatActivity activity, float width) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Uses the display's current metrics, so the result follows the orientation at the time of
        // the call.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Float division because width is a float. A width of 0 gives an infinite ratio and
        // therefore a height of 0.
        float ratio = displayMetrics.widthPixels / width;
        int h = (int) (displayMetrics.heightPixels / ratio);
        // Lowers an odd height by one so the height is always even.
        if (h % 2 > 0) {
            h--;
        }
        return h;
    }
}
