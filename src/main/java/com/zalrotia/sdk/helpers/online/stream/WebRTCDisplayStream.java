/*
 * Publishes the device screen as a WebRTC stream over an OpenTok session and subscribes to other
 * participants' streams. The constructor reads the launch intent's StreamActivityConf, then builds
 * a DisplayCapture and a Publisher fed by it. onBaseStartStream creates and connects the Session;
 * once it connects, capture starts and the publisher is published. Publisher and archive callbacks
 * drive the shared static timer and heartbeat managers and the stream state, and each timer tick
 * copies elapsed time into CommonSingleton. stop() unpublishes and halts capture but keeps the
 * session, while forceStop() also disconnects it and clears the demonstration.
 */
package com.zalrotia.sdk.helpers.online.stream;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleObserver;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventHeartbeat;
import com.zalrotia.sdk.activities.events.EventRefreshClaimDetail;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventSubscriber;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.helpers.online.WebRTCHeartbeatManager;
import com.zalrotia.sdk.helpers.online.quality.Quality;
import com.zalrotia.sdk.helpers.online.stream.camera.DisplayCapture;
import com.zalrotia.sdk.helpers.online.stream.demonstration.BaseDemonstrationManager;
import com.zalrotia.sdk.helpers.online.stream.demonstration.DisplayStreamDemonstrationManager;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.log.audit3.JSONAudit;
import com.zalrotia.sdk.log.debug.DebugStream;
import com.zalrotia.sdk.managers.TimerManager;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;

import restmodule.models.Demonstration;
import restmodule.models.Video;
import restmodule.models.webrtc.WebRTCTokBox;

public class WebRTCDisplayStream extends WebRTCBaseStream implements LifecycleObserver, UIDisplay {

    /**
     * Static, so every instance shares one timer and one heartbeat manager; makeVideoPublisher
     * installs its tick handler on this shared timer.
     */
    protected static final TimerManager timerManager = new TimerManager();
    protected static final WebRTCHeartbeatManager heartbeatManager = new WebRTCHeartbeatManager();
    /** The instance of WebRTC publisher that sends the captured screen */
    private Publisher mPublisher;
    /** The instance of WebRTC subscribers that receives other participant streams */
    private final UserSubscriberList mSubscribers;
    /** WebRTC session instance that helps with connecting to video stream */
    private Session mSession;
    /** Screen capturer used as the publisher's video source */
    private final DisplayCapture displayCapture;
    /**
     * Not final because chooseDemonstration swaps it for a copy with the message cleared; it stays
     * null when the launch intent carries no config, and every use checks for that.
     */
    private StreamActivityConf streamConfig;
    /** true if the stream was opened for a VOIP call, false - otherwise */
    private boolean isVOIPCallStart;

    /**
     * Field order matters here: isVOIPCallStart and displayCapture must be set before
     * makeVideoPublisher runs, because the publisher's audio track and capturer are read from
     * them.
     */
    public WebRTCDisplayStream(AppCompatActivity activity) {
        super(activity);
        DebugStream.toLog("WebRTCDisplayStream constructor()");
        streamConfig = StreamActivityConf.getFromIntent(activity.getIntent());
        if (streamConfig != null) {
            // the flag marks a stream opened by a VOIP call
            isVOIPCallStart = streamConfig.isContainFlag(StreamActivityConf.FLAG_IS_OPENED_BY_CALL_SCREEN);
        }
        demonstrationManager = new DisplayStreamDemonstrationManager();
        // For an AR-started stream, the demonstration manager skips both the resume-stream dialog
        // and its reset.
        if (CommonSingleton.getInstance().isNeedStartStreamForAR()) {
            demonstrationManager.setIgnoreShowResumeStreamDialog(true);
            demonstrationManager.setIgnoreReset(true);
        }

        // Registers this object with the activity lifecycle so the stream reacts to start, pause,
        // resume and stop.
        this.activity.getLifecycle().addObserver(this);

        displayCapture = new DisplayCapture(activity);
        mPublisher = makeVideoPublisher();
        mSubscribers = new UserSubscriberList();
    }

    @Override
    protected Publisher makeVideoPublisher() {
        DebugStream.toLog("WebRTCDisplayStream makeVideoPublisher()");
        Publisher publisher = new Publisher.Builder(LvgApplication.getContext())
                .capturer(displayCapture)
                .audioTrack(!isVOIPCallStart)
                .resolution(CommonSingleton.getInstance().getVideoQualityAsCameraCaptureResolution())
                .frameRate(Publisher.CameraCaptureFrameRate.FPS_30)
                .build();

        publisher.setPublisherListener(new PublisherKit.PublisherListener() {
            @Override
            public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
                // The heartbeat starts as soon as the stream exists, but the duration timer waits
                // for onArchiveStarted.
                heartbeatManager.start();
                changeStreamState(StreamState.STREAMING);
                DebugStream.toLog("WebRTCDisplayStream PublisherListener onStreamCreated()");
            }

            @Override
            public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
                // Only the timer is stopped here; the heartbeat is stopped by stop(),
                // onBaseStopStream and the session callbacks.
                timerManager.stop();
                changeStreamState(StreamState.NOT_STREAM);
                DebugStream.toLog("WebRTCDisplayStream PublisherListener onStreamDestroyed()");
            }

            @Override
            public void onError(PublisherKit publisherKit, OpentokError opentokError) {
                timerManager.stop();
                DebugStream.toErrorLog("WebRTCDisplayStream PublisherListener onError()");
                DebugStream.toErrorLog("opentokError " + opentokError.getMessage());
                // Publisher errors stop the timer and are logged, but they do not change the
                // stream state.
                logOpenTokError(opentokError);
            }
        });

        // Runs on each timer tick: it stores the minutes in the stream info and converts the
        // session duration from milliseconds to seconds, e.g. 125000 ms becomes 125.
        timerManager.setOnTimer(message -> {
            CommonSingleton.getStreamInfo().setDuration(message.minutes);

            CommonSingleton.getInstance().setVideoTimerValue((int) (message.sessionDuration / 1000L));
            // Without a demonstration there is no code to show, so both managers stop and the UI
            // update is skipped.
            if (CommonSingleton.getInstance().getDemonstration() == null) {
                timerManager.stop();
                heartbeatManager.stop();
                return;
            }

            EventUpdateUI.postUpdateStreamInfo(message.durationStr, message.seconds, CommonSingleton.getInstance().getDemonstration().getCode());
            // Caps a stream at one hour: a tick reporting 60 minutes posts a TIMEOUT stop, which
            // processStopStream passes to the base class.
            if (message.minutes >= 60) {
                EventStopStream.stopStream(EventStopStream.Reason.TIMEOUT_ACTION_REASON, EventStopStream.Source.TIMER);
            }
        });
        return publisher;
    }

    @Override
    public void enableAudio() {
        DebugStream.toLog("WebRTCDisplayStream enableAudio()");
        if (mPublisher != null) {
            mPublisher.setPublishAudio(true);
        }
        // Keeps the call's audio publishing in step with this publisher, even when no publisher
        // exists.
        WebRTCBaseCall.setPublishAudio(true);
    }

    @Override
    public void disableAudio() {
        DebugStream.toLog("WebRTCDisplayStream disableAudio()");
        if (mPublisher != null) {
            mPublisher.setPublishAudio(false);
        }
        WebRTCBaseCall.setPublishAudio(false);
    }

    @Override
    public BaseDemonstrationManager getDemonstrationManager() {
        return demonstrationManager;
    }

    @Override
    protected void onLiveCycleStartRTC() {
        DebugStream.toLog("WebRTCDisplayStream onLiveCycleStartRTC()");

    }

    @Override
    protected void onLiveCycleResumeRTC() {
        DebugStream.toLog("WebRTCDisplayStream onLiveCycleResumeRTC()");
        // Clears subscribers against the current session, which is still null before the first
        // onBaseStartStream.
        mSubscribers.clear(mSession);
    }

    @Override
    protected void onLiveCyclePauseRTC() {
        DebugStream.toLog("WebRTCDisplayStream onLiveCyclePauseRTC()");
        // Pausing the activity ends the running demonstration, not the stream itself.
        CommonSingleton.getInstance().stopDemonstration();
    }

    @Override
    protected void onLiveCycleStopRTC() {
        DebugStream.toLog("WebRTCDisplayStream onLiveCycleStopRTC()");
        // Leaving the foreground unpublishes and stops capture through stop(); the session itself
        // stays connected.
        stop();
    }

    @Override
    protected Demonstration chooseDemonstration(int ticketId) {
        Demonstration demonstration = Demonstration.getEmptyDemo(ticketId);
        if (streamConfig != null
                && streamConfig.getMessage() != null &&
                streamConfig.getMessage().contains("demo_id=")) {
            // the message carries the id of the demonstration to activate
            try{
                // Parses everything after the first "demo_id=", so "demo_id=42" gives 42;
                // non-numeric text throws and is only printed, leaving the singleton unchanged.
                int demoId = Integer.parseInt(streamConfig.getMessage().split("demo_id=")[1]);
                Demonstration requested = Demonstration.findByDemoId(demoId);
                if (requested != null) {
                    CommonSingleton.getInstance().setDemonstration(requested);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // clear the message so the demo id is applied only once
            StreamActivityConf.Builder builder = StreamActivityConf.Builder.buildByCopy(streamConfig);
            builder.setMessage(null);
            streamConfig = builder.build();
        }
        // A valid demonstration already held by CommonSingleton wins even without a demo_id in the
        // message; otherwise an empty demo for ticketId is returned.
        return (CommonSingleton.getInstance().isValidDemonstration()) ? CommonSingleton.getInstance().getDemonstration() : demonstration;
    }

    @Override
    protected void onBaseStartStream(Quality quality, Video video, WebRTCTokBox webRTCModel) {
        DebugStream.toLog("DisplayStream onBaseStartStream())");
        CommonSingleton.getInstance().setVideo(video);
        DebugStream.toLog("DisplayStream onBaseStartStream - > make new sessions and start with token "+ webRTCModel.getVideoToken());
        // Relay routing sends all media through TURN relay servers instead of direct peer
        // connections.
        mSession = new Session.Builder(activity, webRTCModel.getAPIKey(), webRTCModel.getSessionId())
                .setIceRouting(Session.Builder.TransportPolicy.Relay)
                .build();
        // Both archive timestamps are reset to 0 so values from an earlier session do not carry
        // over.
        setSessionStartArchiveTimestamp(0);
        setSessionStopArchiveTimestamp(0);
        mSession.setSessionListener(new Session.SessionListener() {
            @Override
            public void onConnected(Session session) {
                // Capture must be running before the publisher is published, because the publisher
                // pulls its frames from displayCapture.
                displayCapture.startCaptureScreen();
                mSession.publish(mPublisher);
                DebugStream.toLog("WebRTCDisplayStream SessionListener onConnected()");
                // Lets the call layer share its subscriber data once this session is up.
                WebRTCBaseCall.getInstance().postSubscribersData();
            }

            @Override
            public void onDisconnected(Session session) {
                DebugStream.toLog("WebRTCDisplayStream SessionListener onDisconnected()");
                timerManager.stop();
                heartbeatManager.stop();
                changeStreamState(StreamState.NOT_STREAM);
                // A live_stopped audit entry is written only when a video with a non-null id is
                // known.
                Video video = CommonSingleton.getInstance().getVideo();
                if (video != null && video.getId() != null) {
                    Audit.add(JSONAudit.create().level("tenant")
                            .objectType("Video")
                            .objectId(String.valueOf(video.getId()))
                            .eventType("live_stopped")
                            .eventStatus("success"));
                }
            }

            @Override
            public void onStreamReceived(Session session, Stream stream) {
                DebugStream.toLog("WebRTCDisplayStream SessionListener onStreamReceived()");
                DebugStream.toLog("SessionListener -> onStreamReceived! streamId = " + stream.getStreamId());
                // During a VOIP call, other participants' streams are not subscribed here at all.
                if (isVOIPCallStart) {
                    DebugStream.toLog("WebRTCDisplayStream SessionListener - > onStreamReceived -> ignore new user stream because VOIP call active");
                    return;
                }
                Subscriber subscriber = mSubscribers.createSubscriberByStream(stream);
                // A null subscriber from the list means nothing was created for this stream, so
                // nothing is subscribed.
                if (subscriber != null) {
                    DebugStream.toLog("SessionListener - > add subscriber");
                    session.subscribe(subscriber);
                }
            }

            @Override
            public void onStreamDropped(Session session, Stream stream) {
                DebugStream.toLog("WebRTCDisplayStream SessionListener onStreamDropped()");
                DebugStream.toErrorLog("SessionListener - > onStreamDropped - > user left stream. streamId = " + stream.getStreamId());
                Subscriber subscriber = mSubscribers.removeByStream(stream);
                if (subscriber != null) {
                    session.unsubscribe(subscriber);
                }
                // In a VOIP-opened stream, the last call participant leaving stops the stream and
                // closes the activity.
                if (isVOIPCallStart
                        && WebRTCBaseCall.isSubscribersEmpty()) {
                    DebugStream.toLog("WebRTCDisplayStream -> stop call and finish stream activity!");
                    stopStream();
                    activity.finish();
                }
            }

            @Override
            public void onError(Session session, OpentokError opentokError) {
                DebugStream.toLog("WebRTCDisplayStream SessionListener onError(): " + opentokError.getMessage());
                timerManager.stop();
                heartbeatManager.stop();
                logOpenTokError(opentokError);
            }
        });
        mSession.setArchiveListener(new Session.ArchiveListener() {

            @Override
            public void onArchiveStarted(Session session, String id, String name) {
                DebugStream.toLog("SessionListener -> DISPLAY - > onArchiveStarted");
                // The timer is prepared before the start timestamp is taken and then started, so
                // the measured duration begins with the archive.
                timerManager.prepare();
                setSessionStartArchiveTimestamp(System.currentTimeMillis());
                timerManager.start();
            }

            @Override
            public void onArchiveStopped(Session session, String id) {
                DebugStream.toLog("SessionListener -> DISPLAY - > onArchiveStopped");
                setSessionStopArchiveTimestamp(System.currentTimeMillis());
            }
        });
        // Both listeners are attached before connect so that no callback of this session is
        // missed.
        mSession.connect(webRTCModel.getVideoToken());
    }

    /**
     * Reports whether the stream was opened by a VOIP call, as read from the launch config flag.
     */
    public boolean isOpenByCallScreen() {
        return isVOIPCallStart;
    }

    @Override
    protected void onBaseStopStream() {
        // Stops both managers and runs stop() before calling EventSubscriber.delete(null).
        DebugStream.toLog("WebRTCDisplayStream onBaseStopStream()");
        timerManager.stop();
        heartbeatManager.stop();
        stop();
        EventSubscriber.delete(null);
    }

    /**
     * The server is notified only for a non-VOIP stream with a video; otherwise a live_stopped
     * audit entry is added when the video has an id other than 0.
     */
    @Override
    public void onBackButtonPressed() {
        if (CommonSingleton.getInstance().getVideo() != null && !isVOIPCallStart) {
            notifyServerAboutStop(CommonSingleton.getInstance().getVideo().getId());
        } else {
            if (CommonSingleton.getInstance().getVideo() != null
                    && CommonSingleton.getInstance().getVideo().getId() != null
                    && CommonSingleton.getInstance().getVideo().getId() != 0) {
                Audit.add(JSONAudit.create().level("tenant")
                        .objectType("Video")
                        .objectId(String.valueOf(CommonSingleton.getInstance().getVideo().getId()))
                        .eventType("live_stopped")
                        .eventStatus("success"));
            }
        }
        // The claim detail refresh is posted on both paths.
        EventRefreshClaimDetail.post();
    }

    @Override
    public void stop() {
        DebugStream.toLog("WebRTCDisplayStream stop()");
        if (timerManager != null) {
            timerManager.stop();
        }

        if (heartbeatManager != null) {
            heartbeatManager.stop();
        }

        if (mSession != null) {
            if (mPublisher != null) {
                DebugStream.toLog("Session unpublish");
                mSession.unpublish(mPublisher);
            }

            if (WebRTCBaseCall.getInstance().isCallActive()) {
                DebugStream.toLog("Session exists yet because isCallActive!");
            }
        }

        if (displayCapture != null) {
            displayCapture.stopCaptureScreen();
        }

    }
    @Override
    protected void forceStop() {
        DebugStream.toLog("WebRTCDisplayStream forceStop()");
        if (CommonSingleton.getInstance().getVideo() != null && !isVOIPCallStart) {
            notifyServerAboutStop(CommonSingleton.getInstance().getVideo().getId());
        } else {
            if (CommonSingleton.getInstance().getVideo() != null
                    && CommonSingleton.getInstance().getVideo().getId() != null
                    && CommonSingleton.getInstance().getVideo().getId() != 0) {
                Audit.add(JSONAudit.create().level("tenant")
                        .objectType("Video")
                        .objectId(String.valueOf(CommonSingleton.getInstance().getVideo().getId()))
                        .eventType("live_stopped")
                        .eventStatus("success"));
            }
        }

        if (mSession != null) {
            if (mPublisher != null) {
                DebugStream.toLog("Session unpublish");
                mSession.unpublish(mPublisher);
            }
            // Disconnecting and nulling the session makes a later stop() skip the unpublish step.
            mSession.disconnect();
            mSession = null;
        }

        CommonSingleton.getInstance().stopDemonstration();
        // The demonstration is stopped before it is removed, so stopDemonstration still sees the
        // current one.
        CommonSingleton.getInstance().setDemonstration(null);
    }

    @Override
    public Long getVideoIdFromDB() {
        return null;
    }

    @Override
    public void onMeasurementsButtonPressed() {

    }

    @Override
    public void processHeartBeat(EventHeartbeat heartBeat) {
    }

    @Override
    public void start() {

    }

    @Override
    public void stop(boolean reversePlayActionCall) {

    }

    @Override
    public void takePhotoAction(Bundle bundle) {

    }

    @Override
    public void turnFlashlight(boolean flag) {
    }

    /**
     * The flag comes from CommonSingleton; turnFlashlight here has no body, so this value is not
     * changed by this class.
     */
    @Override
    public boolean isFlashlight() {
        return CommonSingleton.getInstance().isFlashlight();
    }

    @Override
    public Intent sendIntent() {
        // Delegates to DisplayCapture; the activity result for this intent is passed back through
        // setIntentResult.
        return displayCapture.sendIntent();
    }

    @Override
    public void setIntentResult(int resultCode, Intent data) {
        displayCapture.setIntentResult(resultCode, data);
    }

    @Override
    public void processStopStream(EventStopStream stopStream) {
        // REMOTE_ACTIVATION: publishing stops, the timer is stopped and re-prepared, and a poor
        // connection alert is shown; other reasons (the time limit) go to the base.
        switch (stopStream.reason) {
            case REMOTE_ACTIVATION:
                // stop() already stops the timer; stopping it again before prepare leaves it reset
                // and ready for a later archive start.
                stop();
                CommonSingleton.getInstance().setStreaming(false);
                changeStreamState(StreamState.NOT_STREAM);
                timerManager.stop();
                timerManager.prepare();
                LvgDialogs.showErrorAlert(activity, "BadQualityAlert", null, activity.getString(R.string.poor_connection), null);
                break;
            default:
                super.processStopStream(stopStream);
                break;
        }
    }

    /**
     * Logs the error's domain and code names, which onError in both the publisher and session
     * listeners records next to the message.
     */
    private void logOpenTokError(OpentokError opentokError) {
        DebugStream.toLog("Error Domain: " + opentokError.getErrorDomain().name());
        DebugStream.toLog("Error Code: " + opentokError.getErrorCode().name());
    }

}
