/*
 * Publishes the device camera as a live video stream into an OpenTok session and runs that
 * stream's lifecycle for the hosting activity. onBaseStartStream first builds a publisher through
 * makeVideoPublisher, then builds a relay-only session, attaches the session and archive
 * listeners, and connects with the video token. The publisher goes out only after the session
 * reports connected. Archive start and stop times, stored through the base class, drive the
 * session timer and the duration saved with each snapshot. CommonSingleton and WebRTCBaseCall hold
 * the shared video, demonstration, streaming flag and call status, and the call status decides
 * whether forceStop disconnects the session or leaves it for an active call.
 */
package com.zalrotia.sdk.helpers.online.stream;

import android.os.Bundle;
import android.util.Size;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.helpers.PhotoHelper;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.helpers.online.WebRTCHeartbeatManager;
import com.zalrotia.sdk.helpers.online.quality.Quality;
import com.zalrotia.sdk.helpers.online.stream.camera.CameraCapture;
import com.zalrotia.sdk.helpers.online.stream.demonstration.VideoStreamDemonstrationManager;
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

public class WebRTCVideoStream extends WebRTCBaseStream {

    /**
     * Configuration passed by the caller; isOpenByCallScreen reads its flag, while
     * isOpenedByCallScreen comes from the activity intent, so the two checks agree only when the
     * caller passes the intent's configuration.
     */
    private final StreamActivityConf conf;
    /**
     * Shared by the publisher listener, the archive listener and every stop path: prepare resets
     * the count, start runs it and stop halts it.
     */
    protected final TimerManager timerManager;
    /**
     * Started when the publisher's stream is created; stopped on session disconnect, session error
     * and onBaseStopStream.
     */
    protected final WebRTCHeartbeatManager heartbeatManager;
    /**
     * Remote streams mapped to their subscribers; emptied on resume and by forceStop when the call
     * is free.
     */
    private final UserSubscriberList subscribers;
    /**
     * Re-read from CommonSingleton on each publisher build, so a new quality setting applies only
     * to the next stream.
     */
    private Publisher.CameraCaptureResolution mResolution;
    /** Built for each stream, at the stored quality mode; null before the first. */
    private Publisher mPublisher;
    private final FrameLayout flPublisherView;

    /**
     * True between onResume and onPause; an archive that starts while this is false records its
     * timestamp but leaves the timer alone.
     */
    private boolean isResumed;
    /**
     * Built anew by each onBaseStartStream; only forceStop disconnects it and sets it back to
     * null.
     */
    private Session mSession;

    /**
     * A single capturer is shared by every publisher; makeVideoPublisher retunes its resolution
     * before each build.
     */
    private final CameraCapture cameraCapture;
    private boolean isOpenedByCallScreen;

    public WebRTCVideoStream(AppCompatActivity activity, int publisherViewId, StreamActivityConf conf) {
        super(activity);
        this.conf = conf;
        timerManager = new TimerManager();
        heartbeatManager = new WebRTCHeartbeatManager();
        demonstrationManager = new VideoStreamDemonstrationManager();
        subscribers = new UserSubscriberList();

        // The stored quality at construction time sizes the capturer; makeVideoPublisher may
        // change it later.
        mResolution = CommonSingleton.getInstance().getVideoQualityAsCameraCaptureResolution();

        Size snapshotSize = CommonSingleton.getInstance().getSnapshotSize();
        cameraCapture = new CameraCapture(activity, snapshotSize, mResolution, Publisher.CameraCaptureFrameRate.FPS_30);
        StreamActivityConf intentConf = StreamActivityConf.getFromIntent(activity.getIntent());
        // Read once from the activity intent. It fixes whether the publisher carries
        // audio and whether remote streams are subscribed, so it must be set before
        // makeVideoPublisher runs.
        isOpenedByCallScreen = (intentConf != null) && intentConf.isContainFlag(StreamActivityConf.FLAG_IS_OPENED_BY_CALL_SCREEN);

        // Runs after each cameraCapture.takePhoto; photoTag must already hold the tag that
        // takePhotoAction read from its bundle.
        cameraCapture.setOnTakePhoto(originalPicture -> {
            DebugStream.toLog("Snapshot -> taken");

            updateTicketIfLocal(() -> {
                CommonSingleton.getInstance().getStreamActivityResult().incPhotoCount();

                DebugStream.toLog("Snapshot -> start saving data");

                // Save data from demonstration.
                long timeCurrent = System.currentTimeMillis();
                long timeSessionStartArchive = 0L;
                long timeSessionStopArchive = 0L;

                // With no active call both timestamps stay 0 and the saved duration is 0.
                boolean isCallActive = WebRTCBaseCall.getInstance().isCallActive();

                if (isCallActive) {
                    timeSessionStartArchive = WebRTCBaseCall.getInstance().getSessionArchiveStarted();
                    // Fall back to the current time if the archive start is unknown.
                    if (timeSessionStartArchive == 0 && WebRTCBaseCall.getInstance().isCallActive()) {
                        timeSessionStartArchive = timeCurrent;
                    }

                    timeSessionStopArchive = getSessionStopArchiveTimestamp();
                    if (timeSessionStopArchive == 0) {
                        timeSessionStopArchive = timeCurrent;
                    }

                    // If not streaming, reset the timer and measure up to now.
                    if (timeSessionStopArchive > 0 && !CommonSingleton.getInstance().isStreaming()) {
                        CommonSingleton.getInstance().setVideoTimerValue(0);
                        timeSessionStopArchive = timeCurrent;
                    }
                }

                // Whole seconds, truncated: archive start at 10,000 ms and stop still 0 with the
                // time now 69,999 ms gives (69,999 - 10,000) / 1000 = 59.
                long durationArchive = 0;
                if (isCallActive) {
                    durationArchive = (timeSessionStopArchive - timeSessionStartArchive) / 1000;
                }

                PhotoHelper.savePicture(activity, originalPicture, photoTag, durationArchive);
            });
        });

        // Must resolve to a FrameLayout in the activity's layout, because makeVideoPublisher adds
        // and removes preview views on it without a null check.
        flPublisherView = activity.findViewById(publisherViewId);

        DebugStream.toLog(isOpenedByCallScreen ? "Stream started from VOIP activity" : "Stream started directly");
    }

    /** A publisher at the quality mode the last speed test stored; its view replaces the previous one's. */
    @Override
    protected Publisher makeVideoPublisher() {
        DebugStream.toLog("makeVideoPublisher() new instance!");
        // The camera capturer is set to the newly read resolution before the Builder uses it, so
        // the capturer and the publisher ask for the same size and 30 fps.
        mResolution = CommonSingleton.getInstance().getVideoQualityAsCameraCaptureResolution();
        cameraCapture.setQuality(mResolution, Publisher.CameraCaptureFrameRate.FPS_30);
        // At this point mPublisher still refers to the previous stream's publisher, since the
        // caller assigns the return value; removing its view keeps one preview in the container.
        // On the first build it is null.
        if (mPublisher != null) {
            flPublisherView.removeView(mPublisher.getView());
        }
        Publisher publisher = new Publisher.Builder(LvgApplication.getContext())
                .capturer(cameraCapture)
                .videoTrack(true)
                .audioTrack(!isOpenedByCallScreen)
                .resolution(mResolution)
                .frameRate(Publisher.CameraCaptureFrameRate.FPS_30)
                .name(WebRTCBaseCall.VIDEO_STREAM_NAME)
                .build();
        publisher.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");
        flPublisherView.addView(publisher.getView());

        publisher.setPublisherListener(new PublisherKit.PublisherListener() {
            // Stream creation starts the heartbeat and marks the state STREAMING; the session
            // timer does not start here but when the archive starts.
            @Override
            public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
                heartbeatManager.start();
                changeStreamState(StreamState.STREAMING);

                DebugStream.toLog("Publisher - > onStreamCreated");
            }

            @Override
            public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
                // Only the timer stops here; the heartbeat keeps running until the session
                // disconnects, errors or the stream is stopped.
                timerManager.stop();

                DebugStream.toLog("Publisher - > onStreamDestroyed");
            }

            @Override
            public void onError(PublisherKit publisherKit, OpentokError opentokError) {
                DebugStream.toLog("Publisher - > onError");
                logOpenTokError(opentokError);
            }
        });

        // setOnTimer is called again for each publisher build, so the timer fires into the latest
        // callback.
        timerManager.setOnTimer((timerData) -> {

            // Ticks without a demonstration change nothing, so a forced stop that clears the
            // demonstration also freezes the stream info.
            if (CommonSingleton.getInstance().getDemonstration() == null) {
                return;
            }

            CommonSingleton.getStreamInfo().setDuration(timerData.minutes);

            // sessionDuration is in milliseconds; the stored timer value is whole seconds, so
            // 90,500 ms gives 90.
            CommonSingleton.getInstance().setVideoTimerValue((int) (timerData.sessionDuration / 1000));

            EventUpdateUI.postUpdateStreamInfo(timerData.durationStr, timerData.seconds, CommonSingleton.getInstance().getDemonstration().getCode());

            // Once minutes reaches 60 the stop event is posted on each tick until something stops
            // the timer.
            if (timerData.minutes >= 60) {
                EventStopStream.stopStream(EventStopStream.Reason.TIMEOUT_ACTION_REASON, EventStopStream.Source.TIMER);
            }
        });

        return publisher;
    }

    @Override
    protected void onLiveCycleStartRTC() {
        DebugStream.toLog("onLiveCycleResumeRTC -> onStart");
    }

    @Override
    protected void onLiveCycleResumeRTC() {
        DebugStream.toLog("onLiveCycleResumeRTC -> onResume");

        // Drops the subscribers kept from before the pause so remote streams can be subscribed
        // again.
        if (subscribers != null) {
            subscribers.clear(mSession);
        }

        isResumed = true;
    }

    @Override
    protected void onLiveCyclePauseRTC() {
        DebugStream.toLog("onLiveCyclePauseRTC -> onPause");

        // Cleared first, so an archive callback that arrives during teardown does not restart the
        // timer.
        isResumed = false;

        // if active timer or streaming when destroy activity.
        if (timerManager != null) {
            timerManager.stop();
        }

        // Only unpublishes; the session stays connected and can carry a call.
        if (mSession != null && mPublisher != null) {
            mSession.unpublish(mPublisher);
        }

        // Stop demonstration.
        CommonSingleton.getInstance().stopDemonstration();
    }

    @Override
    protected void onLiveCycleStopRTC() {
        // Unpublishes again under the same null checks, since the activity can stop without a
        // matching pause path having reached the session.
        DebugStream.toLog("onLiveCyclePauseRTC -> onStop");

        if (mSession != null && mPublisher != null) {
            mSession.unpublish(mPublisher);
        }
    }

    @Override
    protected Demonstration chooseDemonstration(int ticketId) {

        // An empty demonstration for the given ticket is returned unless CommonSingleton holds a
        // valid one.
        Demonstration demonstration = Demonstration.getEmptyDemo(ticketId);
        if (CommonSingleton.getInstance().isValidDemonstration()) {
            demonstration = CommonSingleton.getInstance().getDemonstration();
        }

        return demonstration;
    }

    @Override
    protected void onBaseStartStream(Quality quality, Video video, WebRTCTokBox tok) {

        DebugStream.toLog("VideoStream onBaseStartStream())");

        // The video is stored before anything else so the back and measurement buttons can report
        // its id.
        CommonSingleton.getInstance().setVideo(video);
        mPublisher = makeVideoPublisher();

        DebugStream.toLog("VideoStream onBaseStartStream - > make new sessions and start with token");
        // Relay transport policy makes ICE use only relayed candidates.
        mSession = new Session.Builder(activity, tok.getAPIKey(), tok.getSessionId()).setIceRouting(Session.Builder.TransportPolicy.Relay).build();

        // Zeroed so a previous stream's archive times do not reach the snapshot duration; a stop
        // time of 0 is read as still running.
        setSessionStartArchiveTimestamp(0);
        setSessionStopArchiveTimestamp(0);

        mSession.setSessionListener(new Session.SessionListener() {
            @Override
            public void onConnected(Session session) {
                DebugStream.toLog("SessionListener -> onConnected. SessionId = " + session.getSessionId());

                // Publishing waits for the connection, as the publisher was built before the
                // session existed.
                mSession.publish(mPublisher);

                WebRTCBaseCall.getInstance().postSubscribersData();
            }

            @Override
            public void onDisconnected(Session session) {

                DebugStream.toLog("SessionListener -> onDisconnected. SessionId = " + session.getSessionId());

                timerManager.stop();
                heartbeatManager.stop();
                changeStreamState(StreamState.NOT_STREAM);

                // If stream started from call screen and no users - stop call.
                if (isOpenByCallScreen() && WebRTCBaseCall.getInstance().isCallFree()) {
                    DebugStream.toErrorLog("VideoStream -> SessionListener -> onDisconnected! Stop Call! Finish stream activity!");
                    stopStream();
                    activity.finish();
                }
            }

            @Override
            public void onStreamReceived(Session session, Stream stream) {
                DebugStream.toLog("SessionListener -> onStreamReceived! streamId = " + stream.getStreamId());

                // In call-screen mode remote streams are never subscribed here.
                if (isOpenedByCallScreen) {
                    DebugStream.toLog("SessionListener - > onStreamReceived -> ignore new user stream because VOIP call active");
                    return;
                }

                // A null result means no subscriber was made, so nothing is subscribed or audited.
                Subscriber subscriber = subscribers.createSubscriberByStream(stream);
                if (subscriber != null) {
                    DebugStream.toLog("SessionListener - > add subscriber");
                    session.subscribe(subscriber);
                    audit("subscriber_joined");
                }
            }

            @Override
            public void onStreamDropped(Session session, Stream stream) {
                DebugStream.toErrorLog("SessionListener - > onStreamDropped - > user left stream. streamId = " + stream.getStreamId());

                // Only a stream that was subscribed is unsubscribed and audited.
                Subscriber subscriber = subscribers.removeByStream(stream);
                if (subscriber != null) {
                    session.unsubscribe(subscriber);
                    audit("subscriber_left");
                }

                if (isOpenByCallScreen() && WebRTCBaseCall.isSubscribersEmpty()) {
                    DebugStream.toLog("VideoStream -> stop call and finish stream activity!");
                    stopStream();
                    activity.finish();
                }
            }

            // A session error stops the timer and heartbeat but leaves the stream state and
            // connection unchanged.
            @Override
            public void onError(Session session, OpentokError opentokError) {
                DebugStream.toLog("Session - > onError");
                logOpenTokError(opentokError);
                timerManager.stop();
                heartbeatManager.stop();
            }
        });

        mSession.setArchiveListener(new Session.ArchiveListener() {
            @Override
            public void onArchiveStarted(Session session, String archiveId, String name) {

                DebugStream.toLog("SessionListener -> VIDEO - > onArchiveStarted");

                // Example: a valid demonstration is already streaming and a new archive begins, so
                // the timer keeps its count; in every other case it restarts from zero.
                boolean isStreaming = CommonSingleton.getInstance().isStreaming() && CommonSingleton.getInstance().isValidDemonstration();

                // Reset the timer unless a valid demonstration is already streaming.
                if (!isStreaming && isResumed) {
                    timerManager.prepare();
                }

                // Recorded even while paused, so a later snapshot still measures from this moment.
                setSessionStartArchiveTimestamp(System.currentTimeMillis());

                if (isResumed) {
                    timerManager.start();
                }
            }

            @Override
            public void onArchiveStopped(Session session, String archiveId) {
                DebugStream.toLog("SessionListener -> VIDEO - > onArchiveStopped");
                // Snapshots taken after this use this time as the end of the archive instead of
                // the current time, unless streaming has ended.
                setSessionStopArchiveTimestamp(System.currentTimeMillis());
            }
        });

        // Connection comes last, after both listeners are attached, so the onConnected callback
        // reaches the code that publishes.
        mSession.connect(tok.getVideoToken());
    }

    /**
     * Reads the constructor's configuration on each call.
     */
    private boolean isOpenByCallScreen() {
        return conf != null && conf.isContainFlag(StreamActivityConf.FLAG_IS_OPENED_BY_CALL_SCREEN);
    }

    @Override
    protected void onBaseStopStream() {
        // The timer and heartbeat stop here; stop itself only unpublishes and keeps the session.
        timerManager.stop();
        heartbeatManager.stop();

        stop();
    }

    @Override
    public void takePhotoAction(Bundle data) {
        // The tag defaults to null when the bundle lacks it, and it is stored before the capture
        // so the photo callback sees it.
        photoTag = PhotoHelper.getArgumentFromBundle(data, PhotoHelper.PHOTO_TAG, String.class, null);
        cameraCapture.takePhoto();
    }

    public boolean hasCamera() {
        return cameraCapture.hasCamera();
    }

    @Override
    public boolean isFlashlight() {
        return cameraCapture.isLanternEnabled();
    }

    @Override
    public void turnFlashlight(boolean isFlashlightEnabled) {
        try {
            if (isFlashlightEnabled) {
                cameraCapture.enableLantern();
            } else {
                cameraCapture.disableLantern();
            }
            // The flag in CommonSingleton is set after the lantern call, so it stays as it was if
            // the lantern call throws.
            CommonSingleton.getInstance().setIsFlashlight(isFlashlightEnabled);
        } catch (Exception e) {

        }
    }

    @Override
    public void processStopStream(EventStopStream event) {

        switch (event.reason) {

            // REMOTE_ACTIVATION unpublishes, marks the stream as stopped, zeroes the timer and
            // shows the poor-connection alert. Other reasons (the time limit) go to the base.
            case REMOTE_ACTIVATION:
                stop();

                // The singleton flag and the stream state both change, so later snapshot and
                // archive logic treat the stream as ended.
                CommonSingleton.getInstance().setStreaming(false);
                changeStreamState(StreamState.NOT_STREAM);

                // stop halts ticking and prepare resets the count, the same pair used by the other
                // reset paths.
                timerManager.stop();
                timerManager.prepare();

                LvgDialogs.showErrorAlert(activity, "BadQualityAlert", null,
                        activity.getString(R.string.poor_connection), null);

                break;
            default:
                super.processStopStream(event);
                break;
        }
    }

    @Override
    public void enableAudio() {
        // Before the first stream there is no publisher, yet the WebRTCBaseCall flag is still set
        // so the call side follows the choice.
        if (mPublisher != null) {
            mPublisher.setPublishAudio(true);
        }
        WebRTCBaseCall.setPublishAudio(true);
    }

    @Override
    public void disableAudio() {
        if (mPublisher != null) {
            mPublisher.setPublishAudio(false);
        }
        WebRTCBaseCall.setPublishAudio(false);
    }

    @Override
    public void onBackButtonPressed() {
        // Outside call-screen mode the server is told the stream stopped. In call-screen mode only
        // an audit entry is written, and only for a video with a nonzero id.
        if (CommonSingleton.getInstance().getVideo() != null && !isOpenedByCallScreen) {
            // The server is notified with the stored video's id.
            notifyServerAboutStop(CommonSingleton.getInstance().getVideo().getId());
        } else if (CommonSingleton.getInstance().getVideo() != null && CommonSingleton.getInstance().getVideo().getId() != null
                && CommonSingleton.getInstance().getVideo().getId() != 0) {
            Audit.add(JSONAudit.create()
                    .level("tenant")
                    .objectType("Video")
                    .objectId(String.valueOf(CommonSingleton.getInstance().getVideo().getId()))
                    .eventType("live_stopped")
                    .eventStatus("success"));
        }
    }

    @Override
    public void stop() {
        // Only unpublishes: the session stays connected, which lets an active call keep using it.
        DebugStream.toLog("Start session disconnection");

        if (mSession != null) {
            if (mPublisher != null) {
                DebugStream.toLog("Session unpublish");
                mSession.unpublish(mPublisher);
            }

            if (WebRTCBaseCall.getInstance().isCallActive()) {
                DebugStream.toLog("Session exists yet because isCallActive!");
            }
        }
    }

    @Override
    public void forceStop() {
        DebugStream.toLog("Session force stop! ");

        // Read before the server notification, so the decision below uses the call status at
        // entry.
        final boolean isCallFree = WebRTCBaseCall.getInstance().isCallFree();

        // The server is told the stream stopped whenever a video is stored, whether or not the
        // call is free.
        if (CommonSingleton.getInstance().getVideo() != null) {
            notifyServerAboutStop(CommonSingleton.getInstance().getVideo().getId());
        }

        // While a call is still using the session, the session and demonstration stay.
        if (isCallFree) {
            Session session = mSession;
            if (session != null) {
                // Clear subscribers
                if (subscribers != null) {
                    subscribers.clear(session);
                }

                if (mPublisher != null) {
                    DebugStream.toLog("Session unpublish");
                    session.unpublish(mPublisher);
                }

                mSession.disconnect();
                mSession = null;
            }

            // The demonstration is stopped, removed and the streaming flag cleared, so timer ticks
            // stop updating stream info.
            CommonSingleton.getInstance().stopDemonstration();
            CommonSingleton.getInstance().setDemonstration(null);
            CommonSingleton.getInstance().setStreaming(false);

            // Clear timer if demonstration force stopped.
            timerManager.prepare();
            // Placeholder values reset the on-screen duration, seconds and demonstration code.
            EventUpdateUI.postUpdateStreamInfo("00:00", 0, "000-000-000");
        }
    }

    private void logOpenTokError(OpentokError opentokError) {
        // The error code name and message are always logged; the wrapped exception's message only
        // when one exists.
        DebugStream.toErrorLog("OpentokError Code: " + opentokError.getErrorCode().name());
        DebugStream.toErrorLog("OpentokError Message: " + opentokError.getMessage());
        if (opentokError.getException() != null) {
            DebugStream.toErrorLog(opentokError.getException().getMessage());
        }
    }

    @Override
    public void onMeasurementsButtonPressed() {

        // The server is notified or an audit entry written on the same conditions as the back
        // button, and then the timer is reset in every case.
        if (CommonSingleton.getInstance().getVideo() != null && !isOpenedByCallScreen) {
            notifyServerAboutStop(CommonSingleton.getInstance().getVideo().getId());
        } else if (CommonSingleton.getInstance().getVideo() != null && CommonSingleton.getInstance().getVideo().getId() != null
                && CommonSingleton.getInstance().getVideo().getId() != 0) {
            Audit.add(JSONAudit.create()
                    .level("tenant")
                    .objectType("Video")
                    .objectId(String.valueOf(CommonSingleton.getInstance().getVideo().getId()))
                    .eventType("live_stopped")
                    .eventStatus("success"));
        }

        // Clear timer.
        timerManager.prepare();

    }

    @Override
    public void clearTimer() {

        // Resets the count through prepare without stopping the timer.
        timerManager.prepare();

    }
}
