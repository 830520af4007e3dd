/*
 * Hosts a Camera2Fragment inside a layout frame and leaves the on-screen reactions to subclasses
 * through abstract hooks for UI events, battery events, rotation warnings and resuming a
 * recording. onCreate adds or finds the fragment, reads the stream config from the intent and
 * starts an orientation listener. onStart then sets fullscreen, checks the idle timeout and wires
 * the fragment callback. Pause and resume pair location updates and the stream-open state in
 * CommonSingleton. Snapshots go through the fragment, are written as files and registered for
 * upload, and are counted in the shared StreamActivityResult that the back press returns to the
 * caller.
 */
package camera2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.lifecycle.Lifecycle;

import com.google.common.base.MoreObjects;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.LvgBaseActivity;
import com.zalrotia.sdk.activities.LvgBasePermissionActivity;
import com.zalrotia.sdk.activities.LvgDummyActivity;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.dummy.StartSelectClaimActivity;
import com.zalrotia.sdk.activities.events.BatteryEvent;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.activities.models.StreamActivityResult;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.helpers.PhoneEventHelper;
import com.zalrotia.sdk.helpers.PhotoHelper;
import com.zalrotia.sdk.managers.BatteryChargerManager;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.LvgSensorManager;
import com.zalrotia.sdk.utils.PermissionUtil;
import com.zalrotia.sdk.utils.StorageUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.common.Injection;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment reports camera opening through Camera2Callback, and PhoneEventHelper reports
 * call-state changes through IPhoneCallbackEvent.
 */
public abstract class Camera2Activity extends LvgBaseActivity implements Camera2Fragment.Camera2Callback,
        PhoneEventHelper.IPhoneCallbackEvent {
    public static final String BUNDLE_STREAM_CONFIG = "BUNDLE_STREAM_CONFIG";
    public static final int BLOCK_SNAPSHOT_DELAY_SECONDS = 1;
    private static final String TAG = Camera2Activity.class.getSimpleName();
    /**
     * Static, so it outlives any one instance. setReturnActivity sets it, and onBackPressed uses
     * it once and then clears it.
     */
    private static Class returnActivity;
    /**
     * Comes from the intent in onCreate and may be replaced in restoreBundle. The orientation
     * listener reads its SDK type on every orientation callback.
     */
    protected StreamActivityConf conf;
    /**
     * Most methods below call this field without a null check. Only stopRecording checks it, and
     * onStart finishes the screen when it is null.
     */
    private Camera2Fragment mCameraFragment;
    private CustomOrientationListener orientationListener;

    private long lastPhotoTime;

    /**
     * Receives the raw OrientationEventListener value, which is 0 to 359 degrees or
     * ORIENTATION_UNKNOWN (-1) when the device lies flat.
     */
    protected abstract void setRotationWarningForSdk3(int degr);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A subclass that returns 0 from either hook closes the screen before the fragment, config
        // or listener exist.
        if(obtainResLayout() == 0 || obtainFrameId() == 0) {
            finish();
            return;
        }
        setContentView(obtainResLayout());
        // On recreation the fragment manager restores the fragment under TAG, so replacing it
        // again would create a second camera fragment; the restored one is looked up instead.
        if (null == savedInstanceState) {
            getSupportFragmentManager().beginTransaction().replace(obtainFrameId(), getCameraFragment(), TAG).commit();
        } else {
            mCameraFragment = (Camera2Fragment) getSupportFragmentManager().findFragmentByTag(TAG);
        }
        // The battery manager is bound to this activity's lifecycle, so it follows its start and
        // stop without explicit calls here.
        getLifecycle().addObserver(new BatteryChargerManager());
        conf = StreamActivityConf.getFromIntent(getIntent());
        // SENSOR_DELAY_UI sets the rate at which onOrientationChanged is delivered while the
        // listener is enabled.
        orientationListener = new CustomOrientationListener(this, SensorManager.SENSOR_DELAY_UI);
        orientationListener.enable();
    }

    /**
     * It starts false, so the first onStart never checks the idle timeout. onStop sets it and
     * stamps the idle start time, and the next onStart compares against that stamp and then resets
     * the flag.
     */
    private boolean checkIdleTime = false;

    @SuppressLint("ObsoleteSdkInt")
    private void setFullscreenMode() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController insetsController =  getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.statusBars());
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void addEventObserver(Lifecycle lifecycle) {
        PhoneEventHelper phoneEventHelper = new PhoneEventHelper();
        phoneEventHelper.setCallbackActivity(this);
        lifecycle.addObserver(phoneEventHelper);
    }

    @Override
    protected void onDestroy() {
        // The listener is stopped before the sensor singleton is released, and the singleton's
        // callback reference is cleared so it no longer points at this activity. A screen closed in
        // onCreate has no listener.
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
        LvgSensorManager.getInstance(getApplicationContext()).onDestroy();
        LvgSensorManager.getInstance(getApplicationContext()).sensorUtilEvents = null;
        // Leaving this screen always ends the demo-flow choice kept in the singleton.
        CommonSingleton.getInstance().setNeedChooseDemoFlow(false);
        super.onDestroy();
    }

    /**
     * Layout and frame hooks for subclasses; returning 0 from either one closes the screen in
     * onCreate.
     */
    protected int obtainResLayout(){
        return R.layout.activity_camera2_default_layout;
    }

    protected int obtainFrameId(){
        return R.id.frame;
    }

    /**
     * Called only on a fresh create. The instance is stored so that onStart can attach the
     * callback to it.
     */
    protected Camera2Fragment getCameraFragment(){
        mCameraFragment = Camera2Fragment.getNewInstance();
        return mCameraFragment;
    }

    public static void setReturnActivity(Class activity) {
        Camera2Activity.returnActivity = activity;
    }

    /**
     * Called on the main thread for every EventUpdateUI posted to the bus, including the snapshot
     * events posted below.
     */
    protected abstract void handleEventUpdateUI(EventUpdateUI eventUpdateUI);
    protected abstract void processBatteryEvent();
    protected abstract void resumeRecordingAfterPause();
    protected abstract void setRotationWarningForSdk2(int degr);

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so updates only arrive while the screen is in
        // the foreground.
        LvgLocationManager.getInstance().registryLocationUpdates(this);
        // Makes the singleton's result, so the snapshots counted below reach the caller.
        CommonSingleton.getInstance().streamActivityOpen();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Checked on every resume, so a permission revoked while the app is away sends the user
        // back to the permission screen.
        if (!PermissionUtil.checkPermissions(this, Injection.injectPermissions())) {
            LvgBasePermissionActivity.starter(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setFullscreenMode();
        // If the screen was stopped long enough to time out, the user is sent to claim selection
        // and this screen closes before the fragment is wired.
        if (checkIdleTime && Camera2Utils.isIdleTimeOut()) {
            StartSelectClaimActivity.start(this);
            finish();
            return;
        } else {
            checkIdleTime = false;
        }
        // mCameraFragment is made by getCameraFragment() or, after a recreation, the restored one;
        // without it the activity finishes.
        if (this.mCameraFragment != null) {
            this.mCameraFragment.setCallback(this);
        } else {
            finish();
        }
    }

    @Override
    protected void onStop() {
        // Before R the immersive flags are left as they are; from R on, the status and navigation
        // bars are shown again when the screen stops.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController insetsController =  getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.show(
                        WindowInsets.Type.statusBars()
                                | WindowInsets.Type.navigationBars());
            }
        }
        checkIdleTime = true;
        // This timestamp is what Camera2Utils.isIdleTimeOut is judged against on the next onStart.
        CommonSingleton.getInstance().getAppSetting().setIdleStartTime(System.currentTimeMillis());
        super.onStop();
    }

    @Override
    protected void onPause() {
        // The fragment pauses first, then sensors and location stop. The upload job is started so
        // saved snapshots are sent, and streamActivityClose pairs with streamActivityOpen in
        // onResume.
        mCameraFragment.onPause();
        LvgSensorManager.getInstance(getApplicationContext()).onPause();
        LvgLocationManager.getInstance().removeLocationUpdates(this);
        LvgUploadJobService.startImmediately(TAG);
        CommonSingleton.getInstance().streamActivityClose();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The result comes from the singleton, or an empty result when none exists. Without a
        // return activity the default back handling finishes the screen with that result set.
        // Otherwise the result is put into an intent for returnActivity, which is cleared so a
        // later instance does not reuse it.
        CommonSingleton.getInstance().clearOfflineDemonstration();
        mCameraFragment.onBackButtonPressed();
        final StreamActivityResult activityResult =
                MoreObjects.firstNonNull(CommonSingleton.getInstance().getStreamActivityResult(), new StreamActivityResult());
        setResult(activityResult.getResultForActivity());
        if(returnActivity == null) {
            super.onBackPressed();
            return;
        }
        this.startActivity(activityResult.putResultToIntent(new Intent(getApplicationContext(), returnActivity)));
        returnActivity = null;
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only a non-null config is saved; restoreBundle falls back to this copy when the intent
        // no longer yields one.
        if(this.conf != null){
            outState.putSerializable(BUNDLE_STREAM_CONFIG, this.conf);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        this.restoreBundle(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The config is read from the intent again. The saved copy is written into the intent only
     * when the intent yields none, so later getFromIntent calls find it, and becomes conf.
     */
    private void restoreBundle(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            this.conf = StreamActivityConf.getFromIntent(this.getIntent());
            StreamActivityConf restored = (StreamActivityConf) savedInstanceState.getSerializable(BUNDLE_STREAM_CONFIG);
            if(this.conf == null && restored != null){
                restored.attachToIntent(this.getIntent());
                this.conf = restored;
            }
        }
    }

    /**
     * When the storage check fails, an alert is shown and no capture is requested. Otherwise a
     * take-snapshot event is posted and the fragment captures. In the callback the photo count
     * rises and the offline demonstration starts before any file is written, so both happen even
     * when a save fails. Both the full file and the preview are written. If either name is null,
     * an error event is posted and no upload record is made. Only when both names are set is the
     * record stored with the caller's index and timestamp, and a success event is posted.
     */
    public void takeSnapshotIfGranted(final String index) {
        Log.d(TAG, "taking snapshot!");

        if (!StorageUtils.checkDeviceLowMemoryLimit()) {
            LvgDialogs.showErrorAlert(this, "DeviceMemoryLimit", "", getString(R.string.lack_free_space), null);
            return;
        }
        EventUpdateUI.postTakeSnapshot();
        takeSnapshot((bytes, timestamp) -> {
            StreamActivityResult activityResult = CommonSingleton.getInstance().getStreamActivityResult() == null ?
                    new StreamActivityResult() : CommonSingleton.getInstance().getStreamActivityResult();
            activityResult.incPhotoCount();
            CommonSingleton.getInstance().startOfflineDemonstration(Claims.getSelectedCurrentTicket());
            final String fileName = PhotoHelper.saveSnapshotFile(Camera2Activity.this, bytes);
            final String fileNameMin = PhotoHelper.saveSnapshotFilePreview(bytes);
            if (fileName == null) {
                EventUpdateUI.postSaveSnapshotError();
                return;
            }
            if (fileNameMin == null) {
                EventUpdateUI.postSaveSnapshotError();
                return;
            }
            UploadFiles.savePhotoAsUploadFile(fileName, 1, fileNameMin, index, timestamp, null, null);
            EventUpdateUI.postTakeSnapshotResult(true);
        });
    }

    /**
     * The fragment hands over the captured image bytes and their timestamp.
     */
    public interface SnapshotCallback {
        void onSnapshotTaken(final byte[] data, final Long timestamp);
    }

    public void takeSnapshot(SnapshotCallback callback) {
        mCameraFragment.takeSnapshot(callback);
    }

    protected void setFlashEnabled(boolean enabled) {
        mCameraFragment.setFlashEnabled(enabled);
    }

    /**
     * ThreadMode.MAIN delivers these events on the main thread whatever thread posted them, so the
     * subclass hooks can touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBatteryEvent(BatteryEvent event) {
        processBatteryEvent();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUpdateUI(EventUpdateUI eventUpdateUI) {
        handleEventUpdateUI(eventUpdateUI);
    }

    public void startRecording() {
        mCameraFragment.prepareRecord();
    }

    /**
     * Unlike startRecording, this tolerates a missing fragment.
     */
    public void stopRecording() {
        if(mCameraFragment != null) mCameraFragment.stopRecord();
    }

    @Override
    public void onCameraOpened(boolean success) {
        if (success && (getLifecycle().getCurrentState() == Lifecycle.State.RESUMED)) {
            LvgDialogs.showResumeRecordingDialog(this, "resume_recording",
                    new LvgDialogs.OnOkAndCancel() {
                        @Override
                        public void ok() {
                            resumeRecordingAfterPause();
                            setFullscreenMode();
                        }

                        @Override
                        public void cancel() {
                            cancelRecordingAfterPause();
                            setFullscreenMode();
                        }
                    });
        }
    }

    /**
     * Subclasses can override this. The default hands the cancel to the fragment.
     */
    protected void cancelRecordingAfterPause() {
        mCameraFragment.cancelRecordingAfterPause();
    }

    @Override
    public void cellPhoneChangeState(int state) {
        // phone states that interrupt an active recording
        if (CommonSingleton.getInstance().isRecording()
                && (state == 0
                || state == 4
                || state == 5)) {
            // The dummy activity is started only while a recording is active; any other state, or
            // no recording, does nothing.
            LvgDummyActivity.starter(this);
        }
    }

    protected boolean isFlashSupported() {
        return mCameraFragment.isFlashSupported;
    }

    /**
     * Being static, it has no implicit outer reference and reaches the activity only through its
     * field. It is enabled in onCreate and disabled in onDestroy.
     */
    private static class CustomOrientationListener extends OrientationEventListener {
        private Camera2Activity activity;

        private CustomOrientationListener(Camera2Activity context, int rate) {
            super(context, rate);
            this.activity = context;
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // While the pitch gauge is active, no rotation warnings are produced.
            if (CommonSingleton.getInstance().isPitchGauge()) {
                return;
            }
            // Both SDK2 types share one hook. Any other type throws on the first orientation
            // callback.
            switch (activity.conf.getStreamSdkType()){
                case SDK2_BASE_STREAM:
                case SDK2_STREAM:
                    activity.setRotationWarningForSdk2(orientation);
                    break;
                case SDK3_STREAM:
                    activity.setRotationWarningForSdk3(orientation);
                    break;
                default:
                    throw new RuntimeException("Stream activity configuration: StreamSdkType must set ");
            }
        }
    }

}
