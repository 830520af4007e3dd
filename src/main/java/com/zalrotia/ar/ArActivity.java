/*
 * Runs a full-screen AR measuring screen that can also take snapshots and record or stream the
 * session, while ArPresenter holds the logic and calls back into this activity through
 * ArPresenterCallback. The presenter is created before the layout so the online flag from the
 * intent or saved state reaches it first; it then observes the lifecycle together with a battery
 * manager and a phone-call helper. Each scene frame goes to the presenter, which sends back screen
 * coordinates through updatePoint, updateLine and updateAimLine; these keep overlay views in three
 * maps keyed by id. EventBus events on the main thread switch the stream buttons, timer,
 * subscribers bar and battery warning. The need-start-stream-for-AR flag in CommonSingleton is
 * shared by the help screen, onPostResume and onBatteryEvent.
 */
package com.zalrotia.ar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Size;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ar.core.Session;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.Camera;
import com.google.ar.sceneform.FrameTime;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.ux.TransformationSystem;
import com.zalrotia.ar.helpers.ArMathCalculations;
import com.zalrotia.ar.tutorial.ArTutorialAdapter;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.BatteryEvent;
import com.zalrotia.sdk.activities.events.EventHeartbeat;
import com.zalrotia.sdk.activities.events.EventRemoteActivation;
import com.zalrotia.sdk.activities.events.EventStartStream;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventSubscriber;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.adapters.SubscriberAdapter;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.helpers.PhoneEventHelper;
import com.zalrotia.sdk.helpers.ScreenCaptureService;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.helpers.online.stream.WebRTCBaseCall;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.log.audit3.AuditUtils;
import com.zalrotia.sdk.log.audit3.JSONAudit;
import com.zalrotia.sdk.managers.BatteryChargerManager;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.StorageUtils;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk.voip.EventCallState;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.LvgAbstractActivity;
import com.zalrotia.sdk2.activities.LvgIncomingCallActivity;
import com.zalrotia.sdk2.adapters.LvgBaseAdapter;
import com.zalrotia.sdk2.common.VOIPReturn;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.DeepLinkUrlResponse;
import restmodule.net.RestManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as the presenter's view, giving it the AR session, scene, camera and screen size, and
 * drawing its points and lines; the adapter listener closes help, and the phone-event callback
 * passes cellular call state on to the presenter.
 */
public class ArActivity extends LvgAbstractActivity implements ArPresenter.ArPresenterCallback,
        LvgBaseAdapter.OnAdapterClickListener, PhoneEventHelper.IPhoneCallbackEvent
{
    private static final String TAG = "ArActivity" + "Debug";
    /**
     * Used as the key for both the intent extra and the saved-instance flag; when the key is
     * absent it reads as false, which means offline.
     */
    private static final String IS_ONLINE_MODE = "IS_ONLINE_MODE";
    /**
     * Minimum value of the part after the first colon of the timer text, e.g. "00:02" gives 2,
     * which meets this value and marks the stream as started.
     */
    private static final int RECORD_UI_ENABLE_DELAY = 2;
    /**
     * Static and built without a looper argument, so it uses the looper of the thread that loads
     * this class and is shared by every instance; clearMessage removes all of its callbacks.
     */
    private static final Handler msgHandler = new Handler();
    /**
     * Overlay view per point or line id, as added to the AR fragment; whether an id is present
     * decides between creating and moving the view, and a non-empty map makes onBackPressed finish
     * at once.
     */
    private final HashMap<String, View> addedView = new HashMap<>();
    /**
     * Image child per id: the tinted dot for points and the resized line image for lines.
     */
    private final HashMap<String, ImageView> storeImageLineOfEachView = new HashMap<>();
    /**
     * Label per line id, including the aim line's label, so updates can change its text and
     * rotation without searching the view.
     */
    private final HashMap<String, TextView> storeTextLabelOfEachLine = new HashMap<>();
    /**
     * Main-looper handler that holds only the delayed auto-start from onPostResume; onPause
     * removes everything posted on it.
     */
    private final Handler startStreamHandler = new Handler(LvgApplication.getContext().getMainLooper());
    private PhoneEventHelper phoneEventHelper;
    private TextView tvTimer;
    /**
     * Read once in onCreate from the server settings; while true the top bar, focus, cancel, help
     * and timer stay hidden and a snapshot needs a detected plane.
     */
    private boolean isScannningModeEnabled;
    private TextView tvDemonstrationCode;
    private ImageView btnFocus;
    private View vSubscribersTopBar;
    private View btnCancelAll;
    private View btnBack;
    private RelativeLayout btnPhoto;
    private TextView messageBox;
    private TextView batteryWarning;
    private View helpLogo;
    private RecyclerView arHelpRecyclerView;
    private View arHelpViewRoot;
    private ConstraintLayout clArButtonsRoot;
    private View topBarBlock;
    private RelativeLayout btnRecord;
    private LinearLayout llRecordController;
    private ImageView ivAudioStatus;
    private LinearLayout llTimerBox;
    private LinearLayout llDemonstrationCodeBox;
    private ConstraintLayout clDemonstrationCode;
    private ConstraintLayout clRoot;
    private View arFragmentView;
    private View buttonsRoot;
    /**
     * Inert copies shown in place of the real stream controls while those are locked; the root
     * consumes every touch.
     */
    private View fakeButtonsRoot;
    private View fakeStreamButton;
    private View fakeCameraButton;
    private View measurementButtonBox;
    /**
     * Set by a long press and cleared on ACTION_UP or in onStop; only while it is true are touch
     * events forwarded to the presenter.
     */
    private boolean isArButtonsRootLongClicked;
    private ArTutorialAdapter.Navigation mHelperNavigator;
    private SubscriberAdapter subscribersAdapter;
    /**
     * Half of 26 dp in pixels, e.g. 39 px at a density of 3; the presenter reads it through
     * getPointOffset.
     */
    private int pointOffset;
    /**
     * The single aim-line overlay, or null when there is none; updateAimLine creates it on first
     * use and clearAimLine removes it.
     */
    private View mLineAim;
    private LvgArFragment mLvgArFragment;
    private ArPresenter mPresenter;
    /**
     * Computed on the first call to getScreenSize and reused afterwards.
     */
    private Size screenSize;
    /**
     * True for the 2000 ms that a timed message is on screen; while true, showMessageBox and
     * hideMessageBox leave the box alone.
     */
    private boolean isEnabledDelayMessage;
    /**
     * Set in onPause when a WebRTC call is active; onResume finishes the screen if that call has
     * since ended.
     */
    private boolean pausedDuringCall;
    /**
     * Remembers that a critical battery level locked the stream buttons, so they are unlocked only
     * once, when the level recovers.
     */
    private boolean isCriticalBatteryMessageShown;

    /**
     * A null activity starts nothing; the extra is added only for ONLINE_MODE, so any other status
     * opens the screen offline.
     */
    public static void starter(final AppCompatActivity activity, WorkStatus workStatus, StreamActivityConf conf)
    {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, ArActivity.class);
        if (conf != null) {
            conf.attachToIntent(intent);
        }
        if (WorkStatus.ONLINE_MODE == workStatus) {
            Bundle bundle = new Bundle();
            bundle.putBoolean(IS_ONLINE_MODE, true);
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Below API 24 the screen closes before any presenter or layout exists, so no later step
        // runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            finish();
            return;
        }
        // The presenter has to exist before startIntentProcessing, which passes the online flag to
        // it.
        mPresenter = new ArPresenter(this);
        startIntentProcessing(getIntent(), savedInstanceState);

        setContentView(R.layout.activity_ruler);
        // Read before initUi because initUi sets the top bar's visibility from it.
        isScannningModeEnabled = CommonSingleton.getInstance().getServerSetting().isMeasurementsModeAsScanning();
        initUi();

        // dpToPx(26) / 2 uses integer division, so an odd pixel count is rounded down, e.g. 77 px
        // gives 38.
        pointOffset = ArMathCalculations.dpToPx(26) / 2;
        // The presenter, battery manager and phone helper receive lifecycle callbacks in the order
        // they were added.
        getLifecycle().addObserver(mPresenter);
        getLifecycle().addObserver(new BatteryChargerManager());
        phoneEventHelper = new PhoneEventHelper();
        phoneEventHelper.setCallbackActivity(this);
        getLifecycle().addObserver(phoneEventHelper);
        // Called last, when the presenter already knows the mode and the AR fragment and views are
        // set up.
        mPresenter.onCreate();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        startIntentProcessing(intent, null);
    }

    /**
     * Online if either the saved state or the intent says so; onNewIntent passes a null bundle, so
     * a new intent without the extra sets the presenter to offline.
     */
    private void startIntentProcessing(Intent intent, Bundle savedInstanceState)
    {
        boolean isOnlineMode = (savedInstanceState != null && savedInstanceState.getBoolean(IS_ONLINE_MODE, false))
                || (intent != null && intent.getBooleanExtra(IS_ONLINE_MODE, false));
        mPresenter.setOnlineMode(isOnlineMode, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Only true is written; an offline session leaves the key out, and on restore it reads as
        // false.
        if (mPresenter != null && mPresenter.isOnlineModeEnabled()) {
            outState.putBoolean(IS_ONLINE_MODE, true);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public int getPointOffset()
    {
        return pointOffset;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Full-screen mode is applied again each time the window gets focus back, e.g. after a
        // dialog closes.
        if (hasFocus) {
            setFullscreenMode();
        }
    }

    /**
     * On API 28+ the layout extends into display-cutout short edges, and the screen is kept on. On
     * API 30+ only the status bar is hidden and can be shown briefly by a swipe; older versions
     * hide both status and navigation bars with immersive-sticky flags.
     */
    private void setFullscreenMode()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.statusBars());
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        }
    }

    private void initUi()
    {
        mLvgArFragment = (LvgArFragment) getSupportFragmentManager().findFragmentById(R.id.arFragment);
        // Every rendered frame goes through onSceneUpdated to the presenter, which then
        // repositions overlays through the update callbacks.
        mLvgArFragment.getArSceneView().getScene().addOnUpdateListener(this::onSceneUpdated);
        mLvgArFragment.getArSceneView().setLightEstimationEnabled(false);
        arFragmentView = findViewById(R.id.arFragment);

        btnFocus = findViewById(R.id.btnFocus);
        btnFocus.setOnClickListener(this::onFocusButtonClicked);
        btnFocus.setActivated(false);
        btnCancelAll = findViewById(R.id.btnCancelAll);
        btnCancelAll.setOnClickListener(this::onCancelAllButtonClicked);
        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this::onCustomBackButtonPressed);
        initBackButton();
        btnPhoto = findViewById(R.id.btnPhoto);
        btnPhoto.setOnClickListener(this::onPhotoButtonClicked);
        btnFocus.setActivated(true);
        messageBox = findViewById(R.id.message_box);
        helpLogo = findViewById(R.id.helpLogo);
        helpLogo.setOnClickListener(this::onHelpButtonClicked);
        arHelpRecyclerView = findViewById(R.id.arHelpRecyclerView);
        arHelpRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Snaps the help list one page at a time when a fling ends.
        new PagerSnapHelper().attachToRecyclerView(arHelpRecyclerView);
        arHelpViewRoot = findViewById(R.id.arHelpViewRoot);
        clArButtonsRoot = findViewById(R.id.clArButtonsRoot);
        // The touch listener only acts after the long-click listener has set
        // isArButtonsRootLongClicked, so a plain tap goes through to normal handling.
        clArButtonsRoot.setOnTouchListener(this::onScreenTouchListener);
        clArButtonsRoot.setOnLongClickListener(this::onScreenTouchLongClickListener);
        topBarBlock = findViewById(R.id.topBarBlock);
        btnRecord = findViewById(R.id.btnRecord);
        btnRecord.setOnClickListener(this::startRecordClicked);
        llRecordController = findViewById(R.id.llRecordController);
        ivAudioStatus = findViewById(R.id.audio_status);
        llTimerBox = findViewById(R.id.timer_box);
        tvTimer = findViewById(R.id.timer_txt);
        llDemonstrationCodeBox = findViewById(R.id.demo_code_box);
        tvDemonstrationCode = findViewById(R.id.demo_code_txt);
        clDemonstrationCode = findViewById(R.id.clDemonstrationCode);
        clRoot = findViewById(R.id.clRoot);
        batteryWarning = findViewById(R.id.battery_warning);
        buttonsRoot = findViewById(R.id.buttonsRoot);
        fakeStreamButton = findViewById(R.id.dummy_stream_btn);
        fakeCameraButton = findViewById(R.id.dummy_snapshot_btn);
        fakeButtonsRoot = findViewById(R.id.dummyButtonsRoot);
        // Consumes every touch so that nothing under the inert copies reacts while the real
        // buttons are hidden.
        fakeButtonsRoot.setOnTouchListener((v, ev) -> {
            Log.d("fakeButtonsRoot touched!");
            return true;
        });
        measurementButtonBox = findViewById(R.id.measurement_box);
        measurementButtonBox.setOnClickListener(this::measurementButtonBoxClicked);
        topBarBlock.setVisibility(isScannningModeEnabled ? View.GONE : View.VISIBLE);
        initSubscribersRecyclerView();
        updateFonts();
    }

    private void initBackButton()
    {
        // The back label is renamed only when the configuration enables it.
        if (CommonSingleton.getInstance().getLvgConf().isRenameBackButtonEnabled()) {
            TextView textView = findViewById(R.id.back_txt);
            TextFormatterUtils.setNameForBackButton(null, textView, null);
        }
    }

    private void initSubscribersRecyclerView()
    {
        RecyclerView rvSubscribers = findViewById(R.id.rvSubscribers);
        rvSubscribers.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        vSubscribersTopBar = findViewById(R.id.view_subscriber_top_bar);
        subscribersAdapter = new SubscriberAdapter();
        rvSubscribers.setAdapter(subscribersAdapter);
    }

    private void updateFonts()
    {
        // The size is applied with COMPLEX_UNIT_PX, so it is used in pixels as given, without sp
        // scaling; each text view is null-checked before use.
        int textSize = CommonUtils.pxNotScaledByDimension(R.dimen.camera_screen_corner_element_padding_text_size);

        TextView textView = findViewById(R.id.demo_code_txt);
        if (textView != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        textView = findViewById(R.id.timer_txt);
        if (textView != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Coming back after a call that was active at pause and has now ended closes the screen
        // instead of showing it again.
        if (pausedDuringCall && WebRTCBaseCall.getInstance().isCallFree()) {
            finish();
            return;
        }
        canShowInterface(true);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        // A pending auto-start after leaving the help screen: the record button loses its listener
        // and the stream buttons are swapped for the inert copies, so nothing can start a second
        // recording during the 3000 ms wait. The flag is cleared only when the delayed call runs,
        // so if onPause cancels it, the whole sequence repeats on the next resume. The listener
        // comes back when the delayed call runs.
        if (CommonSingleton.getInstance().isNeedStartStreamForAR()) {
            btnRecord.setOnClickListener(null);
            onStartedStream();
            disableStreamButtons(true);
            startStreamHandler.postDelayed(() -> {
                CommonSingleton.getInstance().setNeedStartStreamForAR(false);
                btnRecord.setOnClickListener(this::startRecordClicked);
                startRecordClicked(null);
            }, 3000);
        }
    }

    @Override
    protected void onPause()
    {
        // Cancelling the handler drops a pending auto-start; its flag stays set, so the next
        // resume schedules it again.
        super.onPause();

        startStreamHandler.removeCallbacksAndMessages(null);
        CommonSingleton.getInstance().setManualStoppedRecord(false);
        // Read here so that onResume can tell whether a call that was active at pause has ended.
        pausedDuringCall = WebRTCBaseCall.getInstance().isCallActive();
    }

    @Override
    protected void onStop()
    {
        // Restores visible controls, clears overlays and the long-press state, and marks the AR
        // screen inactive before the presenter stops.
        canShowInterface(true);
        hideMessageBox();
        btnFocus.setEnabled(true);
        clearAll();
        isArButtonsRootLongClicked = false;
        mPresenter.onStop();
        CommonSingleton.getInstance().setArScreenActive(false);
        hideTimerBox();
        super.onStop();
        // The capture service is stopped after super.onStop, whatever the stream state is.
        stopService(new Intent(this, ScreenCaptureService.class));
    }

    /**
     * v can be null when this is called from the onPostResume timer. Checks run in order: free
     * storage, then internet only when starting while online (stopping works offline), then WebRTC
     * availability. Only after these does the button change look and the presenter get the record
     * action.
     */
    private void startRecordClicked(View v)
    {
        Log.d(TAG + " taking measurements video!");

        if (!StorageUtils.checkDeviceLowMemoryLimit()) {
            LvgDialogs.showErrorAlert(this, "DeviceMemoryLimit", "", getString(R.string.lack_free_space), null);
            return;
        }

        if (mPresenter != null && !mPresenter.isRecordingActive() && mPresenter.isOnlineModeEnabled()) {
            if (!CommonUtils.isHasInternetConnection()) {
                LvgDialogs.showErrorAlert(this, "NotInternetConnectionAlert", null, getString(R.string.error_no_network), null);
                return;
            }
        }

        if (mPresenter.isOnlineModeEnabled() && CommonSingleton.isWebRTCDisabled()) {
            LvgDialogs.showErrorAlert(this, TAG + "WebRtcAvailability"
                    , R.string.webrtc_availability_title
                    , R.string.webrtc_availability_message
                    , R.string.webrtc_availability_portal
                    , R.string.webrtc_availability_cancel
                    , new LvgDialogs.OnOkAndCancel()
                    {
                        @Override
                        public void ok()
                        {
                            // Without a selected ticket the dialog's OK does nothing; otherwise
                            // the portal URL for that ticket is fetched and opened with
                            // ACTION_VIEW, and a failed request is ignored.
                            if (Claims.getSelectedCurrentTicket() == null) {
                                return;
                            }
                            RestManager.getTicket().getCustomerPortalUrl(
                                    Claims.getSelectedCurrentTicket().getTicketId(),
                                    new Callback<DeepLinkUrlResponse>() {
                                        @Override
                                        public void success(final DeepLinkUrlResponse resp, final Response response)
                                        {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(resp.getUrl())));
                                        }

                                        @Override
                                        public void failure(final RetrofitError error)
                                        {

                                        }
                                    });
                        }

                        @Override
                        public void cancel()
                        {
                        }
                    });
            return;
        }
        // Stays deactivated until a stream-state event or a denied permission in onActivityResult
        // gives it back its active look.
        btnRecord.setActivated(false);
        btnRecord.setBackgroundResource(R.drawable.camera_on_bg_selector);
        if (mPresenter != null) {
            mPresenter.onStartRecordButtonClicked(this, true);
        }
    }

    /**
     * For a denied screen-record permission, the record button goes back to its idle look. A
     * record button left without its listener gets it back here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (ArPresenter.REQUEST_SCREEN_CAPTURE == requestCode) {
            if (mPresenter != null) {
                mPresenter.permissionRequestResult(requestCode, resultCode, data);
                if (Activity.RESULT_OK != resultCode) {
                    btnRecord.setActivated(true);
                    btnRecord.setBackgroundResource(R.drawable.bg_camera_selector);
                }
            }
            if (!btnRecord.hasOnClickListeners()) {
                btnRecord.setOnClickListener(this::startRecordClicked);
            }
        }
    }

    /**
     * The long press itself counts as ACTION_DOWN for the presenter and is consumed.
     */
    private boolean onScreenTouchLongClickListener(View v)
    {
        isArButtonsRootLongClicked = true;
        mPresenter.onScreenTouchAction(MotionEvent.ACTION_DOWN);
        return true;
    }

    /**
     * MOVE and other actions are consumed while the flag is set but not forwarded; returning false
     * otherwise lets the view handle the touch normally.
     */
    private boolean onScreenTouchListener(View v, MotionEvent event)
    {
        if (mPresenter != null && isArButtonsRootLongClicked) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mPresenter.onScreenTouchAction(MotionEvent.ACTION_DOWN);
                    break;
                case MotionEvent.ACTION_UP:
                    isArButtonsRootLongClicked = false;
                    mPresenter.onScreenTouchAction(MotionEvent.ACTION_UP);
                    break;
            }
            return true;
        }
        return false;
    }

    private void onHelpButtonClicked(View v)
    {
        // A running stream or recording gets the record action, and the flag is set that the help
        // close button, onPostResume and onBatteryEvent read to restart it.
        if (CommonSingleton.getInstance().isStreaming() || CommonSingleton.getInstance().isRecording()) {
            CommonSingleton.getInstance().setNeedStartStreamForAR(true);
            mPresenter.onStartRecordButtonClicked(this, true);
        }
        setHelpAdapter(new ArTutorialAdapter(getHelperNavigator(), mPresenter.isOnlineModeEnabled()));
    }

    /**
     * Created once and reused. Back clamps at the first page, e.g. page 0 stays at 0. Next past
     * the last page closes help, e.g. page 2 of 3 gives 3, which is at least 3. Close first
     * restarts the stream if the flag is still set.
     */
    private ArTutorialAdapter.Navigation getHelperNavigator()
    {
        if (mHelperNavigator == null) {
            mHelperNavigator = new ArTutorialAdapter.Navigation()
            {
                @Override
                public void onBackButtonClicked(int itemPosition)
                {
                    int newPosition = itemPosition - 1;
                    if (newPosition < 0) {
                        newPosition = 0;
                    }
                    arHelpRecyclerView.smoothScrollToPosition(newPosition);
                }

                @Override
                public void onNextButtonClicked(int itemPosition)
                {
                    if (arHelpRecyclerView.getAdapter() == null) {
                        return;
                    }
                    int newPosition = itemPosition + 1;
                    if (newPosition >= arHelpRecyclerView.getAdapter().getItemCount()) {
                        disableHelps();
                    } else {
                        arHelpRecyclerView.smoothScrollToPosition(newPosition);
                    }
                }

                @Override
                public void onCloseButtonClicked()
                {
                    if (CommonSingleton.getInstance().isNeedStartStreamForAR()) {
                        CommonSingleton.getInstance().setNeedStartStreamForAR(false);
                        mPresenter.onStartRecordButtonClicked(ArActivity.this, true);
                    }
                    disableHelps();
                }
            };
        }
        return mHelperNavigator;
    }

    private void onPhotoButtonClicked(View v)
    {
        // In scanning mode a photo needs a detected plane; the checks after this match those of
        // startRecordClicked.
        if (isScannningModeEnabled && !mPresenter.isPlaneDetected()) {
            Toast.makeText(LvgApplication.getContext(), this.getString(R.string.unable_take_picture_without_surface), Toast.LENGTH_LONG).show();
            return;
        }
        Log.d(TAG + " taking snapshot!");

        if (!StorageUtils.checkDeviceLowMemoryLimit()) {
            LvgDialogs.showErrorAlert(this, "DeviceMemoryLimit", "", getString(R.string.lack_free_space), null);
            return;
        }
        if (mPresenter.isOnlineModeEnabled()) {
            if (!CommonUtils.isHasInternetConnection()) {
                LvgDialogs.showErrorAlert(this, "NoInternetConnectionAlert", null, getString(R.string.error_no_network), null);
                return;
            }
        }
        // The enabled state of the photo button works as a lock against a second snapshot;
        // onSnapshotTaken or a TAKE_SNAPSHOT_RESULT event releases it.
        if (btnPhoto.isEnabled()) {
            btnPhoto.setEnabled(false);
            mPresenter.onPhotoButtonClicked();
            // Plane rendering is switched off here and back on in onSnapshotTaken; the 100 ms
            // delay runs processSnapshot after this change.
            mLvgArFragment.getArSceneView().getPlaneRenderer().setEnabled(false);

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                mLvgArFragment.getPlaneDiscoveryController().hide();
                showMessageBox(getString(R.string.message_snapshot_taken));
                mPresenter.processSnapshot(mLvgArFragment, getScreenSize());
            }, 100);
        }
    }

    private void onCustomBackButtonPressed(View v)
    {
        onBackPressed();
    }

    @Override
    public void onBackPressed()
    {
        // The presenter is told first, and the AR view is then detached from the root before the
        // screen closes.
        if (mPresenter != null) {
            mPresenter.onBackButtonClicked();
        }
        if (arFragmentView != null && clRoot != null) {
            clRoot.removeView(arFragmentView);
        }

        // With measurements or help on screen the screen clears them and closes at once; otherwise
        // a spinner shows and the screen closes 500 ms later.
        if ((addedView.size() > 0 || arHelpViewRoot.getVisibility() == View.VISIBLE)) {
            onCancelAllButtonClicked(null);
            disableHelps();
            this.finish();
        } else {
            showSpinnerDialog();
            new Handler(Looper.getMainLooper()).postDelayed(() -> this.finish(), 500);
        }
    }

    /**
     * Each overlay is removed from the fragment before the map is cleared; the image and label
     * maps are cleared even when the fragment is null.
     */
    private void clearAddedView()
    {
        if (addedView.size() > 0 && mLvgArFragment != null) {
            for (Map.Entry<String, View> ent : addedView.entrySet()) {
                mLvgArFragment.removeView(ent.getValue());
            }
            addedView.clear();
        }
        storeImageLineOfEachView.clear();
        storeTextLabelOfEachLine.clear();
        clearAimLine();
    }

    @Override
    public void clearAimLine()
    {
        // Setting the field to null makes the next updateAimLine build a new aim line.
        if (mLineAim != null && mLvgArFragment != null) {
            mLvgArFragment.removeView(mLineAim);
            mLineAim = null;
        }
    }

    @Override
    public void clearAll()
    {
        clearAddedView();
        clearAimLine();
        // Puts the focus button back to its plus icon, not activated.
        setFocusButtonState(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHeartbeatEvent(EventHeartbeat event)
    {
        if (mPresenter != null) {
            mPresenter.onHeartBeatEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventStopStream(final EventStopStream event)
    {
        if (mPresenter != null) {
            mPresenter.onProcessStopEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventToggleStream(final EventToggleStream event)
    {
        if (mPresenter != null) {
            mPresenter.onToggleStreamEvent(event);
        }
    }

    /** The streaming flag is cleared before the record action is invoked. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventStartStream(EventStartStream event)
    {
        if (mPresenter != null) {
            CommonSingleton.getInstance().setStreaming(false);
            mPresenter.onStartRecordButtonClicked(getActivity(), true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUpdateUI(EventUpdateUI event)
    {
        // Elements other than the three handled cases are ignored.
        switch (event.element) {
            case BTN_STREAM:
                processStreamState(event.streamState);
                break;
            case INFO_STREAM:
                // The timer text both unlocks the buttons once it is far enough along and
                // refreshes the shown time; the demonstration code changes only when one is sent.
                enableButtonsByTimer(event.timer);
                showTimerBox(event.timer);
                if (event.code != null) {
                    tvDemonstrationCode.setText(event.code);
                }
                break;

            case TAKE_SNAPSHOT_RESULT:
                // The photo lock is released first: hideMessageBox hides only when it is free.
                btnPhoto.setEnabled(true);
                hideMessageBox();
                break;
        }
    }

    /**
     * Runs only while the record button is not activated and the text has a colon. The part after
     * the first colon is parsed: "00:03" gives 3, which is at least 2, so the stream counts as
     * started; "01:00" gives 0 and changes nothing. A parse failure is caught and printed.
     */
    private void enableButtonsByTimer(String timer)
    {
        if (TextUtils.isEmpty(timer)) {
            return;
        }
        if (!btnRecord.isActivated() && timer.contains(":")) {
            try {
                int t = Integer.parseInt(timer.split(":")[1]);
                if (t >= RECORD_UI_ENABLE_DELAY) {
                    onStartedStream();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void processStreamState(StreamState state)
    {
        // States not listed here leave the controls unchanged.
        switch (state) {
            case NOT_STREAM:
                // The presenter checks the recording state again before the buttons return to
                // idle.
                mPresenter.checkIsRecordingActive();
                onStoppedStream();
                hideTimerBox();
                break;

            case STARTING_STREAM:
                onStartingStream();
                // The wording depends on whether the presenter is in online mode.
                showMessageWithDelay(isOnline() ? "Stream Starting..." : "Recording Started...");
                break;

            case STOPPING_STREAM:
                onStoppingStream();
                hideTimerBox();
                showMessageWithDelay(isOnline() ? "Stopping Stream..." : "Recording Stopped...");
                break;
        }
    }

    private void hideTimerBox()
    {
        // The timer parts become INVISIBLE and keep their layout space, while the
        // demonstration-code parts become GONE.
        llRecordController.setVisibility(View.INVISIBLE);
        llTimerBox.setVisibility(View.INVISIBLE);
        tvTimer.setVisibility(View.INVISIBLE);

        clDemonstrationCode.setVisibility(View.GONE);
        llDemonstrationCodeBox.setVisibility(View.GONE);
        tvDemonstrationCode.setVisibility(View.GONE);
    }

    private void showTimerBox(String timer)
    {
        // In scanning mode the timer never shows, even while recording.
        if (isScannningModeEnabled) {
            hideTimerBox();
            return;
        }
        llRecordController.setVisibility(View.VISIBLE);
        llTimerBox.setVisibility(View.VISIBLE);
        tvTimer.setVisibility(View.VISIBLE);
        tvTimer.setText(timer);
        // The demonstration code is shown only online; offline only its outer container is set to
        // GONE.
        if (mPresenter != null && mPresenter.isOnlineModeEnabled()) {
            clDemonstrationCode.setVisibility(View.VISIBLE);
            llDemonstrationCodeBox.setVisibility(View.VISIBLE);
            tvDemonstrationCode.setVisibility(View.VISIBLE);
        } else {
            clDemonstrationCode.setVisibility(View.GONE);
        }

        ivAudioStatus.setVisibility(View.VISIBLE);
        ivAudioStatus.setImageResource(R.drawable.ic_mic);
        // The mic icon is replaced by the mobile icon while a GSM call is active.
        if (CommonSingleton.getInstance().isGSMCallActive()) {
            ivAudioStatus.setVisibility(View.VISIBLE);
            ivAudioStatus.setImageResource(R.drawable.ic_mobile);
        }
    }

    /**
     * Shows the real stream buttons again and marks recording as on; onPostResume also calls this
     * early so the button looks active during its wait.
     */
    private void onStartedStream()
    {
        enableStreamButtons();

        mPresenter.checkIsRecordingActive();
        btnRecord.setSelected(true);
        btnRecord.setActivated(true);
        btnPhoto.setEnabled(true);
        btnBack.setEnabled(true);
        btnRecord.setBackgroundResource(R.drawable.camera_on_bg_selector);
        audit("started");
    }

    /**
     * Swaps in the inert buttons and locks photo and back until the stream reports started or
     * stopped.
     */
    private void onStartingStream()
    {
        disableStreamButtons(true);
        btnRecord.setActivated(false);
        btnPhoto.setEnabled(false);
        btnBack.setEnabled(false);
        btnRecord.setBackgroundResource(R.drawable.camera_on_bg_selector);
    }

    /**
     * onStart also calls this, so every start of the screen shows idle controls and writes a
     * "stopped" audit entry.
     */
    private void onStoppedStream()
    {
        enableStreamButtons();
        btnRecord.setSelected(false);
        btnRecord.setActivated(true);
        btnPhoto.setEnabled(true);
        btnBack.setEnabled(true);
        btnRecord.setBackgroundResource(R.drawable.bg_camera_selector);
        audit("stopped");
    }

    /**
     * Unlike starting, this leaves the back button and the real stream buttons as they are.
     */
    private void onStoppingStream()
    {
        btnRecord.setSelected(false);
        btnRecord.setActivated(false);
        btnPhoto.setEnabled(false);
        btnRecord.setBackgroundResource(R.drawable.bg_camera_selector);
    }

    private void audit(final String type)
    {
        // The object id is the current user id as a string; type is "started" or "stopped".
        Audit.add(JSONAudit.create()
                .eventStatus("success")
                .eventType(type)
                .level("tenant")
                .objectType("Measurement")
                .objectId(String.valueOf(AuditUtils.getUserId())));
    }

    private void showMessageWithDelay(String msg)
    {
        // Each call posts its own hide after 2000 ms, and nothing cancels an earlier one, so a
        // message shown 1500 ms after another is hidden 500 ms later.
        if (messageBox != null) {
            isEnabledDelayMessage = true;
            messageBox.setText(msg);
            messageBox.setVisibility(View.VISIBLE);
            msgHandler.postDelayed(() -> {
                isEnabledDelayMessage = false;
                messageBox.setText(null);
                messageBox.setVisibility(View.GONE);
            }, 2000);
        }
    }

    private void clearMessage()
    {
        // Removes every pending callback on the shared handler and hides the box at once.
        msgHandler.removeCallbacksAndMessages(null);
        if (messageBox != null) {
            messageBox.setText(null);
            messageBox.setVisibility(View.GONE);
        }
    }

    private void onFocusButtonClicked(View v)
    {
        if (mPresenter != null) {
            mPresenter.onFocusButtonClicked();
        }
    }

    private void onSceneUpdated(FrameTime frameTime)
    {
        if (mPresenter != null) {
            mPresenter.onSceneUpdated(frameTime);
        }
    }

    /**
     * The presenter drops its measurement state before the overlays are removed here.
     */
    private void onCancelAllButtonClicked(View v)
    {
        if (mPresenter != null) {
            mPresenter.onCancelAllButtonClicked();
        }
        clearAll();
        setFocusButtonState(false);
    }

    @Override
    public Session getSession()
    {
        // Each getter below returns null as soon as one link in its chain is missing, so the
        // presenter has to handle a null result.
        if (getArSceneView() != null && getArSceneView().getSession() != null) {
            return getArSceneView().getSession();
        }
        return null;
    }

    @Override
    public ArSceneView getArSceneView()
    {
        if (mLvgArFragment != null && mLvgArFragment.getArSceneView() != null) {
            return mLvgArFragment.getArSceneView();
        }
        return null;
    }

    @Override
    public Scene getScene()
    {
        if (getArSceneView() != null && getArSceneView().getScene() != null) {
            return getArSceneView().getScene();
        }
        return null;
    }

    @Override
    public Camera getCamera()
    {
        if (getScene() != null && getScene().getCamera() != null) {
            return getScene().getCamera();
        }
        return null;
    }

    @Override
    public TransformationSystem getTransformationSystem()
    {
        if (mLvgArFragment != null && mLvgArFragment.getTransformationSystem() != null) {
            return mLvgArFragment.getTransformationSystem();
        }
        return null;
    }

    @Override
    public Size getScreenSize()
    {
        // Computed once from the default display and cached; later display changes do not update
        // it.
        if (screenSize == null) {
            Display display = getWindowManager().getDefaultDisplay();
            Point realSize = new Point();
            display.getSize(realSize);
            screenSize = new Size(realSize.x, realSize.y);
        }
        return screenSize;
    }

    @Override
    public void setFocusButtonState(boolean activated)
    {
        // Activated shows the done icon, otherwise the plus icon.
        btnFocus.setImageResource(activated ? R.drawable.ic_ar_done_selector : R.drawable.ic_ar_plus_selector);
        btnFocus.setActivated(activated);
    }

    @Override
    public void updateAimLine(String id, String text, float x, float y, int lineWidth, float nodeOffsetX, float nodeOffsetY,
                              float rotationLine, float rotationLabel
    )
    {
        // The first call builds the aim line at full width with its pivot and registers its label
        // under id. Later calls shrink the line by a 25 dp point width and clamp it at 0: at a
        // density of 3 the point is 75 px, so 200 gives 125 and 60 gives 0. Pivot and label pivot
        // are set only on creation.
        if (mLvgArFragment == null) {
            return;
        }
        if (mLineAim == null) {
            View defaultAimLine = LayoutInflater.from(getActivity()).inflate(R.layout.default_aim_line, null, false);
            ImageView line = defaultAimLine.findViewById(R.id.line);
            line.getLayoutParams().width = lineWidth;
            line.requestLayout();
            defaultAimLine.setX(x);
            defaultAimLine.setY(y);
            defaultAimLine.setPivotX(nodeOffsetX);
            defaultAimLine.setPivotY(nodeOffsetY);
            defaultAimLine.setRotation(rotationLine);

            mLineAim = defaultAimLine;
            mLvgArFragment.addView(defaultAimLine);

            TextView tvLabel = defaultAimLine.findViewById(R.id.textLabel);
            tvLabel.setVisibility(View.VISIBLE);
            tvLabel.setText(text);
            tvLabel.setPivotX(tvLabel.getMeasuredWidth() / 2);
            tvLabel.setPivotY(tvLabel.getMeasuredHeight() / 2);

            storeTextLabelOfEachLine.put(id, tvLabel);

        } else {
            int pointWidth = ArMathCalculations.dpToPx(25);
            ImageView line = mLineAim.findViewById(R.id.line);
            line.getLayoutParams().width = (lineWidth > pointWidth) ? (lineWidth - pointWidth) : 0;
            line.requestLayout();
            mLineAim.setX(x);
            mLineAim.setY(y);
            mLineAim.setRotation(rotationLine);

            // The label is found by id, so it is updated only if id matches the id used when the
            // aim line was created.
            TextView tvLabel = storeTextLabelOfEachLine.get(id);
            if (tvLabel != null) {
                tvLabel.setText(text);
                tvLabel.setRotation(rotationLabel);
            }
        }
    }

    /**
     * A known id only moves the dot and tints its image with the color resource; a new id inflates
     * the dot at that position with no tint applied.
     */
    @Override
    public void updatePoint(String id, float x, float y, int color)
    {
        if (addedView.containsKey(id)) {
            // View updated position!
            View view = addedView.get(id);
            if (view != null) {
                view.setX(x);
                view.setY(y);

                if (storeImageLineOfEachView.containsKey(id)) {
                    ImageView imageView = storeImageLineOfEachView.get(id);
                    if (imageView != null) {
                        imageView.setBackgroundTintList(getColorStateList(color));
                    }
                }
            }

        } else {
            View defaultPoint = LayoutInflater.from(getActivity()).inflate(R.layout.default_point, null, false);
            defaultPoint.setX(x);
            defaultPoint.setY(y);
            mLvgArFragment.addView(defaultPoint);
            addedView.put(id, defaultPoint);

            ImageView image = defaultPoint.findViewById(R.id.image);
            storeImageLineOfEachView.put(id, image);
        }
    }

    /**
     * A known id gets new width, position, rotation and label text; pivots are set only when the
     * line is first created from default_ar_line.
     */
    @Override
    public void updateLine(String id, float x, float y, int lineWidth, float nodeOffsetX, float nodeOffsetY, float rotationLine, float rotationLabel, String label)
    {
        if (addedView.containsKey(id)) {
            // View updated position!
            final View view = addedView.get(id);
            if (view != null) {
                final ImageView image = storeImageLineOfEachView.get(id);
                if (image != null) {
                    image.getLayoutParams().width = lineWidth;
                    image.requestLayout();
                }
                view.setX(x);
                view.setY(y);
                view.setRotation(rotationLine);

                TextView tvLabel = storeTextLabelOfEachLine.get(id);
                if (tvLabel != null) {
                    tvLabel.setText(label);
                    tvLabel.setRotation(rotationLabel);
                }
            }

        } else {
            View defaultLine = LayoutInflater.from(getActivity()).inflate(R.layout.default_ar_line, null, false);
            ImageView line = defaultLine.findViewById(R.id.line);
            line.getLayoutParams().width = lineWidth;
            line.requestLayout();
            defaultLine.setX(x);
            defaultLine.setY(y);
            defaultLine.setPivotX(nodeOffsetX);
            defaultLine.setPivotY(nodeOffsetY);
            defaultLine.setRotation(rotationLine);

            TextView tvLabel = defaultLine.findViewById(R.id.textLabel);
            tvLabel.setVisibility(View.VISIBLE);
            tvLabel.setText(label);
            // Measured sizes are read before the view is attached, so these pivots use whatever
            // sizes the label has at that point.
            tvLabel.setPivotX(tvLabel.getMeasuredWidth() / 2);
            tvLabel.setPivotY(tvLabel.getMeasuredHeight() / 2);
            mLvgArFragment.addView(defaultLine);
            addedView.put(id, defaultLine);
            storeImageLineOfEachView.put(id, line);
            storeTextLabelOfEachLine.put(id, tvLabel);
        }
    }

    protected void hideMessageBox()
    {
        // Stays visible while the photo lock is held or a timed message is on screen, so the
        // snapshot message lasts until the photo button is enabled again.
        if (messageBox != null && btnPhoto.isEnabled() && !isEnabledDelayMessage) {
            messageBox.setVisibility(View.GONE);
        }
    }

    private void showMessageBox(String msg)
    {
        // Skipped while a timed message is on screen, which keeps priority.
        if (messageBox != null && !isEnabledDelayMessage) {
            messageBox.setText(msg);
            messageBox.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSnapshotTaken()
    {
        // Hides the box whatever the timed-message flag is, then releases the photo lock and turns
        // plane rendering back on.
        messageBox.setVisibility(View.GONE);
        btnPhoto.setEnabled(true);
        mLvgArFragment.getArSceneView().getPlaneRenderer().setEnabled(true);
    }

    @Override
    public void showOrHidePlaneDiscovery(boolean isShown)
    {
        // Showing plane discovery also shows the hint to move the camera; hiding it hides the box
        // only under hideMessageBox's conditions.
        if (mLvgArFragment != null) {
            if (isShown) {
                mLvgArFragment.getPlaneDiscoveryController().show();
                showMessageBox(getString(R.string.change_camera_position));

            } else {
                mLvgArFragment.getPlaneDiscoveryController().hide();
                hideMessageBox();
            }
        }
    }

    /**
     * A null adapter closes help instead. When scrolling stops, the page under the screen center
     * is scrolled into place.
     */
    private void setHelpAdapter(ArTutorialAdapter adapter)
    {
        // Old scroll listeners are removed so reopening help does not stack them; the center point
        // comes from the screen size, not from the list's bounds.
        if (arHelpRecyclerView != null && adapter != null) {
            adapter.setAdapterClickListener(this);
            arHelpViewRoot.setVisibility(View.VISIBLE);
            arHelpRecyclerView.setAdapter(adapter);
            arHelpRecyclerView.clearOnScrollListeners();
            arHelpRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        View centerView = arHelpRecyclerView
                                .findChildViewUnder(getScreenSize().getWidth() / 2, getScreenSize().getHeight() / 2);
                        RecyclerView.LayoutManager layoutManager = arHelpRecyclerView.getLayoutManager();
                        if (centerView != null && layoutManager != null) {
                            arHelpRecyclerView.smoothScrollToPosition(layoutManager.getPosition(centerView));
                        }
                    }
                }
            });

        } else {
            disableHelps();
        }
    }

    /**
     * A click on any help item closes help.
     */
    @Override
    public void onItemClick(int pos)
    {
        disableHelps();
    }

    /**
     * Also clears the visibility that onBackPressed reads to decide whether to close at once.
     */
    private void disableHelps()
    {
        if (arHelpRecyclerView != null) {
            arHelpRecyclerView.setAdapter(null);
        }
        if (arHelpViewRoot != null) {
            arHelpViewRoot.setVisibility(View.GONE);
        }
    }

    /**
     * The back button always follows canShow. In scanning mode the other controls and the timer stay
     * hidden whatever canShow is.
     */
    @Override
    public void canShowInterface(boolean canShow)
    {
        // Scanning mode also hides the timer each time this runs, e.g. from onResume.
        btnBack.setVisibility(canShow ? View.VISIBLE : View.GONE);
        if (isScannningModeEnabled) {
            helpLogo.setVisibility(View.GONE);
            btnFocus.setVisibility(View.GONE);
            btnCancelAll.setVisibility(View.GONE);
            topBarBlock.setVisibility(View.GONE);
            hideTimerBox();
        } else {
            helpLogo.setVisibility(canShow ? View.VISIBLE : View.GONE);
            btnFocus.setVisibility(canShow ? View.VISIBLE : View.GONE);
            btnCancelAll.setVisibility(canShow ? View.VISIBLE : View.GONE);
            topBarBlock.setVisibility(canShow ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void needToDestroyActivity()
    {
        finish();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Cleared again in onStop; controls start in the idle, not-recording state.
        CommonSingleton.getInstance().setArScreenActive(true);
        hideTimerBox();
        onStoppedStream();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBatteryEvent(final BatteryEvent event)
    {
        // While an auto-start is pending, battery events are ignored entirely, so this handler
        // cannot bring back the buttons that onPostResume replaced with inert copies.
        if (CommonSingleton.getInstance().isNeedStartStreamForAR()) {
            return;
        }
        if (mPresenter != null) {
            mPresenter.onBatteryEvent(event);
        }

        boolean isLow = BatteryChargerManager.isLow();
        boolean isCritical = BatteryChargerManager.isCritical();

        // The warning shows for a low level, with the critical text when the level is also
        // critical.
        batteryWarning.setVisibility(isLow ? View.VISIBLE : View.GONE);
        batteryWarning.setText(isCritical ? R.string.lvgLowBatteryCritical : R.string.lvgLowBatteryWarning);

        // A critical level locks the stream buttons and remembers it; the first non-critical event
        // after that unlocks them once, and other events leave the buttons alone.
        if (isCritical) {
            disableStreamButtons(true);
            isCriticalBatteryMessageShown = true;
            return;
        }

        if (isCriticalBatteryMessageShown) {
            isCriticalBatteryMessageShown = false;
            enableStreamButtons();
            return;
        }
    }

    /**
     * true hides the real controls (INVISIBLE) and shows the inert copies, with the fake stream
     * button showing whether recording is active; false reverses this, setting the copies to GONE.
     * mPresenter must already exist.
     */
    public void disableStreamButtons(final boolean disable)
    {
        buttonsRoot.setVisibility(disable ? View.INVISIBLE : View.VISIBLE);
        fakeButtonsRoot.setVisibility(disable ? View.VISIBLE : View.GONE);
        fakeStreamButton.setVisibility(disable ? View.VISIBLE : View.GONE);
        fakeStreamButton.setBackgroundResource(R.drawable.camera_on_bg_selector);
        fakeStreamButton.setActivated(mPresenter.isRecordingActive());

        fakeCameraButton.setVisibility(disable ? View.VISIBLE : View.GONE);
        measurementButtonBox.setEnabled(!disable);
    }

    public void enableStreamButtons()
    {
        disableStreamButtons(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRemoteActivation(EventRemoteActivation event)
    {
        // A remote snapshot request goes through the same checks and lock as a tap on the photo
        // button.
        if (event.takeSnapshotAction) {
            onPhotoButtonClicked(null);
        }
    }

    @Override
    protected void startIncomingCallActivity()
    {
        // Opens the incoming-call screen with no extra configuration.
        LvgIncomingCallActivity.starter(this, null);
    }

    @Override
    protected void onVOIPCallStateEvent(final EventCallState event)
    {
        super.onVOIPCallStateEvent(event);
        // A call the user declined by hand needs no navigation.
        if (isCallManualDecline) {
            return;
        }

        // 4: call terminated, 0: idle
        if (event.state == 4 || event.state == 0) {
            // If VOIPReturn opens the main screen, nothing else happens; otherwise the stored
            // return screen is started in a new, cleared task unless it is this class, in which
            // case openMainScreenSS is used. This screen closes in both cases.
            if (VOIPReturn.openMainScreen(this)) {
                return;
            }
            Class returnActivity = LvgIncomingCallActivity.getReturnActivity();
            if (returnActivity != null && returnActivity != this.getClass()) {
                Intent intent = new Intent(this, LvgIncomingCallActivity.getReturnActivity());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();

            } else {
                VOIPReturn.openMainScreenSS(this);
                finish();
            }
        }
    }

    @Override
    public void cellPhoneChangeState(int state)
    {
        // The cellular call state from PhoneEventHelper is only passed on to the presenter.
        if (mPresenter != null) {
            mPresenter.onProcessPhoneCallStateEvent(state);
        }
    }

    private void measurementButtonBoxClicked(View v)
    {
        // A short vibration, then the same path as the back button.
        CommonUtils.vibrate(15);

        onBackPressed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventSubscriber(EventSubscriber event)
    {
        switch (event.type) {
            case CREATE:
                // A subscriber without a user, or one that arrives while nothing is recording, is
                // ignored; otherwise the subscribers bar takes the place of the top bar.
                if (event.subscriber.getUser() == null) {
                    return;
                }
                if (mPresenter.isRecordingActive()) {
                    topBarBlock.setVisibility(View.GONE);
                    vSubscribersTopBar.setVisibility(View.VISIBLE);

                    subscribersAdapter.addItem(event.id, event.subscriber);
                }
                break;

            case DELETE:
                // A null id clears every subscriber; once the list is empty the top bar comes
                // back, except in scanning mode.
                if (event.id == null) {
                    subscribersAdapter.deleteAll();
                } else {
                    subscribersAdapter.deleteItem(event.id);
                }
                if (subscribersAdapter.isEmpty()) {
                    vSubscribersTopBar.setVisibility(View.GONE);
                    topBarBlock.setVisibility(isScannningModeEnabled ? View.GONE : View.VISIBLE);
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVOIPEventHandler(final CommonSingleton.VOIPStatus event)
    {
        if (mPresenter != null) {
            mPresenter.onVOIPEventHandler(event);
        }
    }

    private boolean isOnline()
    {
        // False when there is no presenter, which gives the offline wording in processStreamState.
        return mPresenter != null && mPresenter.isOnlineModeEnabled();
    }

    @Override
    public AppCompatActivity getActivity()
    {
        // Returns this activity, which is used as the context for inflating overlays and passed to
        // the presenter.
        return this;
    }
}
