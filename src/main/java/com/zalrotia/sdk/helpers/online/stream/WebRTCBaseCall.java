/*
 * Runs one audio-only OpenTok voice call at a time through a process-wide singleton. startCall or
 * answerCall registers with the app-state handler and the EventBus and builds the subscriber list
 * and the audio publisher. startCall then asks the server for a session, while answerCall uses a
 * response it already has; both paths reach createSessionSuccess, which builds the Session,
 * attaches its listeners and connects. stopCall tears the call down: it notifies the server that
 * the video stopped, disconnects, records the drop time and clears per-call state. Call status is
 * kept in one field and mirrored to CommonSingleton and the EventBus by postVOIPEvent, and static
 * helpers route audio between speaker and Bluetooth SCO.
 */
package com.zalrotia.sdk.helpers.online.stream;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventRefreshClaimDetail;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.beans.ConnectionInfo;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.log.audit3.AuditUtils;
import com.zalrotia.sdk.log.audit3.JSONAudit;
import com.zalrotia.sdk.managers.EventHeadsetState;
import com.zalrotia.sdk.managers.HeadsetManager;
import com.zalrotia.sdk.services.Events.EventPhoneCallState;
import com.zalrotia.sdk.services.notification.Notification;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.singletons.CommonSingleton.VOIPStatus;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.helpers.AppStateChangeHandler;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.DeepLinkUrlResponse;
import restmodule.models.Demonstration;
import restmodule.models.Video;
import restmodule.models.webrtc.WebRTCParticipant;
import restmodule.models.webrtc.WebRTCSessionRequest;
import restmodule.models.webrtc.WebRTCSessionResponse;
import restmodule.models.webrtc.WebRTCTokBox;
import restmodule.net.RestManager;

import retrofit.Callback;
import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WebRTCBaseCall implements AppStateChangeHandler.AppStateChangeListener {

    private static final String TAG = "WebRTCBaseCall -> ";

    /**
     * A call counts as active only while connecting or connected; the initial unexpected status
     * and onDisconnected both count as free.
     */
    public boolean isCallActive() {
        return VOIPStatus.onConnected == currentStatus || VOIPStatus.onConnecting == currentStatus;
    }

    /**
     * Implemented by the screen that hosts the call. It is told of microphone changes and of the
     * session id once a connect is requested, and it supplies the activity used for error dialogs.
     */
    public interface WebRTCBaseCallCallback {
        void setPublishAudio(boolean isMicroOn);

        void setCurrentSessionId(String sessionId);

        AppCompatActivity webRTCCallbackActivity();
    }

    /**
     * Length of the window after a drop during which isNewCall is false. For example, a call
     * dropped at t keeps isNewCall false until t + 10000 ms.
     */
    private static final long CALL_TIMEOUT = TimeUnit.SECONDS.toMillis(10); // 10sec.
    /**
     * Name of the device's own video, which a stream screen publishes into the call's session: it
     * is no participant of the call.
     */
    public static final String VIDEO_STREAM_NAME = "lvg_video";
    /**
     * Changed only through postVOIPEvent. The session request callback reads it to detect a
     * hang-up that happened while the request was pending.
     */
    private VOIPStatus currentStatus = VOIPStatus.unexpected;
    private static WebRTCBaseCall instance;
    private WebRTCBaseCallCallback callBack;

    private Session mSession;
    private Publisher publisher;
    private UserSubscriberList subscribers;
    /**
     * Ids of sessions that stopCall disconnected. Entries are never removed, so a late
     * onDisconnected for any of them is ignored.
     */
    private final HashMap<String, Boolean> disconnectedSessions = new HashMap<>();

    private String phoneToCall;
    private int remoteClaimId;
    private WebRTCTokBox webRtcTokBox;
    private Demonstration sessionDemonstration;
    private Video sessionVideo;

    /**
     * Starts at 0, so isNewCall is true from the start, because 0 + 10000 is at most the current
     * time.
     */
    private long timestampDropCall;
    /**
     * A value of 0 means no archive event has been seen. Both fields are reset for each new
     * session and by clearInstance.
     */
    private long mSessionStartArchiveTimestamp = 0;
    private long mSessionStopArchiveTimestamp = 0;
    /**
     * Keyed by the video id as a decimal string, for example 42 becomes "42", with the time it was
     * marked. Entries are never removed, not even by clearInstance, so each id is stopped once for
     * the life of the singleton.
     */
    private final ConcurrentHashMap<String, Long> stoppedVideos = new ConcurrentHashMap<>();

    private WebRTCBaseCall() {
    }

    public boolean isCallFree() {
        return !this.isCallActive();
    }

    public WebRTCTokBox getWebRtcTokBox() {
        return webRtcTokBox;
    }

    public boolean isSessionDropped(String sessionId) {
        // A null id counts as dropped, so the session listener returns early for a session without
        // an id.
        return sessionId == null || disconnectedSessions.containsKey(sessionId);
    }

    public void setCallback(WebRTCBaseCallCallback callBack) {
        this.callBack = callBack;
    }

    /**
     * Created on first use and kept afterwards. stopCall resets the per-call fields but keeps this
     * object.
     */
    public static WebRTCBaseCall getInstance() {
        if (instance == null) {
            instance = new WebRTCBaseCall();
        }
        return instance;
    }

    /**
     * The subscriber list and the publisher are created before the request, so they already exist
     * when the session connects. If the server setting disables WebRTC or there is no internet,
     * the status goes straight to onDisconnected, a dialog is shown and no request is sent.
     */
    public void startCall(String phoneNumber, int claimId) {
        AppStateChangeHandler.getInstance().addListener(this);
        // GSM call states reach phoneCallStateReceived while a call runs.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        phoneToCall = phoneNumber;
        remoteClaimId = claimId;
        toLog("Stream start from VOIP activity");
        prepareSubscribers();
        preparePublisher();
        boolean availability = CommonSingleton.getInstance().getServerSetting().getWebRtcAvailability();
        boolean internet = CommonUtils.isHasInternetConnection();
        if (availability && internet) {
            // Posted before the request because the success callback joins the session only while
            // the status is still onConnecting.
            postVOIPEvent(VOIPStatus.onConnecting);
            serverSessionRequest();
        } else {
            postVOIPEvent(VOIPStatus.onDisconnected);
            // Without a callback there is no activity, so no dialog is shown.
            if (callBack != null) {
                AppCompatActivity activity = callBack.webRTCCallbackActivity();
                if (!availability) {
                    LvgDialogs.showErrorAlert(activity, "WebRtcAvailability", R.string.webrtc_availability_title, R.string.webrtc_availability_message,
                            R.string.webrtc_availability_portal, R.string.webrtc_availability_cancel, new LvgDialogs.OnOkAndCancel() {
                                @Override
                                public void ok() {
                                    // With no selected ticket the button does nothing. Otherwise
                                    // the portal URL returned by the server is opened in a viewer
                                    // activity, and a failed request shows nothing.
                                    if (Claims.getSelectedCurrentTicket() != null)
                                        RestManager.getTicket().getCustomerPortalUrl(Claims.getSelectedCurrentTicket().getTicketId(), new Callback<DeepLinkUrlResponse>() {
                                            @Override
                                            public void success(DeepLinkUrlResponse deepLinkUrlResponse, Response response) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLinkUrlResponse.getUrl()));
                                                activity.startActivity(intent);
                                            }

                                            @Override
                                            public void failure(RetrofitError error) {
                                            }
                                        });
                                }

                                @Override
                                public void cancel() {
                                }
                            });
                } else {
                    // Reached when WebRTC is available but there is no connection.
                    LvgDialogs.showErrorAlert(activity, "NotInternetConnectionAlert", null, activity.getString(R.string.error_no_network), null);
                }
            }
        }
    }

    /**
     * Answers a call waiting for the user: joins its session with the id and token the server gave,
     * as startCall joins a new one.
     */
    public void answerCall(WebRTCSessionResponse call) {
        // Skips the availability and internet checks and the server request that startCall makes,
        // and does not set phoneToCall.
        AppStateChangeHandler.getInstance().addListener(this);
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        // The claim id comes from the ticket id of the server's demonstration.
        remoteClaimId = call.getDemonstration().getTicketId();
        prepareSubscribers();
        preparePublisher();
        postVOIPEvent(VOIPStatus.onConnecting);
        // Passing null for the response extras changes only what is logged.
        createSessionSuccess(call, null);
    }

    /**
     * A repeated call finds mSession and sessionVideo already null and skips the teardown, but it
     * still posts onDisconnected and records another sip_end audit.
     */
    public void stopCall() {
        AppStateChangeHandler.getInstance().removeListener(this);
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        toLog("Stop call!!!");
        postVOIPEvent(VOIPStatus.onDisconnected);
        audit("sip_end");
        // sessionVideo is null when no session was ever created, for example after a failed
        // request, so no stop is sent in that case.
        if(getSessionVideo() != null) {
            notifyServerAboutStop(getSessionVideo().getId());
        }
        timestampDropCall = System.currentTimeMillis();
        if (mSession != null) {
            toLog("Session clear subscriber list ");
            if (subscribers != null) {
                subscribers.clear(mSession);
                subscribers = null;
            }
            if (publisher != null) {
                toLog("Session unpublish");
                mSession.unpublish(publisher);
            }
            toLog("Session disconnect");
            String sessionToDisconnect = mSession.getSessionId();
            mSession.disconnect();
            // Recording the id makes the session's onDisconnected listener return early instead of
            // running stopCall a second time.
            disconnectedSessions.put(sessionToDisconnect, true);
            mSession = null;
        }
        // timestampDropCall set above is kept for isNewCall. webRtcTokBox, sessionDemonstration
        // and callBack are not cleared, so their getters keep returning the last call's values.
        clearInstance();
        // Removes every notification and asks the claim detail screen to refresh.
        Notification.cancelAll();
        EventRefreshClaimDetail.post();
    }

    /**
     * Unlike stopCall, this leaves the session connected and the listeners registered, does not
     * notify the server and keeps the per-call fields.
     */
    private void stopCallWithoutDeleteSession() {
        toLog("stopCallWithoutDeleteSession!!!");
        postVOIPEvent(VOIPStatus.onDisconnected);
        timestampDropCall = System.currentTimeMillis();
        if (mSession != null) {
            toLog("Session clear subscriber list ");
            if (subscribers != null) {
                subscribers.clear(mSession);
                subscribers = null;
            }
            if (publisher != null) {
                toLog("Session unpublish");
                mSession.unpublish(publisher);
            }
        }
        Notification.cancelAll();
    }

    /**
     * Resets only the per-call fields. Status, token data, demonstration, callback, stoppedVideos
     * and disconnectedSessions are kept.
     */
    private static void clearInstance() {
        if (instance != null) {
            instance.phoneToCall = null;
            instance.mSession = null;
            instance.publisher = null;
            instance.subscribers = null;
            instance.remoteClaimId = 0;
            instance.mSessionStartArchiveTimestamp = 0;
            instance.mSessionStopArchiveTimestamp = 0;
            instance.sessionVideo = null;
        }
    }

    public boolean isNewCall() {
        // Example: dropped at 1000 ms, so the check is false at 5000 ms and true from 11000 ms on.
        return timestampDropCall + CALL_TIMEOUT <= System.currentTimeMillis();
    }

    public void userHangUp() {
        toLog("userHangUp()");
        stopCall();
    }

    private void prepareSubscribers() {
        subscribers = new UserSubscriberList();
    }

    /**
     * Builds an audio-only publisher that starts with its microphone on. The resolution and frame
     * rate still come from the video quality setting even though there is no video track, and the
     * listener only logs.
     */
    private void preparePublisher() {
        Context context = LvgApplication.getContext();
        publisher = new Publisher.Builder(context)
                .videoTrack(false)
                .audioTrack(true)
                .resolution(CommonSingleton.getInstance().getVideoQualityAsCameraCaptureResolution())
                .frameRate(Publisher.CameraCaptureFrameRate.FPS_30)
                .build();
        publisher.setPublishAudio(true);
        publisher.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");
        publisher.setPublisherListener(new PublisherKit.PublisherListener() {
            @Override
            public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
                toLog("Publisher Listener - > onStreamCreated. publisherKit.toString() = " + publisherKit.toString());
            }

            @Override
            public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
                toErrorLog("Publisher Listener - > onStreamDestroyed. publisherKit.toString() = " + publisherKit.toString());
            }

            @Override
            public void onError(PublisherKit publisherKit, OpentokError error) {
                toErrorLog("Publisher Listener Error! Domain: " + error.getErrorDomain().name() + ", Code: " + error.getErrorCode().name());
            }
        });
    }

    private void toLog(String message) {
        Log.d(TAG + " " + message);
    }

    private void toErrorLog(String message) {
        Log.e(TAG + " " + message);
    }

    /**
     * Shared by both entry points. It stores the response parts, builds a session with ICE forced
     * through relay, and attaches the listeners before connect so that no early event is missed.
     */
    private void createSessionSuccess(WebRTCSessionResponse response, Response responseExtras) {
        sessionDemonstration = response.getDemonstration();
        sessionVideo = response.getVideo();
        webRtcTokBox = response.getWebRTCTokBox();
        toLog("createSessionSuccess !! - > start tokBox Call -> tokBox.sessionId: " + webRtcTokBox.getSessionId());
        if (responseExtras != null) toLog("response: " + responseExtras.getStatus() + " " + responseExtras.getBody());
        Context context = LvgApplication.getContext();
        mSession = new Session.Builder(context, webRtcTokBox.getAPIKey(), webRtcTokBox.getSessionId())
                .setIceRouting(Session.Builder.TransportPolicy.Relay)
                .build();
        // Archive times from a previous session must not leak into this one.
        mSessionStartArchiveTimestamp = 0;
        mSessionStopArchiveTimestamp = 0;
        audit("sip_start");
        mSession.setSessionListener(new Session.SessionListener() {
            @Override
            public void onConnected(Session session) {
                toLog("SessionListener -> onConnected. SessionId = " + session.getSessionId());
                // Publishing only after onConnected means the connected status is posted once the
                // local audio has been handed to the session.
                mSession.publish(publisher);
                postVOIPEvent(VOIPStatus.onConnected);
            }

            @Override
            public void onDisconnected(Session session) {
                toLog("SessionListener -> onDisconnected. SessionId = " + session.getSessionId());
                // A disconnect asked for by stopCall has already been handled there.
                if (isSessionDropped(session.getSessionId())) return;
                postVOIPEvent(VOIPStatus.onDisconnected);
                stopCall();
            }

            @Override
            public void onStreamReceived(Session session, Stream stream) {
                toLog("SessionListener -> onStreamReceived! streamId = " + stream.getStreamId() + ", sessionId = " + session.getSessionId());
                // The device's own video stream is not a participant, so it gets no subscriber and
                // is not added to the list.
                if (VIDEO_STREAM_NAME.equals(stream.getName())) {
                    return;
                }
                // The list is null after stopCall, so streams arriving late are dropped here.
                if (subscribers == null) {
                    toErrorLog("Subscriber couldn't added to subscribers list because it is a null.");
                    return;
                }
                // A null result leaves the stream unsubscribed and skips the audit.
                final Subscriber subscriber = subscribers.createSubscriberByStream(stream, true);
                if (subscriber != null) {
                    // Participants are heard, not seen.
                    subscriber.setSubscribeToVideo(false);
                    session.subscribe(subscriber);
                    toLog("SessionListener -> new subscriber! -> " + subscriber.toString());
                    audit("subscriber_joined");
                }
            }

            @Override
            public void onStreamDropped(Session session, Stream stream) {
                toErrorLog("SessionListener -> onStreamDropped - > user left stream. " + "streamId = " + stream.getStreamId());
                // Dropping the device video stream never ends the call.
                if (subscribers != null && !VIDEO_STREAM_NAME.equals(stream.getName())) {
                    Subscriber subscriber = subscribers.removeByStream(stream);
                    if (subscriber != null) {
                        toErrorLog("SessionListener - > onStreamDropped - > subscriber " + subscriber.toString());
                        session.unsubscribe(subscriber);
                        audit("subscriber_left");
                    }
                    // The call ends when the last participant leaves, even if the dropped stream
                    // had no subscriber. With two participants, the first leaving keeps the call,
                    // and the second leaving runs stopCall.
                    if (subscribers.isEmpty()) {
                        toErrorLog("SessionListener - > onStreamDropped - > subscribers.isEmpty()! so stop call");
                        stopCall();
                    }
                }
            }

            @Override
            public void onError(Session session, OpentokError error) {
                toErrorLog("SessionListener - > onError(). Message: " + error.getMessage() + ", sessionId = " + session.getSessionId());
                // Any session error ends the whole call.
                stopCall();
            }
        });
        // Only times are kept; getSessionArchiveStarted exposes the start time.
        mSession.setArchiveListener(new Session.ArchiveListener() {
            @Override
            public void onArchiveStarted(Session session, String archiveId, String name) {
                mSessionStartArchiveTimestamp = System.currentTimeMillis();
            }

            @Override
            public void onArchiveStopped(Session session, String archiveId) {
                mSessionStopArchiveTimestamp = System.currentTimeMillis();
            }
        });
        mSession.setSignalListener(new Session.SignalListener() {
            @Override
            public void onSignalReceived(Session session, String type, String data, Connection connection) {
                toLog("SignalListener onSignalReceived() " + data);
            }
        });
        mSession.connect(webRtcTokBox.getToken());
        // The callback gets the id right after connect is requested, before onConnected.
        if (callBack != null) {
            callBack.setCurrentSessionId(mSession.getSessionId());
        }
    }

    public void postSubscribersData() {
        toLog("postSubscribersData()");
        if (subscribers != null) {
            subscribers.postAllSubscribers();
        }
    }

    /**
     * The status moves from onConnecting to onDisconnected through stopCall, and no dialog is
     * shown.
     */
    private void createSessionFailure(RetrofitError error) {
        toErrorLog("createSessionFailure! " + error.getMessage());
        stopCall();
    }

    public Session getSession() {
        return mSession;
    }

    public Demonstration getSessionDemonstration() {
        return sessionDemonstration;
    }

    public Video getSessionVideo() {
        return sessionVideo;
    }

    /**
     * The request records the current network type, asks for a video at the current quality, sends
     * an empty demonstration for the claim and a participant list built from the phone number, and
     * requests separate streams.
     */
    protected void serverSessionRequest() {
        toLog("server session request");
        ConnectionInfo info = CommonUtils.getConnectionInfo();
        CommonSingleton.getNetworkInfo().setCurrentNetworkType(info.getmTypeNetwork());
        Video video = Video.getVideoWithCurrentQuality();
        Demonstration demonstration = Demonstration.getEmptyDemo(remoteClaimId);
        List<WebRTCParticipant> participants = WebRTCParticipant.makeSipParticipantsList(phoneToCall);
        WebRTCSessionRequest request = new WebRTCSessionRequest.Builder()
                .setDemonstration(demonstration)
                .setVideo(video)
                .setWebRTCParticipants(participants)
                .setSeparateStreams(true)
                .build();
        toLog("-> " + request.toString());
        RestManager.getRestWebRTC().createWebRTCSession(request, new Callback<WebRTCSessionResponse>() {
            @Override
            public void success(WebRTCSessionResponse webRTCSessionResponse, Response response) {
                // Hung up while waiting: the server's new video is closed and no session is joined.
                if (currentStatus != VOIPStatus.onConnecting) {
                    notifyServerAboutStop(webRTCSessionResponse.getVideo().getId());
                    return;
                }
                createSessionSuccess(webRTCSessionResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {
                createSessionFailure(error);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void phoneCallStateReceived(EventPhoneCallState event) {
        int state = event.getCurrentState();
        // 0 idle, 1 ringing, 2 off hook, 3 rejected
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                toLog("Call state is idle, enable audio");
                CommonSingleton.getInstance().setGSMCallAsActive(false);
                EventUpdateUI.postCallState(EventUpdateUI.CallState.OFF_CALL_STATUS);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                toLog("Call state is off hook, disable audio");
                CommonSingleton.getInstance().setGSMCallAsActive(true);
                EventUpdateUI.postCallState(EventUpdateUI.CallState.ON_CALL_STATUS);
                break;
            case 3:
                toLog("Call state is reject, enable audio");
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                toLog("Call state is ringing, disable audio");
                break;
        }
    }

    /**
     * The field is set before the EventBus post, so subscribers that read isCallActive or the
     * singleton already see the new status.
     */
    private void postVOIPEvent(VOIPStatus newStatus) {
        currentStatus = newStatus;
        CommonSingleton.getInstance().setVoipStatus(currentStatus);
        EventBus.getDefault().post(newStatus);
    }

    /**
     * The server hears of each video's stop once, the call's and the streams' alike. The video is
     * marked stopped before the request is sent, so a failed request is not repeated either.
     */
    public void notifyServerAboutStop(int videoId) {
        toLog("notifyServerAboutStop() video " + videoId);
        if (stoppedVideos.containsKey("" + videoId)) {
            toErrorLog("Video " + videoId + " was stopped already!");
            return;
        }
        setVideoAsStopped(videoId);
        RestManager.getRestWebRTC().stopVideo(videoId, new ResponseCallback() {
            @Override
            public void success(Response response) {
                toLog("Server was notified about STOP success! Response status: " + response.getStatus());
            }

            // A failure is only logged; the id stays marked, so it is never sent again.
            @Override
            public void failure(RetrofitError error) {
                if (error != null) {
                    if (error.getResponse() != null) {
                        toErrorLog("Error code: " + error.getResponse().getStatus());
                    }
                    toErrorLog("Cannot notify server about stop streaming! Cause: " + error.getMessage());
                }
            }
        });
    }

    private void setVideoAsStopped(int videoId) {
        stoppedVideos.put("" + videoId, System.currentTimeMillis());
    }

    /**
     * Does nothing between calls because clearInstance nulls the publisher. The callback is told
     * so the screen's microphone state matches the publisher.
     */
    public static void setPublishAudio(boolean isMicroOn) {
        if (instance != null && instance.publisher != null) {
            instance.toLog("Publish audio: " + isMicroOn);
            instance.publisher.setPublishAudio(isMicroOn);
            if (instance.callBack != null) instance.callBack.setPublishAudio(isMicroOn);
        }
    }

    /**
     * Flips the current state; for example, publishing audio becomes muted.
     */
    public void manualMuteMicClicked() {
        if (instance != null) {
            if (instance.publisher != null) {
                setPublishAudio(!instance.publisher.getPublishAudio());
            }
        }
    }

    /**
     * mute true means publishing is set to false, and mute false means it is set to true.
     */
    public void enableOrDisableMicrophone(boolean mute) {
        if (instance != null) {
            if (instance.publisher != null) {
                setPublishAudio(!mute);
            }
        }
    }

    /**
     * Creates the singleton if it does not exist yet. The result is true when there is no list or
     * the list is empty.
     */
    public static boolean isSubscribersEmpty() {
        return getInstance().subscribers == null || getInstance().subscribers.isEmpty();
    }

    /**
     * A connected Bluetooth headset takes audio over SCO with the speaker off; otherwise audio
     * goes to the speaker.
     */
    public static void updateHeadsetOutputState() {
        if (HeadsetManager.isBluetoothHeadsetConnected()) {
            getInstance().startBluetoothSco();
        } else {
            getInstance().stopBluetoothSco();
        }
    }

    /**
     * A NullPointerException, such as from a null context or service, is caught and printed, and
     * the headset event is then not posted.
     */
    private void startBluetoothSco() {
        try {
            Context context = LvgApplication.getContext();
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
            asyncNotifyEvent(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Listeners hear of the new route 2000 ms after the AudioManager calls, on the main thread.
     */
    private void asyncNotifyEvent(boolean isConnect) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            EventBus.getDefault().post(new EventHeadsetState(isConnect));
        }, 2000);
    }

    private void stopBluetoothSco() {
        try {
            Context context = LvgApplication.getContext();
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(true);
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            asyncNotifyEvent(false);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same routing as stopBluetoothSco, but it posts no headset event and catches nothing.
     */
    public static void revertHeadsetOutputState() {
        Context context = LvgApplication.getContext();
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(true);
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
    }

    /**
     * Returns 0 when no archive started in the current session.
     */
    public long getSessionArchiveStarted() {
        return mSessionStartArchiveTimestamp;
    }

    @Override
    public void appStateChanged(boolean inBackground) {
        if (isCallFree()) {
            return;
        }

        enableOrDisableMicrophone(inBackground);

        Log.e("-------------------------- appStateChanged! ------------------------------");
        Log.d("new state " + (inBackground ? "BACKGROUND" : "FOREGROUND"));
        Log.d(" ");
    }

    /**
     * Every event is recorded with status success at tenant level against a PhoneLine object whose
     * id is the current user id.
     */
    private void audit(String eventType) {
        Audit.add(JSONAudit.create()
                .eventStatus("success")
                .eventType(eventType)
                .level("tenant")
                .objectType("PhoneLine")
                .objectId(String.valueOf(AuditUtils.getUserId())));
    }
}
