/*
 * Exercises the live video engine from start to finish against the local ApiServer that TestServer
 * starts. The tests cover a call's lifecycle, operator commands that turn into
 * EventRemoteActivation events, a camera snapshot saved as a queued photo, and the WebRTC speed
 * test. Each test logs in and loads server settings first. It then watches the shared events list,
 * which the EventBus subscribers fill. Calls, heartbeats and the camera all report back
 * asynchronously, so every outcome is waited for with TestServer.await on a condition rather than
 * with fixed delays.
 */
package com.zalrotia.sdk.helpers.online;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Size;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import com.opentok.android.Publisher;
import com.zalrotia.DeviceCamera;
import com.zalrotia.TestServer;
import com.zalrotia.sdk.activities.events.EventRemoteActivation;
import com.zalrotia.sdk.activities.speedtest.LvgSpeedTestResult;
import com.zalrotia.sdk.activities.speedtest.SpeedTestProgressView;
import com.zalrotia.sdk.activities.speedtest.WebRTCSpeedTest;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.helpers.PhotoHelper;
import com.zalrotia.sdk.helpers.online.stream.WebRTCBaseCall;
import com.zalrotia.sdk.helpers.online.stream.camera.CameraCapture;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.helpers.RxCallable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
import restmodule.models.Demonstration;
import restmodule.models.webrtc.WebRTCSessionRequest;
import restmodule.models.webrtc.WebRTCSessionResponse;
import restmodule.net.RestManager;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The live engine against the replacement server and the video platform stand-in: calls, remote
 * commands, stream snapshots and the speed test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceCamera.ShadowSession.class, DeviceCamera.ShadowReader.class, DeviceCamera.ShadowTexture.class})
public class LiveEngineTest {

    // Kept so a test can read the server's log and build operator requests from its url.
    private ApiServer server;
    // The bus can deliver from threads other than the test thread, which is why a copy-on-write
    // list is used. JUnit builds a new instance for each test, so each test starts with an empty
    // list.
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @Before
    public void logIn() throws Exception {
        // The order matters. The server must run before logging in, and the settings are fetched
        // synchronously with call() and stored in CommonSingleton before any test body runs.
        server = TestServer.start();
        TestServer.logIn();
        CommonSingleton.getInstance().setServerSetting(new RxCallable.GetSettings().call());
        // Registered last, so nothing posted during setup lands in events.
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        // Without this, the default bus would go on delivering to finished test instances.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onVoipStatus(CommonSingleton.VOIPStatus status) {
        events.add(status);
    }

    @Subscribe
    public void onRemoteActivation(EventRemoteActivation event) {
        events.add(event);
    }

    @Test
    public void callConnectsThroughTheServerSessionAndEndsOnHangUp() throws Exception {
        WebRTCBaseCall call = WebRTCBaseCall.getInstance();
        // The call result is not returned. A completed join is known only from the onConnected
        // status that reaches the events list.
        call.startCall("+15550100", 1001);
        TestServer.await(() -> events.contains(CommonSingleton.VOIPStatus.onConnected));
        assertNotNull(call.getSessionVideo().getId());
        assertNotNull(call.getSession().getSessionId());

        call.userHangUp();
        TestServer.await(() -> events.contains(CommonSingleton.VOIPStatus.onDisconnected));
        assertNull(call.getSession());
        assertFalse(call.isNewCall()); // dropped just now
        List<String> log = new ArrayList<>();
        // Each poll adds whatever takeLog returns to log and searches the whole collection. A line
        // ending in " stopped" is therefore found even if it arrived in an earlier batch.
        BooleanSupplier videoStopped = () -> {
            log.addAll(server.takeLog());
            return log.stream().anyMatch(line -> line.endsWith(" stopped"));
        };
        TestServer.await(videoStopped);

        // Both lists are emptied so the second call is judged only on its own log lines and
        // statuses.
        log.clear();
        events.clear();
        call.startCall("+15550100", 1001); // hung up before the server answers: its video is closed, no session joined
        call.userHangUp();
        TestServer.await(videoStopped);
        assertFalse(events.contains(CommonSingleton.VOIPStatus.onConnected));
        assertNull(call.getSession());
    }

    @Test
    public void remoteCommandsBecomeRemoteActivationEvents() throws Exception {
        WebRTCSessionResponse[] session = new WebRTCSessionResponse[1];
        // A session is created directly through the REST client. This gives a demonstration UUID
        // that the remote-activation URL in command can address.
        RestManager.getRestWebRTC().createWebRTCSession(new WebRTCSessionRequest.Builder().setDemonstration(Demonstration.getEmptyDemo(1001)).build(),
                new Callback<WebRTCSessionResponse>() {
                    @Override
                    public void success(WebRTCSessionResponse response, Response httpResponse) {
                        session[0] = response;
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
        TestServer.await(() -> session[0] != null);
        CommonSingleton.getInstance().setDemonstration(session[0].getDemonstration());
        String uuid = CommonSingleton.getInstance().getDemonstration().getDemonstrationUUID();
        // The commands only become events while the heartbeat runs. It is started before they are
        // posted and stopped in finally, so no polling is left running into later tests.
        WebRTCHeartbeatManager heartbeat = new WebRTCHeartbeatManager();
        heartbeat.start();
        try {
            command(uuid, "snapshoter_take");
            command(uuid, "flashlight_on");
            // The casts below assume these two events are the only entries. A stray VOIPStatus in
            // the list would break them.
            TestServer.await(() -> events.size() == 2);
        } finally {
            heartbeat.stop();
        }
        assertTrue(events.stream().anyMatch(e -> ((EventRemoteActivation) e).takeSnapshotAction));
        assertTrue(events.stream().anyMatch(e -> ((EventRemoteActivation) e).turnOnFlashlightAction));
    }

    @Test
    public void streamSnapshotIsSavedWithExifAndQueued() throws Exception {
        // The snapshot is filed under the selected claim, so a claim with ticket 1001 must be
        // saved and selected before capture.
        Claims claim = new Claims();
        claim.setTicketId(1001);
        claim.save();
        Claims.setSelectCurrentTicketId(1001);
        DeviceCamera.install(null);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CameraCapture camera = new CameraCapture(activity, CommonSingleton.getInstance().getSnapshotSize(), Publisher.CameraCaptureResolution.MEDIUM,
                Publisher.CameraCaptureFrameRate.FPS_30);
        // Each JPEG the camera produces goes to PhotoHelper.savePicture with the tag "inspection".
        // That call is what makes the queued row checked below.
        camera.setOnTakePhoto(jpeg -> PhotoHelper.savePicture(activity, jpeg, "inspection", 0));
        camera.init();
        camera.startCapture();
        // The camera opens on its own thread; a photo asked for before its session is configured is not taken.
        TestServer.await(() -> ReflectionHelpers.getField(camera, "captureSession") != null);

        camera.takePhoto();

        // The save completes off the test thread, so the queue is polled until a row appears.
        TestServer.await(() -> !PhotoFiles.getUploadingFilesByUser(null).isEmpty());
        camera.destroy();
        PhotoFiles snapshot = PhotoFiles.getUploadingFilesByUser(null).get(0);
        assertEquals(Integer.valueOf(1001), snapshot.getTicketId());
        assertEquals("inspection", snapshot.getTags());
        ExifInterface exif = new ExifInterface(snapshot.getPath());
        assertNotNull(exif.getAttribute(PhotoHelper.LVG_TAG_PHONE_MODEL));
        assertNotNull(exif.getAttribute(PhotoHelper.LVG_TAG_TIME_ZONE));
        Bitmap saved = BitmapFactory.decodeFile(snapshot.getPath());
        // The decoded size must be exactly 640 by 480. This checks the saved resolution, not just
        // that a file exists.
        assertEquals(new Size(640, 480), new Size(saved.getWidth(), saved.getHeight()));
    }

    @Test
    public void speedTestMeasuresTheBandwidthToTheServer() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LvgSpeedTestResult[] result = new LvgSpeedTestResult[1];
        // Only onFinish stores anything. An error or a missing result leaves result[0] null, and
        // the await below never passes.
        new WebRTCSpeedTest(activity, new SpeedTestProgressView(activity), new WebRTCSpeedTest.OnResultListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onError(String errorText) {
            }

            @Override
            public void onFinish(LvgSpeedTestResult speedTestResult) {
                result[0] = speedTestResult;
            }
        }).start();

        TestServer.await(() -> result[0] != null);
        // Any positive value passes, since the measured bandwidth depends on the local server and
        // the host.
        assertTrue(result[0].videoBandwidth > 0);
    }

    /**
     * What an operator does on the server: one remote command for the device.
     */
    private void command(String uuid, String command) throws Exception {
        // Posts the command as an operator would, with the SDK's API key and the logged-in session
        // token. Any status other than 200 fails here at once rather than later in an await.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "api/v2/webrtc/remote_activation/" + uuid + "/" + command).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-Api-Key", CommonSingleton.getInstance().getLvgConf().getApiKey());
        connection.setRequestProperty("Authorization", "Token " + SessionPrefs.getSession().getToken());
        assertEquals(200, connection.getResponseCode());
    }
}
