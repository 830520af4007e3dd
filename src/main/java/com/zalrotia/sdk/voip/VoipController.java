package com.zalrotia.sdk.voip;

import android.content.Context;
import android.media.AudioManager;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.helpers.online.stream.WebRTCBaseCall;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.singletons.CommonSingleton.VOIPStatus;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Control of the VoIP call (the WebRTCBaseCall call) and its state: 0 idle, 1 incoming, 2
 * connected, 3 declined, 4 ended. Every change is posted as an EventCallState. The state follows
 * the VOIPStatus events from the moment this class is first used.
 */
public class VoipController {

    private static volatile int callState = CommonSingleton.getInstance().isVOIPCall() ? 2 : 0;

    static {
        EventBus.getDefault().register(new VoipController());
    }

    private VoipController() {
    }

    public static int getCallState() {
        return callState;
    }

    public static void setSpeakerOn(boolean on) {
        AudioManager audioManager = (AudioManager) LvgApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(on);
    }

    /** Ends the call, or an incoming call not yet answered. */
    public static void globalStop() {
        if (WebRTCBaseCall.getInstance().isCallActive()) {
            WebRTCBaseCall.getInstance().stopCall();
        } else if (callState == 1) {
            setCallState(4);
        }
    }

    public static void incomingCallDecline() {
        setCallState(3);
    }

    @Subscribe
    public void onVOIPStatus(VOIPStatus status) {
        if (status == VOIPStatus.onConnected) {
            setCallState(2);
        } else if (status == VOIPStatus.onDisconnected && (callState == 1 || callState == 2)) {
            setCallState(4);
        }
    }

    private static synchronized void setCallState(int state) {
        if (callState != state) {
            callState = state;
            EventCallState.post(state);
        }
    }
}
