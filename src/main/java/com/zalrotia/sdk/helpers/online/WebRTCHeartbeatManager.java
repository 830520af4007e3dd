/*
 * Polls the remote activation endpoint once a second on a Timer thread and turns changes in the
 * server's counters into events. Each tick sends the current request, then compares every counter
 * in the response with the previous response. Any counter that grew posts the matching flashlight,
 * snapshot or GPS event. Ticks stop when stop() is called, and the manager stops itself when no
 * request is available. A network error posts a stop-stream event.
 */
package com.zalrotia.sdk.helpers.online;

import com.zalrotia.sdk.activities.events.EventRemoteActivation;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import restmodule.models.webrtc.remote.RemoteActivationRequest;
import restmodule.models.webrtc.remote.RemoteActivationStateResponse;
import restmodule.net.RestManager;

import retrofit.RetrofitError;

public class WebRTCHeartbeatManager {
    private static final String TAG = "WebRTCHeartbeatManager";

    private Timer timer;
    private boolean isStop = false;
    /**
     * Set while a request is in flight, so an overlapping tick does nothing.
     */
    private AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Static, so it is shared by all instances and kept across stop and start. New counters are
     * compared with the last response of any earlier session.
     */
    private static RemoteActivationStateResponse lastActivationResponse = new RemoteActivationStateResponse();

    public void start() {
        if (CommonSingleton.getInstance().getDemonstration() != null) {
            toLog("start! demonstrationUUID = " + CommonSingleton.getInstance().getDemonstration().getDemonstrationUUID());
        } else {
            toLog("start with empty demonstration");
        }
        // Clears state left by an earlier stop so ticks run again.
        isStop = false;
        busy.set(false);

        timer = new Timer();
        // The first tick runs at once, then repeats every 1000 ms with fixed delay.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                doHeartbeat();
            }
        }, 0, 1000);
    }

    private void doHeartbeat() {
        if (!isStop) {
            RemoteActivationRequest remoteActivationRequest;

            try {
                remoteActivationRequest = CommonSingleton.getInstance().getRemoteActivationRequest();

                // With no request to send, polling ends; the finally block still clears busy.
                if (remoteActivationRequest == null) {
                    stop();
                    return;
                }

                if (busy.compareAndSet(false, true)) {
                    RemoteActivationStateResponse response = RestManager.getRestWebRTC()
                            .putRemoteActivation(remoteActivationRequest);
                    // For example, if the previous flashlightOn was 3 and the response is 4, one
                    // turn-on event is posted. Another 4 posts nothing.
                    if (response.flashlightOff > lastActivationResponse.flashlightOff) {
                        EventRemoteActivation.postTurnOffFlashlight();
                    }
                    if (response.flashlightOn > lastActivationResponse.flashlightOn) {
                        EventRemoteActivation.postTurnOnFlashlight();
                    }
                    // A snapshot request that arrives while the snapshoter is busy is dropped. The
                    // response is still kept as the last one, so that request is not acted on
                    // later.
                    if (response.snapshoterTake > lastActivationResponse.snapshoterTake && !CommonSingleton.getInstance().isSnapshoterBusy()) {
                        EventRemoteActivation.postTakeSnapshot();
                    }
                    if (response.gpsAllowRequest > lastActivationResponse.gpsAllowRequest) {
                        EventRemoteActivation.postEnableGPS();
                    }
                    lastActivationResponse = response;
                }
            } catch (RetrofitError e) {
                // Only network failures stop the stream. Other Retrofit errors are ignored, and
                // the next tick tries again.
                if (e.getKind() == RetrofitError.Kind.NETWORK) {
                    EventStopStream.stopStream(EventStopStream.Reason.REMOTE_ACTIVATION, EventStopStream.Source.REMOTE_ACTIVATION);
                }
            } finally {
                busy.set(false);
            }
        }
    }

    public void stop() {
        toLog("stop! heartbeat stopped");
        // Makes any tick that is already queued a no-op, while cancel prevents future ticks.
        isStop = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void toLog(String msg) {
        Log.d(TAG + " " + msg);
    }

}
