/*
 * Keeps the current call state in a static field and changes it from three sources. The first is
 * server polling in checkWaitingCalls. The second is user actions: answer, globalStop and
 * incomingCallDecline. The third is VOIPStatus events, received once init registers the instance
 * on EventBus. setCallState is the only writer and posts only real changes. Each poll reschedules
 * one heartbeat on the main thread, and a sequence number drops replies that a newer poll has
 * overtaken.
 */
package com.zalrotia.sdk.voip;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.events.VoipHeartBeatEvent;
import com.zalrotia.sdk.helpers.online.stream.WebRTCBaseCall;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.singletons.CommonSingleton.VOIPStatus;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.List;

import restmodule.models.webrtc.VoipCall;
import restmodule.net.RestManager;
import retrofit.Callback;
import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Control of the VoIP call (the WebRTCBaseCall call) and its state: 0 idle, 1 incoming, 2
 * connected, 3 declined, 4 ended. Every change is posted as an EventCallState. The state follows
 * the VOIPStatus events from init (the SDK's start). While VoIP is enabled, the screen in front
 * asks the server for a call waiting for the user (checkWaitingCalls), on resume and on the
 * VoipHeartBeatEvent posted every few seconds after each ask.
 */
public class VoipController {

    private static final long HEARTBEAT_MS = 5000;
    private static final VoipController INSTANCE = new VoipController();
    /**
     * Bound to the main looper, so the heartbeat event is always posted from the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable, so removeCallbacks can cancel the pending heartbeat before a new one is
     * scheduled.
     */
    private static final Runnable heartbeat = VoipHeartBeatEvent::post;

    /**
     * Starts as connected when CommonSingleton already reports a VoIP call at class load,
     * otherwise as idle. It is volatile so reads outside the lock see the latest write.
     */
    private static volatile int callState = CommonSingleton.getInstance().isVOIPCall() ? 2 : 0;
    /** The call ringing now, and the last one declined (the server may list it once more). */
    private static VoipCall waitingCall;
    /**
     * Filtered out of later server lists, so a refused call does not ring again.
     */
    private static int declinedCallId;
    /**
     * Counts the polls; only the reply to the latest one is acted on.
     */
    private static int asked;

    private VoipController() {
    }

    /** Follows every call from here on. */
    public static void init() {
        // The guard makes repeated init calls harmless, since EventBus throws when the same
        // subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(INSTANCE)) {
            EventBus.getDefault().register(INSTANCE);
        }
    }

    public static int getCallState() {
        return callState;
    }

    public static void setSpeakerOn(boolean on) {
        AudioManager audioManager = (AudioManager) LvgApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(on);
    }

    /**
     * Asks the server for a call waiting for the user (then the state is 1); one that stopped
     * waiting before it was answered has ended (4). Nothing while VoIP is disabled.
     */
    public static void checkWaitingCalls() {
        if (!CommonSingleton.getInstance().getLvgConf().isVOIPEnabled()) {
            return;
        }
        // Removing first keeps at most one heartbeat pending, so frequent polls do not pile up
        // timers.
        handler.removeCallbacks(heartbeat);
        handler.postDelayed(heartbeat, HEARTBEAT_MS);
        // Example: polls 1 and 2 overlap. When the reply to poll 1 arrives, asked is already 2, so
        // that reply is ignored.
        int ask = ++asked;
        RestManager.getRestWebRTC().getVoipCalls(new Callback<List<VoipCall>>() {
            @Override
            public void success(List<VoipCall> calls, Response response) {
                if (ask != asked) {
                    return; // an answer to an earlier ask, come late
                }
                // Drops the declined call even while the server still lists it.
                calls.removeIf(call -> call.getId() == declinedCallId);
                // A new ring starts only from idle, declined or ended, and the first call in the
                // list is taken.
                if (!calls.isEmpty() && callState != 1 && callState != 2) {
                    waitingCall = calls.get(0);
                    setCallState(1);
                } else if (calls.isEmpty() && callState == 1 && waitingCall != null) {
                    waitingCall = null;
                    setCallState(4);
                }
            }

            // A failed poll leaves the state unchanged, and the heartbeat scheduled above stays
            // pending.
            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /** Joins the waiting call's session; the server hears it is answered. */
    public static void answer() {
        VoipCall call = waitingCall;
        // Cleared before the server call, so a second tap on answer finds nothing and does
        // nothing.
        waitingCall = null;
        if (call != null) {
            // Server state 2 is the connected value. The local state changes only when the
            // onConnected VOIPStatus event arrives.
            updateOnServer(call, 2);
            WebRTCBaseCall.getInstance().answerCall(call);
        }
    }

    /** Ends the call, or an incoming call not yet answered. */
    public static void globalStop() {
        // An active call is stopped, and its state change is left to the onDisconnected event. A
        // ring that nobody answered ends right here.
        if (WebRTCBaseCall.getInstance().isCallActive()) {
            WebRTCBaseCall.getInstance().stopCall();
        } else if (callState == 1) {
            setCallState(4);
        }
    }

    /** The waiting call is refused; the server hears it. */
    public static void incomingCallDecline() {
        if (waitingCall != null) {
            // Remembered so the next server list skips this call.
            declinedCallId = waitingCall.getId();
            updateOnServer(waitingCall, 3);
            waitingCall = null;
        }
        // The state becomes declined even when no call was ringing.
        setCallState(3);
    }

    private static void updateOnServer(VoipCall call, int state) {
        // Both outcomes are ignored, so a failed update is not retried.
        RestManager.getRestWebRTC().updateVoipCall(call.getId(), state, new ResponseCallback() {
            @Override
            public void success(Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    @Subscribe
    public void onVOIPStatus(VOIPStatus status) {
        if (status == VOIPStatus.onConnected) {
            setCallState(2);
        } else if (status == VOIPStatus.onDisconnected && (callState == 1 || callState == 2)) {
            setCallState(4);
        }
    }

    /**
     * Synchronized so that two changes cannot interleave between the comparison and the post.
     * Setting the same state again posts nothing.
     */
    private static synchronized void setCallState(int state) {
        if (callState != state) {
            callState = state;
            EventCallState.post(state);
        }
    }
}
