/*
 * Wires the capture screen's buttons to the base Camera2Activity's snapshot, recording and torch
 * calls and keeps the controls in step with shared state. After every change the record button's
 * text is read back from CommonSingleton's recording flag, and the button is disabled whenever
 * BatteryChargerManager reports a critical level. The snapshot button is disabled from the
 * TAKE_SNAPSHOT event until a result or save-error event, and each outcome shows a short message.
 * Messages share one main-thread handler, so a new message cancels the pending hide of the one
 * before.
 */
package camera2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.managers.BatteryChargerManager;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;

import java.util.concurrent.TimeUnit;

/**
 * Offline capture screen of a claim: photos and videos are saved on the device and queued for
 * upload with the picture tag of the StreamActivityConf. Warns while the phone is held upright and
 * when the battery is low; a critical battery stops recording.
 */
public class LvgCamera2Activity extends Camera2Activity {

    /**
     * How long, in ms, a message stays on screen.
     */
    private static final int MESSAGE_TIME = 2000;

    private final Handler messageHandler = new Handler(Looper.getMainLooper());
    private View btnSnapshot;
    private Button btnRecord;
    private Button btnFlashlight;
    private TextView rotationWarning;
    private TextView batteryWarning;
    private TextView messageBox;
    private boolean flashEnabled;
    /**
     * Starts at 0, so the first click always passes the throttle.
     */
    private long lastSnapshotTime;

    public static void starter(AppCompatActivity activity, StreamActivityConf conf) {
        Intent intent = new Intent(activity, LvgCamera2Activity.class);
        conf.attachToIntent(intent);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        btnSnapshot = findViewById(R.id.btnSnapshot);
        btnRecord = findViewById(R.id.btnRecord);
        btnFlashlight = findViewById(R.id.btnFlashlight);
        rotationWarning = findViewById(R.id.rotation_warning);
        batteryWarning = findViewById(R.id.battery_warning);
        messageBox = findViewById(R.id.message_box);
        findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());
        btnSnapshot.setOnClickListener(v -> onSnapshotClicked());
        btnRecord.setOnClickListener(v -> onRecordClicked());
        btnFlashlight.setOnClickListener(v -> {
            // The button text names the next action: light off while the torch is on.
            flashEnabled = !flashEnabled;
            setFlashEnabled(flashEnabled);
            btnFlashlight.setText(flashEnabled ? R.string.lvg_light_off : R.string.lvg_light_on);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hidden unless the base activity reports a flash on the camera.
        btnFlashlight.setVisibility(isFlashSupported() ? View.VISIBLE : View.GONE);
        updateRecordButton();
    }

    @Override
    protected void onDestroy() {
        // Drops pending hides so none runs after the activity is gone.
        messageHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** At most one snapshot per BLOCK_SNAPSHOT_DELAY_SECONDS. */
    private void onSnapshotClicked() {
        long now = System.currentTimeMillis();
        // The window counts from the last accepted click. With a 3-second delay, clicks at 10.0 s
        // and 12.5 s give 2,500 < 3,000 ms, so the second is ignored and 10.0 s stays the
        // reference.
        if (now - lastSnapshotTime < TimeUnit.SECONDS.toMillis(BLOCK_SNAPSHOT_DELAY_SECONDS)) {
            return;
        }
        lastSnapshotTime = now;
        takeSnapshotIfGranted(conf.getPictureTag());
    }

    private void onRecordClicked() {
        if (CommonSingleton.getInstance().isRecording()) {
            stopRecording();
        } else {
            startRecording();
        }
        // The button is refreshed from the shared flag after the call, not toggled locally.
        updateRecordButton();
    }

    private void updateRecordButton() {
        btnRecord.setText(CommonSingleton.getInstance().isRecording() ? R.string.lvg_stop : R.string.lvg_record);
        btnRecord.setEnabled(!BatteryChargerManager.isCritical());
    }

    private void showMessage(int message) {
        // Cancelling the earlier hide gives each message its full time: a message at 0 s and
        // another at 1.5 s stay until 3.5 s.
        messageHandler.removeCallbacksAndMessages(null);
        messageBox.setText(message);
        messageBox.setVisibility(View.VISIBLE);
        messageHandler.postDelayed(() -> messageBox.setVisibility(View.GONE), MESSAGE_TIME);
    }

    @Override
    protected void handleEventUpdateUI(EventUpdateUI eventUpdateUI) {
        switch (eventUpdateUI.element) {
            case TAKE_SNAPSHOT:
                // Stays disabled until a result or a save error, so captures never overlap.
                btnSnapshot.setEnabled(false);
                break;
            case TAKE_SNAPSHOT_RESULT:
                btnSnapshot.setEnabled(true);
                showMessage(eventUpdateUI.result ? R.string.message_snapshot_taken : R.string.snapshot_failed);
                break;
            case SAVE_SNAPSHOT_ERROR:
                btnSnapshot.setEnabled(true);
                showMessage(R.string.snapshot_failed);
                break;
        }
    }

    /** Snapshots only with a camera that opened. */
    @Override
    public void onCameraOpened(boolean success) {
        super.onCameraOpened(success);
        // A camera that failed to open leaves the snapshot button disabled until a later success.
        btnSnapshot.setEnabled(success);
    }

    @Override
    protected void processBatteryEvent() {
        boolean isCritical = BatteryChargerManager.isCritical();
        batteryWarning.setVisibility(BatteryChargerManager.isLow() ? View.VISIBLE : View.GONE);
        batteryWarning.setText(isCritical ? R.string.lvgLowBatteryCritical : R.string.lvgLowBatteryWarning);
        if (isCritical) {
            // Recording stops before the refresh, so the button shows record and is disabled.
            stopRecording();
        }
        updateRecordButton();
    }

    @Override
    protected void resumeRecordingAfterPause() {
        startRecording();
        // Refreshed after the start so the button shows stop.
        updateRecordButton();
    }

    @Override
    protected void setRotationWarningForSdk2(int degr) {
        showRotationWarning(degr);
    }

    @Override
    protected void setRotationWarningForSdk3(int degr) {
        showRotationWarning(degr);
    }

    /** Photos and videos are wanted in landscape: the warning shows while the phone is upright. */
    private void showRotationWarning(int degr) {
        // The angle runs from 0 to 359 degrees: 315–45 is upright and 135–225 upside down. For
        // example 10 and 180 show the warning, 90 and 270 hide it, and an unknown angle hides it.
        boolean upright = degr != OrientationEventListener.ORIENTATION_UNKNOWN
                && (degr < 45 || degr >= 315 || (degr >= 135 && degr < 225));
        rotationWarning.setVisibility(upright ? View.VISIBLE : View.GONE);
    }
}
