/*
 * Drives one OpenTok stream through its states. toggleStream chooses start or stop. onStartStream
 * moves to STARTING_STREAM, gets a session from an active call or from the server, and hands
 * quality, video and token data to onBaseStartStream. stopStream runs STOPPING_STREAM,
 * onBaseStopStream, forceStop and NOT_STREAM in that order. Every state change goes through
 * changeStreamState, which also sets CommonSingleton's streaming flag and posts the UI event. Once
 * the observer is registered, the activity's start, resume, pause and stop events reach the
 * subclass hooks, and resume also resumes the demonstration manager.
 */
package com.zalrotia.sdk.helpers.online.stream;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventRefreshClaimDetail;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.helpers.UIStreamWebRTC;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.helpers.online.quality.Quality;
import com.zalrotia.sdk.helpers.online.stream.demonstration.BaseDemonstrationManager;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.log.audit3.JSONAudit;
import com.zalrotia.sdk.log.debug.DebugStream;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;
import com.opentok.android.Publisher;

import restmodule.models.Demonstration;
import restmodule.models.Video;
import restmodule.models.webrtc.WebRTCSessionRequest;
import restmodule.models.webrtc.WebRTCSessionResponse;
import restmodule.models.webrtc.WebRTCTokBox;
import restmodule.net.RestManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * One OpenTok stream of the stream screen: asks the server for the session, hands it to the
 * subclass (onBaseStartStream) and stops it; keeps the stream state and archive timestamps, and
 * passes the screen's lifecycle to the onLiveCycle…RTC hooks.
 */
public abstract class WebRTCBaseStream extends UIStreamWebRTC implements LifecycleObserver {

    /**
     * The screen whose lifecycle is observed and which hosts the dialogs.
     */
    protected AppCompatActivity activity;
    /** Set by the subclass constructor. */
    protected BaseDemonstrationManager demonstrationManager;
    /** Tag of the snapshot being taken, read when it is saved. */
    protected String photoTag;

    /**
     * Written only through changeStreamState; isStreaming and toggleStream read it, and a pending
     * server response checks it to see whether the start was cancelled.
     */
    private StreamState streamState = StreamState.NOT_STREAM;
    /**
     * Kept for subclasses through the accessors below; 0 until one is set.
     */
    private long sessionStartArchiveTimestamp;
    private long sessionStopArchiveTimestamp;

    /**
     * Registers the lifecycle observer on the next main-loop turn: the registration replays the
     * events already passed, and the subclass fields the hooks use are not set during super(...).
     */
    public WebRTCBaseStream(AppCompatActivity activity) {
        this.activity = activity;
        new Handler(Looper.getMainLooper()).post(() -> activity.getLifecycle().addObserver(this));
    }

    protected abstract Publisher makeVideoPublisher();

    protected abstract void onLiveCycleStartRTC();

    protected abstract void onLiveCycleResumeRTC();

    protected abstract void onLiveCyclePauseRTC();

    protected abstract void onLiveCycleStopRTC();

    /** The demonstration to ask the server for, for the given ticket id. */
    protected abstract Demonstration chooseDemonstration(int ticketId);

    /** Connects to the session the server created and publishes. */
    protected abstract void onBaseStartStream(Quality quality, Video video, WebRTCTokBox tokBox);

    /** Stops publishing and the timers; the session may stay. */
    protected abstract void onBaseStopStream();

    /** Disconnects the session, tells the server and drops the demonstration. */
    protected abstract void forceStop();

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onLifecycleStart() {
        onLiveCycleStartRTC();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onLifecycleResume() {
        onLiveCycleResumeRTC();
        // demonstrationManager must be set by now; the deferred observer registration gives the
        // subclass constructor time to set it.
        demonstrationManager.onResume(activity, this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void onLifecyclePause() {
        onLiveCyclePauseRTC();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onLifecycleStop() {
        onLiveCycleStopRTC();
    }

    /** The published stream is live. */
    @Override
    public boolean isStreaming() {
        return streamState == StreamState.STREAMING;
    }

    @Override
    public boolean isProcessingSnapshot() {
        // Reports the shared snapshoter's busy flag, not anything held by this stream.
        return CommonSingleton.getInstance().isSnapshoterBusy();
    }

    /** Starts when nothing streams, otherwise stops (a start still waiting is cancelled). */
    @Override
    public void toggleStream(EventToggleStream event) {
        // Any other state, including STARTING_STREAM and STOPPING_STREAM, leads to onStopStream.
        if (streamState == StreamState.NOT_STREAM) {
            onStartStream();
        } else {
            onStopStream();
        }
    }

    /**
     * Handles the time limit: the timer posts TIMEOUT_ACTION_REASON from minute 60, and the stream
     * ends. Subclasses handle the other reasons and pass the rest here.
     */
    @Override
    public void processStopStream(EventStopStream event) {
        // Only a live stream is stopped; a timeout that arrives while starting or after stopping
        // is ignored.
        if (event.reason == EventStopStream.Reason.TIMEOUT_ACTION_REASON && isStreaming()) {
            onStopStream();
            LvgDialogs.showErrorAlert(activity, "StreamTimeLimitAlert", null,
                    activity.getString(R.string.stream_time_limit), null);
        }
    }

    /** A GSM call takes the microphone: audio is off while the phone is not idle. */
    @Override
    public void processGSMCall() {
        // Reads the call state at the moment of the call, not a stored one.
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the phone is treated as idle, and audio stays on.
        if (telephony == null || telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            enableAudio();
        } else {
            disableAudio();
        }
    }

    /**
     * Starts the stream: asks the server for a session for the current ticket's demonstration,
     * keeps the demonstration and video it returns, then connects through onBaseStartStream. With
     * a call active, the call's session, demonstration and video serve instead.
     */
    @Override
    public void onStartStream() {
        super.onStartStream();
        // Set before any request, so that a stop during the wait changes the state and the
        // response can see it.
        changeStreamState(StreamState.STARTING_STREAM);
        WebRTCBaseCall call = WebRTCBaseCall.getInstance();
        // Reuses the running call's session, demonstration and video; no server request is made,
        // and this method leaves the state at STARTING_STREAM.
        if (call.isCallActive() && call.getSession() != null) {
            CommonSingleton.getInstance().setDemonstration(call.getSessionDemonstration());
            CommonSingleton.getInstance().setVideo(call.getSessionVideo());
            // In both paths the quality comes from CommonSingleton, not from the request.
            onBaseStartStream(CommonSingleton.getInstance().getVideoQuality(), call.getSessionVideo(), call.getWebRtcTokBox());
            return;
        }
        Integer ticketId = Claims.getSelectCurrentTicketId();
        // A missing ticket id is passed to chooseDemonstration as 0.
        WebRTCSessionRequest request = new WebRTCSessionRequest.Builder()
                .setDemonstration(chooseDemonstration(ticketId == null ? 0 : ticketId))
                .setVideo(Video.getVideoWithCurrentQuality())
                .build();
        DebugStream.toLog("Stream session request -> " + request);
        RestManager.getRestWebRTC().createWebRTCSession(request, new Callback<WebRTCSessionResponse>() {
            @Override
            public void success(WebRTCSessionResponse response, Response raw) {
                // Stopped while waiting: the server's new video is closed at once.
                if (streamState != StreamState.STARTING_STREAM) {
                    notifyServerAboutStop(response.getVideo().getId());
                    return;
                }
                CommonSingleton.getInstance().setDemonstration(response.getDemonstration());
                CommonSingleton.getInstance().setVideo(response.getVideo());
                // The state stays STARTING_STREAM here; isStreaming() turns true only when
                // STREAMING is set through changeStreamState.
                onBaseStartStream(CommonSingleton.getInstance().getVideoQuality(), response.getVideo(), response.getWebRTCTokBox());
            }

            @Override
            public void failure(RetrofitError error) {
                DebugStream.toErrorLog("Stream session request failed: " + error.getMessage());
                // Back to NOT_STREAM so that the next toggle starts again, then an error dialog is
                // shown.
                changeStreamState(StreamState.NOT_STREAM);
                LvgDialogs.showErrorAlert(activity, "StreamStartErrorAlert", null,
                        activity.getString(R.string.stream_start_error), null);
            }
        });
    }

    /** The user ends the stream; the claim detail then shows its video. */
    @Override
    public void onStopStream() {
        stopStream();
        // Only the user path posts the refresh; stopStream alone does not.
        EventRefreshClaimDetail.post();
    }

    /** Ends the stream: publishing, timers, session, the server's video and the demonstration. */
    public void stopStream() {
        // STOPPING_STREAM first makes isStreaming false, and makes a pending session response
        // close its video instead of connecting.
        changeStreamState(StreamState.STOPPING_STREAM);
        onBaseStopStream();
        // forceStop runs even when no session was ever connected, for example after a cancelled
        // start.
        forceStop();
        // NOT_STREAM comes last, so the next toggle starts a new stream.
        changeStreamState(StreamState.NOT_STREAM);
    }

    /** Resets the stream timer; a stream without one has nothing to reset. */
    public void clearTimer() {
    }

    /** Keeps the state (CommonSingleton's streaming flag follows it) and tells the UI. */
    protected void changeStreamState(StreamState state) {
        streamState = state;
        // The singleton flag is true only in STREAMING; the starting and stopping states count as
        // not streaming.
        CommonSingleton.getInstance().setStreaming(state == StreamState.STREAMING);
        EventUpdateUI.postStreamState(state);
    }

    protected long getSessionStartArchiveTimestamp() {
        return sessionStartArchiveTimestamp;
    }

    protected void setSessionStartArchiveTimestamp(long timestamp) {
        sessionStartArchiveTimestamp = timestamp;
    }

    protected long getSessionStopArchiveTimestamp() {
        return sessionStopArchiveTimestamp;
    }

    protected void setSessionStopArchiveTimestamp(long timestamp) {
        sessionStopArchiveTimestamp = timestamp;
    }

    /** Tells the server the stream's video has stopped, once per video (as the call does). */
    protected void notifyServerAboutStop(Integer videoId) {
        WebRTCBaseCall.getInstance().notifyServerAboutStop(videoId);
    }

    /**
     * Runs the action for the current ticket. A local claim has no server copy to update yet: its
     * snapshot is stored under the local ticket and sent by the upload job, so it runs at once too.
     */
    protected void updateTicketIfLocal(Runnable action) {
        action.run();
    }

    /** A successful tenant-level event of the stream's video. */
    protected void audit(String eventType) {
        // With no video kept, the audit entry carries a null object id.
        Video video = CommonSingleton.getInstance().getVideo();
        Audit.add(JSONAudit.create()
                .level("tenant")
                .objectType("Video")
                .objectId(video == null ? null : String.valueOf(video.getId()))
                .eventType(eventType)
                .eventStatus("success"));
    }
}
