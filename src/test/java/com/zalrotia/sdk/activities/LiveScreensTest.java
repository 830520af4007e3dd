/*
 * Runs the claim's live screens under Robolectric. `logIn` starts the server, logs in, stores
 * claim 1001 as the current ticket and opens a main screen as `host`. Each test then opens a
 * screen through its starter and builds the started intent with `openedController`. It waits on
 * background threads with `TestServer.await` and moves main-thread time with `frames`. It reads or
 * backdates private fields through `ReflectionHelpers`. The call, its publisher and the headset
 * listener live for the whole process, so `endCall` must undo them after every test. Camera tests
 * call `DeviceCamera.install` before their screen opens and rely on the `DeviceCamera` shadows
 * listed in `Config`.
 */
package com.zalrotia.sdk.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.media.MediaRecorder;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.google.ar.sceneform.Camera;
import com.google.ar.sceneform.math.Vector3;
import com.google.gson.JsonObject;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.zalrotia.DeviceCamera;
import com.zalrotia.TestServer;
import com.zalrotia.ar.ArActivity;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.events.EventRemoteActivation;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.helpers.online.quality.Quality;
import com.zalrotia.sdk.helpers.online.quality.StreamQualityMode;
import com.zalrotia.sdk.helpers.online.stream.WebRTCBaseCall;
import com.zalrotia.sdk.managers.HeadsetManager;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.voip.VoipController;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.App;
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
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import apiserver.ApiServer;
import restmodule.models.webrtc.VoipCall;
import restmodule.net.RestManager;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import camera2.LvgCamera2Activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live screens of a claim against the replacement server and the video platform stand-in: the
 * call screen, the portal's calls (ringing in the generic build, where VoIP is on), a call to a
 * claim contact, the stream started from a call, the speed test, AR measuring and the Camera2
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceCamera.ShadowSession.class, DeviceCamera.ShadowReader.class, DeviceCamera.ShadowTexture.class,
        DeviceCamera.ShadowRecorder.class})
public class LiveScreensTest {

    // These settings go to the stream, AR and Camera2 starters: the SDK3 stream type with the
    // picture tag `inspection`.
    private final StreamActivityConf conf = new StreamActivityConf.Builder()
            .setStreamSdkType(StreamActivityConf.StreamSdkType.SDK3_STREAM).setPictureTag("inspection").build();
    private Application app;
    private AppCompatActivity host;
    // Kept so tests can post portal events (`portal`) and read what the server logged (`takeLog`).
    private ApiServer server;

    @Before
    public void logIn() throws Exception {
        server = TestServer.start();
        // The server's video ids start afresh: so does the call's process-wide record of stopped ones.
        ReflectionHelpers.<Map<?, ?>>getField(WebRTCBaseCall.getInstance(), "stoppedVideos").clear();
        TestServer.logIn();
        // The settings call runs directly on the test thread, so server settings are in place
        // before the main screen opens below.
        CommonSingleton.getInstance().setServerSetting(new RxCallable.GetSettings().call());
        app = RuntimeEnvironment.getApplication();
        // Every permission the app asks for is granted up front, so no screen stops at a prompt.
        // `gpsRequestWithoutLocationPermissionAsksForIt` denies location again for itself.
        shadowOf(app).grantPermissions(Injection.injectPermissions());
        Claims claim = new Claims();
        claim.setTicketId(1001);
        claim.save();
        // Claim 1001 is made current here, and the rows the snapshot and upload tests find later
        // are expected to carry 1001.
        Claims.setSelectCurrentTicketId(1001);
        // Starters need a running activity as their context; tests that need a fresh one build
        // their own.
        host = Robolectric.buildActivity(LvgMainActivity.class).setup().get();
    }

    /**
     * The call and a call screen's headset listener are process-wide.
     */
    @After
    public void endCall() {
        VoipController.globalStop();
        HeadsetManager.clearHeadsetListener();
    }

    @Test
    public void callScreenMutesAndHangsUp() throws Exception {
        LvgOutgoingCallActivity call = dial();
        TextView mic = call.findViewById(R.id.call_mic_btn);
        // One click turns the microphone off. The label changes, and so does the call's publisher,
        // which is private and read by reflection below.
        mic.performClick();
        assertEquals("MIC DISABLED", mic.getText().toString());
        Field publisher = WebRTCBaseCall.class.getDeclaredField("publisher");
        publisher.setAccessible(true);
        assertFalse(((PublisherKit) publisher.get(WebRTCBaseCall.getInstance())).getPublishAudio());

        call.findViewById(R.id.call_hangup_btn).performClick();
        // Hanging up finishes on another thread, so the session and the screen are checked only
        // after the call reports itself inactive.
        TestServer.await(() -> !WebRTCBaseCall.getInstance().isCallActive());
        assertNull(WebRTCBaseCall.getInstance().getSession());
        assertTrue(call.isFinishing());
    }

    // Runs with `App` as the application so that a waiting call rings. `nothingRingsWithVoipOff`
    // keeps the default application and expects no ring.
    @Test
    @Config(application = App.class)
    public void portalCallRingsIsAnsweredAndEndsWhenThePortalHangsUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // a blank ringtone
        // `portal("call", 1001)` leaves a waiting call on the server for claim 1001, and
        // `otherParty` joins the portal to that call's session.
        Session portal = TestServer.otherParty(app, server.portal("call", 1001), false);
        Robolectric.buildActivity(LvgMainActivity.class).setup(); // in front: asks for a waiting call
        // The question arrives later on the main thread, so this waits for a shown `AlertDialog`.
        // While it asks, the call state is 1.
        TestServer.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, VoipController.getCallState());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only `create` runs at first, so the status can be read while it still says connecting.
        // `start().resume().visible()` then lets the connection complete.
        ActivityController<LvgIncomingCallActivity> screen = Robolectric.buildActivity(LvgIncomingCallActivity.class,
                shadowOf(app).getNextStartedActivity()).create(); // joining: the platform answers in 300 ms
        LvgIncomingCallActivity call = screen.get();
        TextView status = call.findViewById(R.id.call_status);
        assertEquals(call.getString(R.string.call_status_connecting), status.getText().toString());
        screen.start().resume().visible();
        // Once connected the state is 2 and the status text has changed.
        TestServer.await(() -> VoipController.getCallState() == 2);
        assertEquals(call.getString(R.string.call_status_connected), status.getText().toString());
        // Answering removes the call from the server's waiting list, which is polled through
        // `waitingCalls`.
        TestServer.await(() -> waitingCalls().isEmpty()); // answered

        // The portal leaves the session and the server records the hangup. The screen then
        // finishes on its own, and the state ends at 4.
        portal.disconnect();
        server.portal("hangup", 1001);
        TestServer.await(call::isFinishing);
        assertEquals(4, VoipController.getCallState());

        // A second call is picked up by `checkWaitingCalls` directly, without reopening the main
        // screen.
        server.portal("call", 1001);
        VoipController.checkWaitingCalls();
        TestServer.await(() -> VoipController.getCallState() == 1 && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining is handled on the main looper, so it is drained before the state is read (3).
        // The waiting list is cleared as well.
        shadowOf(getMainLooper()).idle();
        assertEquals(3, VoipController.getCallState());
        TestServer.await(() -> waitingCalls().isEmpty());
    }

    @Test
    public void nothingRingsWithVoipOff() throws Exception {
        server.portal("call", 1001);
        Robolectric.buildActivity(LvgMainActivity.class).setup();
        // Six seconds of main-thread time run, so anything the main screen scheduled has had its
        // chance to ask.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, waitingCalls().size()); // still waiting: HelloLive never asked
        assertTrue(VoipController.getCallState() != 1 && ShadowDialog.getLatestDialog() == null);
    }

    @Test
    public void contactCallEndsWithTheOtherSideAndCallingAgainBringsItBack() throws Exception {
        // This test uses its own fresh main screen rather than the field `host`.
        AppCompatActivity host = Robolectric.buildActivity(LvgMainActivity.class).setup().get();
        LvgOutgoingCallActivity.starter(host, "+15550100", 1001);
        LvgOutgoingCallActivity call = opened(LvgOutgoingCallActivity.class);
        TestServer.await(() -> VoipController.getCallState() == 2);
        // The session id is kept to show that calling the same number again later reuses this call
        // instead of opening a new one.
        String sessionId = WebRTCBaseCall.getInstance().getSession().getSessionId();

        StartClaimDetailActivity.starter(host, 1001);
        LvgClaimDetailActivity claim = opened(LvgClaimDetailActivity.class);
        // `phoneCall` is private and needs the claim's details, so this waits for `claimDetailed`
        // to load before calling it by reflection.
        TestServer.await(() -> ReflectionHelpers.getField(claim, "claimDetailed") != null);
        ReflectionHelpers.callInstanceMethod(claim, "phoneCall", ReflectionHelpers.ClassParameter.from(String.class, "+15550100"));
        // Calling a number that is already live brings the existing call screen forward: the
        // started intent has `FLAG_ACTIVITY_REORDER_TO_FRONT`, and the session id is unchanged.
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(LvgOutgoingCallActivity.class.getName(), again.getComponent().getClassName());
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertEquals(sessionId, WebRTCBaseCall.getInstance().getSession().getSessionId());

        // The server's answer for the hangup describes the contact phone's side, and its
        // `session_id` must match the live call.
        JsonObject phone = server.portal("hangup", 1001);
        assertEquals(sessionId, phone.get("session_id").getAsString());
        TestServer.otherParty(app, phone, true); // the contact's phone leaves
        TestServer.await(call::isFinishing);
        // When the other side leaves, the screen finishes and the call drops its session.
        assertNull(WebRTCBaseCall.getInstance().getSession());
    }

    @Test
    public void headsetPlugRoutesTheCallAudio() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The speaker starts off, so a true result below can only come from the broadcast.
        audio.setSpeakerphoneOn(false);
        HeadsetManager.getInstance().initHeadsetListener();
        // A `state` of 0 in `ACTION_HEADSET_PLUG` is an unplugged wired headset.
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // The broadcast is delivered on the main looper, so it must run before the check.
        shadowOf(getMainLooper()).idle();
        assertTrue(audio.isSpeakerphoneOn()); // no Bluetooth headset: the speaker
    }

    // Fetches the server's waiting calls through Retrofit's callback API and blocks until the
    // callback fills a one-slot array. The array stands in for a local variable, which the
    // anonymous class could not assign.
    private List<VoipCall> waitingCalls() {
        Object[] calls = new Object[1];
        RestManager.getRestWebRTC().getVoipCalls(new Callback<List<VoipCall>>() {
            @Override
            public void success(List<VoipCall> waiting, Response response) {
                calls[0] = waiting;
            }

            @Override
            public void failure(RetrofitError error) {
                // A failure rethrows the `RetrofitError` from inside the callback; `calls[0]` then
                // stays null.
                throw error;
            }
        });
        try {
            TestServer.await(() -> calls[0] != null);
        } catch (InterruptedException e) {
            // Interruption becomes an unchecked `AssertionError`, so this method declares no
            // checked exception and can be used inside the conditions given to `await`.
            throw new AssertionError(e);
        }
        @SuppressWarnings("unchecked")
        List<VoipCall> waiting = (List<VoipCall>) calls[0];
        return waiting;
    }

    @Test
    public void streamFromTheCallScreenPublishesTakesASnapshotAndStops() throws Exception {
        DeviceCamera.install(null);
        LvgOutgoingCallActivity call = dial();
        // The call screen's stream button opens the stream screen, and the stream joins the call
        // rather than starting a session of its own.
        call.findViewById(R.id.call_stream_btn).performClick();
        LvgStreamActivityPRO stream = opened(LvgStreamActivityPRO.class);
        TextView button = stream.findViewById(R.id.btnStream);
        button.performClick();
        TestServer.await(() -> stream.uiStream.isStreaming());
        assertEquals(stream.getString(R.string.stream_stop), button.getText().toString());
        Session session = ReflectionHelpers.getField(stream.uiStream, "mSession");
        // The stream publishes into the call's session: both ids match.
        assertEquals(WebRTCBaseCall.getInstance().getSession().getSessionId(), session.getSessionId());

        // A snapshot asked for before the capture session exists is not taken, so this waits for
        // `captureSession`.
        awaitSession(ReflectionHelpers.getField(stream.uiStream, "cameraCapture"), "captureSession");
        // This waits until the stream has set its own archive start, so the backdated value
        // written below is not overwritten by it.
        TestServer.await(() -> ReflectionHelpers.<Long>getField(stream.uiStream, "sessionStartArchiveTimestamp") != 0);
        long now = System.currentTimeMillis(); // the call archived for 60 s, the stream for 30 s
        // Both archive start times are moved back a known amount, so the snapshot's position lands
        // in the fixed window asserted below rather than near zero.
        ReflectionHelpers.setField(WebRTCBaseCall.getInstance(), "mSessionStartArchiveTimestamp", now - 60_000);
        ReflectionHelpers.setField(stream.uiStream, "sessionStartArchiveTimestamp", now - 30_000);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        jobs.cancelAll(); // the one that the opening stream screen asked for
        stream.findViewById(R.id.btnSnapshot).performClick();
        // The snapshot is saved as a `PhotoFiles` row on another thread.
        TestServer.await(() -> rows(PhotoFiles.class).size() == 1);
        PhotoFiles snapshot = rows(PhotoFiles.class).get(0);
        long position = Long.parseLong(snapshot.getPosition()); // the stream's timer (a few s) and the offset
        assertTrue("at " + position + " s", position >= 60 && position < 70);
        assertEquals(Integer.valueOf(1001), snapshot.getTicketId());
        // The stored picture decodes at 640 x 480, the size of the camera frames.
        assertEquals(new Size(640, 480), decodedSize(snapshot.getPath()));
        TestServer.await(() -> jobs.getAllPendingJobs().stream().anyMatch(job -> !job.isPeriodic())); // its upload, at once

        // A second click stops the stream. This waits for the label to return to the start text,
        // then checks that the global streaming flag is cleared.
        button.performClick();
        TestServer.await(() -> button.getText().toString().equals(stream.getString(R.string.stream_start)));
        assertFalse(CommonSingleton.getInstance().isStreaming());
    }

    @Test
    public void streamScreenShowsTheCameraPicture() throws Exception {
        DeviceCamera.install(null);
        // The publisher view's first child is the `ImageView` that shows the camera frames. It has
        // no picture until the first frame arrives.
        ImageView publisher = (ImageView) ((ViewGroup) startStream().get().findViewById(R.id.publisher_view)).getChildAt(0);
        TestServer.await(() -> publisher.getDrawable() != null);
        // (320, 240) is the centre of a 640 x 480 frame.
        int pixel = ((BitmapDrawable) publisher.getDrawable()).getBitmap().getPixel(320, 240);
        assertEquals(Color.rgb(40, 120, 200), pixel, 0x030303);
    }

    @Test
    public void streamAsksTheServerForTheStoredQuality() throws Exception {
        CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.HD_MODE);
        startStream();
        // The stored `HD_MODE` must reach the server as the request's quality: its log line for
        // the stream session ends in `quality 720`.
        assertTrue(server.takeLog().stream().anyMatch(line -> line.startsWith("stream session") && line.endsWith("quality 720")));
    }

    @Test
    public void streamStoppedAndClosedTellsTheServerOnce() throws Exception {
        ActivityController<LvgStreamActivityPRO> stream = startStream();
        // Stopping with the button, pressing back and destroying the screen are each a way to end
        // the stream. Together they must still produce only one stop on the server.
        stream.get().findViewById(R.id.btnStream).performClick();
        stream.get().onBackPressed();
        stream.pause().stop().destroy();
        List<String> log = new ArrayList<>();
        // Fifty rounds of 20 ms main-thread time plus 20 ms real sleep, about a second in all.
        // This gives both posted work and background threads time to send any extra stop before
        // the log is counted.
        for (int i = 0; i < 50; i++) {
            frames(20);
            Thread.sleep(20);
            log.addAll(server.takeLog());
        }
        assertEquals(1, log.stream().filter(line -> line.endsWith(" stopped")).count());
    }

    /**
     * The heartbeat's event of the portal's GPS request (LiveEngineTest has the heartbeat).
     */
    @Test
    public void gpsRequestWithoutLocationPermissionAsksForIt() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LvgStreamActivityPRO.start(host, 1, conf, 0L, WorkStatus.ONLINE_MODE);
        LvgStreamActivityPRO stream = opened(LvgStreamActivityPRO.class);
        EventRemoteActivation.postEnableGPS();
        // `postEnableGPS` stands for the portal's request. With location denied, the stream screen
        // asks for fine location first.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(stream).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp")
    public void streamScreensBottomBarFitsAPhoneInPortrait() {
        LvgStreamActivityPRO.start(host, 1, conf, 0L, WorkStatus.ONLINE_MODE);
        LvgStreamActivityPRO stream = opened(LvgStreamActivityPRO.class);
        int width = stream.getResources().getDisplayMetrics().widthPixels;
        for (int id : new int[]{R.id.btnSpeedTest, R.id.btnShare, R.id.btnFlashlight, R.id.btnSnapshot, R.id.btnStream, R.id.btnMeasurements}) {
            View button = stream.findViewById(id);
            // Each button must be shown and laid out with a non-zero width, and its right edge
            // must not pass the screen's width in pixels.
            assertTrue(button.isShown() && button.getWidth() > 0 && button.getRight() <= width);
        }
    }

    @Test
    public void speedTestShowsTheQualityMeasuredAgainstTheServer() throws Exception {
        // The mode starts at `LD_MODE`, so ending at HD proves the measurement changed it.
        CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.LD_MODE);
        LvgSpeedTestActivity screen = Robolectric.buildActivity(LvgSpeedTestActivity.class).setup().get();
        screen.findViewById(R.id.start_btn).performClick();
        // The green result panel appears only when the test has finished.
        TestServer.await(() -> screen.findViewById(R.id.bottom_green_panel).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.speedtest_hd), ((TextView) screen.findViewById(R.id.result_txt)).getText().toString());
        assertEquals(Quality.HD, CommonSingleton.getInstance().getVideoQuality());
    }

    @Test
    public void arScreenMeasuresTwoPointsClearsThemAndTakesASnapshot() throws Exception {
        ArActivity.starter(host, WorkStatus.ONLINE_MODE, conf);
        ArActivity ar = opened(ArActivity.class);
        // 1200 ms of frames lets the AR scene settle before the first point is placed.
        frames(1200);
        ar.findViewById(R.id.btnFocus).performClick();
        Camera camera = ar.getCamera();
        Vector3 start = camera.getWorldPosition();
        // The camera moves 0.5 units along x between the two focus clicks. The label checked below
        // reads `50.0 cm`, so one unit is taken as a metre.
        camera.setWorldPosition(new Vector3(start.x + 0.5f, start.y, start.z));
        frames(100);
        ar.findViewById(R.id.btnFocus).performClick();
        frames(100);
        View root = ar.getWindow().getDecorView();
        // Each placed point adds a visible `R.id.image` view, so two points give two.
        assertEquals(2, views(root, R.id.image).size());
        assertTrue(views(root, R.id.textLabel).stream().anyMatch(label -> "50.0 cm".contentEquals(((TextView) label).getText())));

        ar.findViewById(R.id.btnCancelAll).performClick();
        // `views` counts only visible views, so markers that are hidden or removed both count as
        // cleared.
        assertTrue(views(root, R.id.image).isEmpty());
        ar.findViewById(R.id.btnPhoto).performClick();
        // The photo is taken on a later frame and saved on another thread, hence the frames and
        // then the wait for the row.
        frames(100);
        TestServer.await(() -> rows(PhotoFiles.class).size() == 1);
        assertEquals(Integer.valueOf(1001), rows(PhotoFiles.class).get(0).getTicketId());
    }

    @Test
    public void arAutoStartStoppedByACheckLeavesTheRecordButtonWorking() throws Exception {
        CommonSingleton.getInstance().setNeedStartStreamForAR(true); // back from the help opened while recording
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null); // offline: the start stops
        ArActivity.starter(host, WorkStatus.ONLINE_MODE, conf);
        ArActivity ar = opened(ArActivity.class);
        assertEquals(View.VISIBLE, ar.findViewById(R.id.dummyButtonsRoot).getVisibility()); // inert during the wait
        // Three seconds of main-thread time let the stopped auto start finish. The record button
        // must then still have its listener.
        frames(3000);
        assertTrue(ar.findViewById(R.id.btnRecord).hasOnClickListeners());
    }

    @Test
    public void camera2SnapshotIsQueuedForUpload() throws Exception {
        DeviceCamera.install(null);
        LvgCamera2Activity.starter(host, conf);
        ActivityController<LvgCamera2Activity> controller = openedController(LvgCamera2Activity.class);
        controller.recreate(); // turned: the camera restored with the screen serves it
        LvgCamera2Activity screen = controller.get();
        assertFalse(screen.isFinishing());
        // The camera lives in the fragment in `R.id.frame`, and its capture session is the field
        // `session`.
        awaitSession(screen.getSupportFragmentManager().findFragmentById(R.id.frame), "session");
        screen.findViewById(R.id.btnSnapshot).performClick();
        // A Camera2 snapshot goes straight into the upload queue as an `UploadFiles` row, not into
        // `PhotoFiles`.
        TestServer.await(() -> rows(UploadFiles.class).size() == 1);
        UploadFiles photo = rows(UploadFiles.class).get(0);
        assertEquals(Integer.valueOf(1001), photo.getClaimId());
        assertEquals(new Size(640, 480), decodedSize(photo.getFilePath()));
    }

    @Test
    public void camera2VideoIsQueuedForUploadWithItsFile() throws Exception {
        DeviceCamera.install(null);
        LvgCamera2Activity.starter(host, conf);
        LvgCamera2Activity screen = opened(LvgCamera2Activity.class);
        Object camera = screen.getSupportFragmentManager().findFragmentById(R.id.frame);
        awaitSession(camera, "session");
        screen.findViewById(R.id.btnRecord).performClick(); // Record
        // Recording has started only once the recorder exists and its shadow reports the recording
        // state.
        TestServer.await(() -> ReflectionHelpers.getField(camera, "recorder") != null
                && shadowOf(ReflectionHelpers.<MediaRecorder>getField(camera, "recorder")).getState() == ShadowMediaRecorder.STATE_RECORDING);
        // Three seconds of main-thread time give the file some recorded content before the stop.
        frames(3000);
        screen.findViewById(R.id.btnRecord).performClick(); // Stop
        UploadFiles video = rows(UploadFiles.class).get(0);
        assertEquals(0, video.getType());
        assertEquals(Integer.valueOf(1001), video.getClaimId());
        // The queued row points at a file that exists and is not empty.
        assertTrue(new File(video.getFilePath()).length() > 0);
        assertFalse(CommonSingleton.getInstance().isRecording());
    }

    @Test
    public void camera2SnapshotButtonIsDisabledWithoutACamera() {
        // No `DeviceCamera.install` here, so there is no camera, and the snapshot button stays
        // disabled.
        LvgCamera2Activity.starter(host, conf);
        assertFalse(opened(LvgCamera2Activity.class).findViewById(R.id.btnSnapshot).isEnabled());
    }

    /**
     * Opens the claim's stream screen and starts the stream with its button; it is live.
     */
    private ActivityController<LvgStreamActivityPRO> startStream() throws InterruptedException {
        LvgStreamActivityPRO.start(host, 1, conf, 0L, WorkStatus.ONLINE_MODE);
        // The stream screen is built from the intent its starter just queued.
        ActivityController<LvgStreamActivityPRO> stream = openedController(LvgStreamActivityPRO.class);
        stream.get().findViewById(R.id.btnStream).performClick();
        TestServer.await(() -> stream.get().uiStream.isStreaming());
        return stream;
    }

    /**
     * Dials the claim's contact as the claim's phone button does; the call connects.
     */
    private LvgOutgoingCallActivity dial() throws InterruptedException {
        LvgOutgoingCallActivity.starter(host, "+15550100", 1001);
        LvgOutgoingCallActivity call = opened(LvgOutgoingCallActivity.class);
        // The call screen is opened, but the call counts as dialled only once the global VoIP flag
        // is set.
        TestServer.await(() -> CommonSingleton.getInstance().isVOIPCall());
        return call;
    }

    /**
     * The camera opens on its own thread: waits until the app's object holding it has its capture
     * session (a snapshot asked for before then is not taken).
     */
    private static void awaitSession(Object camera, String field) throws InterruptedException {
        TestServer.await(() -> ReflectionHelpers.getField(camera, field) != null);
    }

    private static Size decodedSize(String path) {
        // `decodeFile` returns null for a missing or undecodable file, which fails the test here
        // with a `NullPointerException`.
        Bitmap picture = BitmapFactory.decodeFile(path);
        return new Size(picture.getWidth(), picture.getHeight());
    }

    // The caller must have just run a starter. `getNextStartedActivity` pops that intent, so each
    // started screen can be opened once.
    private <T extends Activity> T opened(Class<T> type) {
        return openedController(type).get();
    }

    private <T extends Activity> ActivityController<T> openedController(Class<T> type) {
        // `setup` takes the screen through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(type, shadowOf(app).getNextStartedActivity()).setup();
    }

    private static <T extends Model> List<T> rows(Class<T> type) {
        // Every row of the table is returned, in no stated order; tests read `get(0)` only when
        // they expect a single row.
        return new Select().from(type).execute();
    }

    private static void frames(long millis) {
        // Advances the main looper's clock and runs what falls due. Work on other threads is not
        // moved forward.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static List<View> views(View root, int id) {
        List<View> found = new ArrayList<>();
        // Only the view's own visibility is checked. The children of a hidden group are still
        // searched, so a visible marker inside a hidden parent is still found.
        if (root.getId() == id && root.getVisibility() == View.VISIBLE) {
            found.add(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), id));
        }
        return found;
    }
}
