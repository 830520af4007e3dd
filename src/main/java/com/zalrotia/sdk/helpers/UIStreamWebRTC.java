/*
 * Contract for the controller of a WebRTC streaming screen. It has the same stream, flashlight,
 * audio and snapshot controls as UIStream, but no heartbeat, path-based snapshot or resolution
 * rescaling. It adds callbacks for the back and measurements buttons. It is a separate class, not
 * a subclass of UIStream.
 */
package com.zalrotia.sdk.helpers;

import android.os.Bundle;

import com.zalrotia.sdk.activities.events.EventRefreshClaimDetail;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventToggleStream;

public abstract class UIStreamWebRTC {
    private String TAG = "UIStreamWebRTC";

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

    /**
     * The default posts a claim-detail refresh event; overriding without calling super drops that
     * event.
     */
    public void onStartStream() {
        EventRefreshClaimDetail.post();
    }

    public abstract void onStopStream();

    public abstract void onBackButtonPressed();

    public abstract void onMeasurementsButtonPressed();

}
