/*
 * Builds the in-call screen on top of LvgCallActivity. onCreate answers the call on a fresh start
 * and keeps the claim, its details and the user profile in static fields inherited from the base,
 * ready for a stream. It then registers itself as WebRTCBaseCall's callback. The status text is
 * set once from the singleton state and then kept current by EventBus VOIP status events. Headset
 * events and onResume refresh the audio output views. The screen finishes on hang-up, on call
 * state 0, 3 or 4, or when the stream returns while the state is neither 1 nor 2.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.helpers.online.stream.WebRTCBaseCall;
import com.zalrotia.sdk.managers.EventHeadsetState;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.voip.EventCallState;
import com.zalrotia.sdk.voip.VoipController;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.event.NetworkConnectivityChangeEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The screen of an accepted call: mute, the audio output, hang-up, and a live video stream of the
 * selected claim. It closes when the call ends (declined, ended or idle). The screen that opened it
 * is kept as the return screen for screens that replace themselves during the call (ArActivity).
 */
public class LvgIncomingCallActivity extends LvgCallActivity {

    /**
     * Static, so it outlives this screen, and the next starter call replaces it, with null too.
     */
    private static Class<?> returnActivity;
    /** The screen of the running call (this one or the outgoing call's). */
    private static Class<?> runningScreen = LvgIncomingCallActivity.class;

    protected TextView tvTitle;
    protected TextView tvPhone;
    protected TextView tvStatus;
    private ImageView ivAudio;
    private TextView tvAudio;

    /**
     * @param returnActivityOrNull the screen to go back to when the call ends, or null
     */
    public static void starter(AppCompatActivity from, Class<?> returnActivityOrNull) {
        returnActivity = returnActivityOrNull;
        from.startActivity(new Intent(from, LvgIncomingCallActivity.class));
    }

    public static Class<?> getReturnActivity() {
        return returnActivity;
    }

    /** Brings the running call's screen back to the front. */
    public static void bringBack(AppCompatActivity from) {
        // REORDER_TO_FRONT moves an existing instance of runningScreen forward instead of stacking
        // a second one.
        from.startActivity(new Intent(from, runningScreen).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lvg_call_activity);
        // getClass() records the subclass, so for a dialled call bringBack targets
        // LvgOutgoingCallActivity.
        runningScreen = getClass();
        tvTitle = findViewById(R.id.call_title);
        tvPhone = findViewById(R.id.call_phone);
        tvStatus = findViewById(R.id.call_status);
        ivAudio = findViewById(R.id.call_audio_icon);
        tvAudio = findViewById(R.id.call_audio_txt);
        // debugMic is inherited. Clicks go to muteMic, and setPublishAudio keeps its look in step
        // with the published audio.
        debugMic = findViewById(R.id.call_mic_btn);
        debugMic.setOnClickListener(this::muteMic);
        setDebugMicAsEnabled(true);
        findViewById(R.id.call_hangup_btn).setOnClickListener(v -> hangUp());
        tvTitle.setText(R.string.call_title_incoming);
        // The answered call joins its session from here (a dialled one: see LvgOutgoingCallActivity).
        if (savedInstanceState == null) {
            // Only on a fresh start: a screen recreated after a configuration change keeps the
            // call it already has.
            VoipController.answer();
        }
        showCallStatus();

        // callClaim is overridable, so the outgoing screen supplies the dialled claim here, before
        // its own onCreate body runs.
        prepareCall(callClaim());
        View btnStream = findViewById(R.id.call_stream_btn);
        // claim is the static field that prepareCall has just set.
        btnStream.setVisibility(claim == null ? View.GONE : View.VISIBLE);
        btnStream.setOnClickListener(v -> startStream());
        // Registered after the views exist, so callbacks such as setPublishAudio can update them.
        WebRTCBaseCall.getInstance().setCallback(this);
    }

    /**
     * Connected, connecting (the call was answered or dialled and its session is joining) or ended;
     * onVOIPStatus keeps it up to date.
     */
    protected void showCallStatus() {
        // isVOIPCall is checked first. A joined session shows connected; if there is none, an
        // active WebRTC call shows connecting, and anything else shows ended.
        tvStatus.setText(CommonSingleton.getInstance().isVOIPCall() ? R.string.call_status_connected
                : WebRTCBaseCall.getInstance().isCallActive() ? R.string.call_status_connecting : R.string.call_status_ended);
    }

    /**
     * The claim the call is about: the selected one; null gives no stream button.
     */
    protected Claims callClaim() {
        return Claims.getSelectedCurrentTicket();
    }

    /**
     * Keeps the call's claim, its details and the user's profile for the stream this call may start.
     */
    private static void prepareCall(Claims callClaim) {
        // These fields are static, so they hold the last call's claim and profile until the next
        // call screen replaces them. A null claim also clears ticketDetailed.
        claim = callClaim;
        ticketDetailed = callClaim == null ? null : ClaimDetails.fromLocal(callClaim.getTicketId());
        Users user = Users.getCurrentUserLogin();
        // With no logged-in user, userProfile is null.
        userProfile = user == null ? null : user.getUserProfile();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every return to the front, because the audio output may change while the
        // screen is hidden.
        updateAudioOutput(ivAudio, tvAudio);
    }

    private void hangUp() {
        // Stops the call through VoipController and closes at once, without waiting for a call
        // state event.
        VoipController.globalStop();
        finish();
    }

    @Override
    public void setPublishAudio(boolean isMicroOn) {
        setDebugMicAsEnabled(isMicroOn);
    }

    @Override
    public void setCurrentSessionId(String sessionId) {
    }

    /**
     * The call has been declined, ended, or nothing calls any more.
     */
    @Override
    protected void onVOIPCallStateEvent(EventCallState eventCallState) {
        if (eventCallState.state == 0 || eventCallState.state == 3 || eventCallState.state == 4) {
            // This only closes the screen; the call is not stopped here, unlike in hangUp.
            finish();
        }
    }

    /**
     * A stream started from the call closes itself when the call ends; the call screen follows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Read when the stream returns rather than from an event, so a call that ended while the
        // stream was in front is still caught.
        int state = VoipController.getCallState();
        // Example: the stream returns with state 3, which is neither 1 nor 2, so the screen
        // closes; with 1 or 2 it stays. Results for other request codes never close it.
        if (requestCode == REQ_ID_STREAM_ACTIVITY && state != 1 && state != 2) {
            finish();
        }
    }

    @Override
    protected void networkConnectivityChanged(NetworkConnectivityChangeEvent event) {
        // Only a lost connection is reported; getting the connection back shows nothing.
        if (!CommonUtils.isHasInternetConnection()) {
            showInternetConnectionAlert();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHeadsetState(EventHeadsetState event) {
        // ThreadMode.MAIN delivers the event on the UI thread, so the views can be changed
        // directly.
        updateAudioOutput(ivAudio, tvAudio);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVOIPStatus(CommonSingleton.VOIPStatus status) {
        // Any other VOIPStatus value leaves the status text unchanged.
        switch (status) {
            case onConnecting:
                tvStatus.setText(R.string.call_status_connecting);
                break;
            case onConnected:
                tvStatus.setText(R.string.call_status_connected);
                break;
            case onDisconnected:
                tvStatus.setText(R.string.call_status_ended);
                break;
        }
    }
}
