/*
 * onCreate reads the conf and work status from the intent, selects the claim's ticket, builds the
 * WebRTCVideoStream and then wires views, listeners and initial state, in that order. The stream
 * reports back only through EventBus: EventUpdateUI events drive updateStreamState, the timer text
 * and snapshot results, and EventRemoteActivation events replay button actions. A main-looper
 * handler hides the message box after a delay. Leaving goes through onBackPressed, which sets the
 * result from CommonSingleton, and onDestroy, which force-stops the stream when the activity is
 * finishing.
 */
package com.zalrotia.sdk.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.zalrotia.ar.ArActivity;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventRemoteActivation;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.activities.models.StreamActivityResult;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.helpers.AssistanceController;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.helpers.online.stream.WebRTCVideoStream;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.PermissionUtil;
import com.zalrotia.sdk.utils.StorageUtils;
import com.zalrotia.sdk2.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Live camera stream of a claim. The camera is published through WebRTCVideoStream once the user
 * starts the stream; snapshots, the flashlight, sharing the stream link, the speed test (before
 * going live), the AR measurements screen and the assistance box are offered. The server's remote
 * commands are carried out here, and the stream stops itself after 60 minutes (WebRTCBaseStream).
 * Returns the StreamActivityResult (photos taken) to its caller.
 */
public class LvgStreamActivityPRO extends LvgStreamActivity {

    /**
     * Intent keys written by start() and read back in onCreate.
     */
    private static final String EXTRA_CLAIM_ID = "STREAM_CLAIM_ID";
    private static final String EXTRA_WORK_STATUS = "STREAM_WORK_STATUS";
    private static final int REQ_SPEED_TEST = 310;
    /**
     * Request code of the location prompt raised by a remote GPS command.
     */
    private static final int REQ_LOCATION = 311;
    /**
     * Fine and coarse are checked and requested as one pair.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * How long, in milliseconds, a snapshot result message stays up before it is hidden.
     */
    private static final int MESSAGE_TIME = 2000;

    /**
     * Used only for the delayed hiding of messageBox; showMessage and onDestroy clear it so a
     * pending hide cannot outlive its message or the activity.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper());
    private StreamActivityConf conf;
    private WorkStatus workStatus;
    /**
     * The same object as the inherited uiStream, kept with its concrete type for hasCamera,
     * stopStream and forceStop.
     */
    private WebRTCVideoStream videoStream;
    private Button btnStream;
    private Button btnFlashlight;
    private View btnSnapshot;
    private View btnSpeedTest;
    private View infoBox;
    private TextView tvTimer;
    private TextView tvCode;
    private TextView messageBox;

    /**
     * @param claimId the local id of the claim (its row), whose ticket the stream is for
     */
    public static void start(AppCompatActivity from, int requestCode, StreamActivityConf conf, Long claimId, WorkStatus status) {
        Intent intent = new Intent(from, LvgStreamActivityPRO.class);
        // The conf travels inside the intent and is read back with getFromIntent, so a recreated
        // activity gets the same settings.
        conf.attachToIntent(intent);
        intent.putExtra(EXTRA_CLAIM_ID, claimId);
        intent.putExtra(EXTRA_WORK_STATUS, status);
        // Started for a result; onBackPressed sets the StreamActivityResult that the caller
        // receives under requestCode.
        from.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag belongs to this window, so the screen may sleep again once the activity is
        // gone.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.lvg_stream_activity);
        conf = StreamActivityConf.getFromIntent(getIntent());
        // Kept only to be passed on to ArActivity in openMeasurements.
        workStatus = (WorkStatus) getIntent().getSerializableExtra(EXTRA_WORK_STATUS);
        // The stream asks the server for a demonstration of the selected ticket.
        Claims claim = Claims.getClaimById(getIntent().getLongExtra(EXTRA_CLAIM_ID, 0));
        // When no claim matches the id, the selected ticket is left as it was.
        if (claim != null) {
            Claims.setSelectCurrentTicketId(claim.getTicketId());
        }
        // Must exist before init(), because updateStreamState calls videoStream.hasCamera().
        videoStream = new WebRTCVideoStream(this, R.id.publisher_view, conf);
        // Assigned before the listeners run, since the stream button, back and measurements all go
        // through uiStream.
        uiStream = videoStream;
        // initViews fills the fields that initListeners and init then use, so this order cannot
        // change.
        initViews();
        initListeners();
        init();
    }

    @Override
    protected void initViews() {
        btnStream = findViewById(R.id.btnStream);
        btnFlashlight = findViewById(R.id.btnFlashlight);
        btnSnapshot = findViewById(R.id.btnSnapshot);
        btnSpeedTest = findViewById(R.id.btnSpeedTest);
        infoBox = findViewById(R.id.stream_info_box);
        tvTimer = findViewById(R.id.timer_txt);
        tvCode = findViewById(R.id.demo_code_txt);
        messageBox = findViewById(R.id.message_box);
        // The visibility values come straight from conf and are applied as given.
        btnStream.setVisibility(conf.getStartStreamVisibility());
        findViewById(R.id.btnShare).setVisibility(conf.getSharedVisibility());
        ((TextView) findViewById(R.id.stream_title)).setText(conf.getTitle());
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());
        btnStream.setOnClickListener(v -> onStreamClicked());
        btnSnapshot.setOnClickListener(v -> takeSnapshot());
        // The new state is the opposite of what isFlashlight() reports now, not of the button's
        // label.
        btnFlashlight.setOnClickListener(v -> setFlashlight(!isFlashlight()));
        findViewById(R.id.btnShare).setOnClickListener(v -> actionShare());
        findViewById(R.id.btnMeasurements).setOnClickListener(v -> openMeasurements());
        btnSpeedTest.setOnClickListener(v -> LvgSpeedTestActivity.start(this, REQ_SPEED_TEST));
    }

    @Override
    protected void init() {
        getLifecycle().addObserver(new AssistanceController(findViewById(R.id.assistance_box)));
        // Starts from NOT_STREAM: start label, snapshot disabled, speed test shown as conf says,
        // info box hidden.
        updateStreamState(StreamState.NOT_STREAM);
        // A null or empty conf message shows nothing.
        showMessage(conf.getMessage(), conf.getShowMessageTime());
    }

    /**
     * Starts or stops the stream (a start still waiting for the server is cancelled); starting
     * needs a network.
     */
    private void onStreamClicked() {
        // The network is checked only when starting, so a live stream can still be stopped
        // offline.
        if (!isStreaming() && !CommonUtils.isHasInternetConnection()) {
            LvgDialogs.showErrorAlert(this, "NoInternetConnectionAlert", null, getString(R.string.error_no_network), null);
            return;
        }
        // The event object is handed to the stream directly rather than posted on the bus.
        uiStream.toggleStream(new EventToggleStream());
    }

    /**
     * The camera is open only while the stream is live, so snapshots are taken then (the button is
     * enabled), one at a time.
     */
    private void takeSnapshot() {
        // The enabled state doubles as a lock: a remote snapshot command arriving while disabled
        // (not live, no camera, or a snapshot in progress) is dropped.
        if (!btnSnapshot.isEnabled()) {
            return;
        }
        // A false result means too little free space; nothing is taken then and the button stays
        // enabled.
        if (!StorageUtils.checkDeviceLowMemoryLimit()) {
            LvgDialogs.showErrorAlert(this, "DeviceMemoryLimit", "", getString(R.string.lack_free_space), null);
            return;
        }
        // Disabled until the TAKE_SNAPSHOT_RESULT event re-enables it.
        btnSnapshot.setEnabled(false);
        takePhotoAction(conf.getPictureTag(), conf);
    }

    private void setFlashlight(boolean enabled) {
        turnFlashlight(enabled);
        // The label is read back from isFlashlight() instead of using enabled, so it shows the
        // real state if the torch did not switch.
        btnFlashlight.setText(isFlashlight() ? R.string.lvg_light_off : R.string.lvg_light_on);
    }

    /**
     * The camera stream ends here (the server is told); when it was live, the AR screen goes on
     * streaming its own screen after its auto-start.
     */
    private void openMeasurements() {
        // Read before onMeasurementsButtonPressed and stopStream, both of which may change the
        // streaming state.
        boolean live = isStreaming();
        uiStream.onMeasurementsButtonPressed();
        if (live) {
            videoStream.stopStream();
        }
        // Written in both cases, so a true left from an earlier visit does not restart the AR
        // stream.
        CommonSingleton.getInstance().setNeedStartStreamForAR(live);
        ArActivity.starter(this, workStatus, conf);
    }

    @Override
    public void onBackPressed() {
        uiStream.onBackButtonPressed();
        // Set before super.onBackPressed() finishes the activity; the on-screen back button takes
        // the same path.
        StreamActivityResult result = CommonSingleton.getInstance().getStreamActivityResult();
        setResult(result.getResultForActivity(), result.putResultToIntent(new Intent()));
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending hide so it never touches the message view after destruction.
        messageHandler.removeCallbacksAndMessages(null);
        // Leaving the screen ends the stream and its session (kept while a VoIP call uses it).
        if (isFinishing()) {
            // isFinishing() is false on a configuration-change recreation, so the stream is
            // force-stopped only when the screen really leaves.
            videoStream.forceStop();
        }
        super.onDestroy();
    }

    /**
     * Speed test and share only before going live; snapshots only while live, with a camera.
     */
    private void updateStreamState(StreamState state) {
        // STREAMING gives a stop label, snapshots if a camera exists and none is in progress, no
        // speed test, info box per conf; NOT_STREAM gives a start label and speed test per conf;
        // any other state gives the wait label.
        boolean live = state == StreamState.STREAMING;
        // Only STOPPING_STREAM disables the stream button, so a pending start can still be
        // cancelled.
        btnStream.setEnabled(state != StreamState.STOPPING_STREAM);
        btnStream.setText(live ? R.string.stream_stop : state == StreamState.NOT_STREAM ? R.string.stream_start : R.string.stream_wait);
        btnSnapshot.setEnabled(live && videoStream.hasCamera() && !isProcessingSnapshot());
        btnSpeedTest.setVisibility(state == StreamState.NOT_STREAM ? conf.getSpeedTestVisibility() : View.GONE);
        infoBox.setVisibility(live ? conf.getInfoVisibility() : View.GONE);
    }

    private void showMessage(String message, int timeMs) {
        // Cleared first so a hide scheduled for an earlier message cannot cut this one short.
        messageHandler.removeCallbacksAndMessages(null);
        if (message == null || message.isEmpty()) {
            return;
        }
        messageBox.setText(message);
        messageBox.setVisibility(View.VISIBLE);
        messageHandler.postDelayed(() -> messageBox.setVisibility(View.GONE), timeMs);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUpdateUI(EventUpdateUI event) {
        // Other elements, such as TAKE_SNAPSHOT or CALL_STATE, are ignored by this screen.
        switch (event.element) {
            case BTN_STREAM:
                updateStreamState(event.streamState);
                break;
            case INFO_STREAM:
                tvTimer.setText(event.timer);
                tvCode.setText(event.code);
                break;
            case TAKE_SNAPSHOT_RESULT:
                // Re-enabled only if still live, so a result arriving after the stream stopped
                // leaves the button off.
                btnSnapshot.setEnabled(isStreaming());
                showMessage(getString(event.result ? R.string.message_snapshot_taken : R.string.snapshot_failed), MESSAGE_TIME);
                break;
        }
    }

    /**
     * Commands the server sent through the stream heartbeat. Without the location permission the
     * GPS request asks the user for it; the screen listens once it resumes with it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRemoteActivation(EventRemoteActivation event) {
        // Only one flag is expected per event, so at most one branch runs.
        if (event.takeSnapshotAction) {
            // Goes through the same guards as the button, so a remote snapshot is dropped when the
            // button is disabled.
            takeSnapshot();
        } else if (event.turnOnFlashlightAction || event.turnOffFlashlightAction) {
            // The on flag decides: true turns the torch on, an off-only event turns it off.
            setFlashlight(event.turnOnFlashlightAction);
        } else if (event.enableGPSAction && !PermissionUtil.checkPermissions(this, LOCATION)) {
            // Only asks here; location updates are not registered in this call.
            ActivityCompat.requestPermissions(this, LOCATION, REQ_LOCATION);
        } else if (event.enableGPSAction) {
            // The permission is present, so updates are registered at once.
            LvgLocationManager.getInstance().registryLocationUpdates(this);
        }
    }
}
