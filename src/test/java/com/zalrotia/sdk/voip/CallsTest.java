package com.zalrotia.sdk.voip;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.opentok.android.Session;
import com.zalrotia.TestServer;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.helpers.online.stream.WebRTCBaseCall;
import com.zalrotia.sdk.managers.HeadsetManager;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.App;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.LvgClaimDetailActivity;
import com.zalrotia.sdk2.activities.LvgIncomingCallActivity;
import com.zalrotia.sdk2.activities.LvgMainActivity;
import com.zalrotia.sdk2.activities.LvgOutgoingCallActivity;
import com.zalrotia.sdk2.activities.starters.StartClaimDetailActivity;
import com.zalrotia.sdk2.common.Injection;
import com.zalrotia.sdk2.helpers.RxCallable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import apiserver.ApiServer;
import restmodule.models.webrtc.VoipCall;
import restmodule.net.RestManager;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * VoIP calls against the replacement server and the video platform stand-in: the portal's call
 * rings in the generic build (VoIP on), is answered, declined or hung up; a call to a claim contact
 * follows the other side; calling again brings the running call back; the headset routes the audio.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    private Application app;
    private ApiServer server;

    @Before
    public void logIn() throws Exception {
        server = TestServer.start();
        TestServer.logIn();
        CommonSingleton.getInstance().setServerSetting(new RxCallable.GetSettings().call());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Injection.injectPermissions());
        Claims claim = new Claims();
        claim.setTicketId(1001);
        claim.save();
        Claims.setSelectCurrentTicketId(1001);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // a blank ringtone
    }

    /** The call and a call screen's headset listener are process-wide. */
    @After
    public void endCall() {
        VoipController.globalStop();
        HeadsetManager.clearHeadsetListener();
    }

    @Test
    @Config(application = App.class)
    public void portalCallRingsIsAnsweredAndEndsWhenThePortalHangsUp() throws Exception {
        Session portal = TestServer.otherParty(app, server.portal("call", 1001), false);
        Robolectric.buildActivity(LvgMainActivity.class).setup(); // in front: asks for a waiting call
        TestServer.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, VoipController.getCallState());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActivityController<LvgIncomingCallActivity> screen = Robolectric.buildActivity(LvgIncomingCallActivity.class,
                shadowOf(app).getNextStartedActivity()).create(); // joining: the platform answers in 300 ms
        LvgIncomingCallActivity call = screen.get();
        TextView status = call.findViewById(R.id.call_status);
        assertEquals(call.getString(R.string.call_status_connecting), status.getText().toString());
        screen.start().resume().visible();
        TestServer.await(() -> VoipController.getCallState() == 2);
        assertEquals(call.getString(R.string.call_status_connected), status.getText().toString());
        assertTrue(waitingCalls().isEmpty()); // answered

        portal.disconnect();
        server.portal("hangup", 1001);
        TestServer.await(call::isFinishing);
        assertEquals(4, VoipController.getCallState());

        server.portal("call", 1001);
        VoipController.checkWaitingCalls();
        TestServer.await(() -> VoipController.getCallState() == 1 && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(3, VoipController.getCallState());
        TestServer.await(() -> waitingCalls().isEmpty());
    }

    @Test
    public void nothingRingsWithVoipOff() throws Exception {
        server.portal("call", 1001);
        Robolectric.buildActivity(LvgMainActivity.class).setup();
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertEquals(1, waitingCalls().size()); // still waiting: HelloLive never asked
        assertTrue(VoipController.getCallState() != 1 && ShadowDialog.getLatestDialog() == null);
    }

    @Test
    public void contactCallEndsWithTheOtherSideAndCallingAgainBringsItBack() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(LvgMainActivity.class).setup().get();
        LvgOutgoingCallActivity.starter(host, "+15550100", 1001);
        LvgOutgoingCallActivity call = opened(LvgOutgoingCallActivity.class);
        TestServer.await(() -> VoipController.getCallState() == 2);
        String sessionId = WebRTCBaseCall.getInstance().getSession().getSessionId();

        StartClaimDetailActivity.starter(host, 1001);
        LvgClaimDetailActivity claim = opened(LvgClaimDetailActivity.class);
        TestServer.await(() -> ReflectionHelpers.getField(claim, "claimDetailed") != null);
        ReflectionHelpers.callInstanceMethod(claim, "phoneCall", ReflectionHelpers.ClassParameter.from(String.class, "+15550100"));
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(LvgOutgoingCallActivity.class.getName(), again.getComponent().getClassName());
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertEquals(sessionId, WebRTCBaseCall.getInstance().getSession().getSessionId());

        JsonObject phone = server.portal("hangup", 1001);
        assertEquals(sessionId, phone.get("session_id").getAsString());
        TestServer.otherParty(app, phone, true); // the contact's phone leaves
        TestServer.await(call::isFinishing);
        assertNull(WebRTCBaseCall.getInstance().getSession());
    }

    @Test
    public void headsetPlugRoutesTheCallAudio() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setSpeakerphoneOn(false);
        HeadsetManager.getInstance().initHeadsetListener();
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(getMainLooper()).idle();
        assertTrue(audio.isSpeakerphoneOn()); // no Bluetooth headset: the speaker
    }

    private List<VoipCall> waitingCalls() {
        Object[] calls = new Object[1];
        RestManager.getRestWebRTC().getVoipCalls(new Callback<List<VoipCall>>() {
            @Override
            public void success(List<VoipCall> waiting, Response response) {
                calls[0] = waiting;
            }

            @Override
            public void failure(RetrofitError error) {
                throw error;
            }
        });
        try {
            TestServer.await(() -> calls[0] != null);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        @SuppressWarnings("unchecked")
        List<VoipCall> waiting = (List<VoipCall>) calls[0];
        return waiting;
    }

    private <T extends AppCompatActivity> T opened(Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(app).getNextStartedActivity()).setup().get();
    }
}
