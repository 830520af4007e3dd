/*
 * Runs a WebRTC bandwidth test on a full-screen page, shows the measured quality and stores a
 * matching stream quality mode in the shared CommonSingleton. Each onResume rebuilds views,
 * listeners and a fresh WebRTCSpeedTest, then resets the screen; onPause stops the test and resets
 * it again. The progress view's status callback drives the start and complete panels and writes
 * audit records, while the test's result listener maps the measured video bandwidth onto LD, MD or
 * HD. The flags isSpeedTestInterrupted and isStreamError are shared by both callbacks to choose
 * between the cancelled, failed and finished displays. Losing connectivity, reported through
 * EventBus, stops the run and rebuilds it.
 */
package com.zalrotia.sdk.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.speedtest.LvgSpeedTestResult;
import com.zalrotia.sdk.activities.speedtest.SpeedTestProgressView;
import com.zalrotia.sdk.activities.speedtest.WebRTCSpeedTest;
import com.zalrotia.sdk.helpers.online.quality.StreamQualityMode;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.log.audit3.AuditUtils;
import com.zalrotia.sdk.log.audit3.JSONAudit;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk.voip.EventCallState;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.event.NetworkConnectivityChangeEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LvgSpeedTestActivity extends LvgBaseActivity {

    private final static String TAG = LvgSpeedTestActivity.class.getSimpleName() + " WebRTC ";

    /**
     * Set by onError and cleared by onStart; while true, onFinish skips the bandwidth mapping so
     * the insufficient-bandwidth result written by onError is kept.
     */
    private boolean isStreamError = false;

    private TextView tvResultTxt, tvStatusText, tvBackTxt, tvStartBtnTxt, tvOrangeTxt, tvGreenTxt, tvStatusResultTxt;

    private View vStartBtn, vBackBtn, iBackBtn;

    private SpeedTestProgressView vSpeedTestProgress;

    private View vBottomGreenView, vBottomOrangeView, mainView;

    private WebRTCSpeedTest webRTCSpeedTest;

    /**
     * Set by stopTest and cleared by setDefaultButtonsState; it decides whether a completed run is
     * shown and audited as a cancel or as a finished test, and which panel onError reveals.
     */
    private boolean isSpeedTestInterrupted = false;

    /**
     * Started for a result so the caller can receive RESULT_OK with the FORCE_CLOSE_KEY extra sent
     * from onCallStateChanged.
     */
    public static void start(AppCompatActivity activity, int requestCode) {
        Intent intent = new Intent(activity, LvgSpeedTestActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features and fullscreen flags are set before the content view is attached, as
        // Android requires for requestWindowFeature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speedtest);
    }

    @Override
    protected void initViews() {
        mainView = findViewById(R.id.main_view);
        tvResultTxt = findViewById(R.id.result_txt);
        tvStatusText = findViewById(R.id.status_txt);
        tvBackTxt = findViewById(R.id.back_txt);
        tvStartBtnTxt = findViewById(R.id.start_btn_txt);

        tvOrangeTxt = findViewById(R.id.test_network_con);
        tvGreenTxt = findViewById(R.id.test_complete);
        tvStatusResultTxt = findViewById(R.id.status_result_txt);

        vStartBtn = findViewById(R.id.start_btn);
        vBackBtn = findViewById(R.id.btnBack);
        iBackBtn = findViewById(R.id.back_img);
        vBottomGreenView = findViewById(R.id.bottom_green_panel);
        vBottomOrangeView = findViewById(R.id.bottom_orange_panel);

        vSpeedTestProgress = findViewById(R.id.speed_test_view);

        TypefaceUtils.setTypeface(R.string.typeface_avenir_next_ltpro_demi, tvStartBtnTxt, tvBackTxt);
        TypefaceUtils.setTypeface(R.string.typeface_avenir_next_ltpro_medium, tvStatusText, tvResultTxt);
        TypefaceUtils.setTypeface(R.string.typeface_avenir_next_ltpro_medium_cn, tvOrangeTxt, tvGreenTxt);

        initBackButton();
    }

    private void initBackButton() {
        // Relabels the back button only when the shared configuration enables renaming.
        if (CommonSingleton.getInstance().getLvgConf().isRenameBackButtonEnabled())
            TextFormatterUtils.setNameForBackButton(null, tvBackTxt, null);
    }

    @Override
    protected void init() {
        // Called from onResume, so every resume attaches a new status callback and replaces the
        // WebRTCSpeedTest that onPause stopped.
        vSpeedTestProgress.setOnTestStatusCallback(new SpeedTestCallback());

        webRTCSpeedTest = new WebRTCSpeedTest(this, vSpeedTestProgress, new WebRTCSpeedTest.OnResultListener() {
            @Override
            public void onStart() {
                isStreamError = false;
            }

            @Override
            public void onError(String errorText) {
                isStreamError = true;
                vBottomOrangeView.setVisibility(View.INVISIBLE);
                // An uninterrupted failure shows the green finished panel; an interrupted one
                // hides the result lines and shows the status text instead.
                if(!isSpeedTestInterrupted) vBottomGreenView.setVisibility(View.VISIBLE);
                else visibleResult(false);

                // A failed run is reported like the lowest bandwidth band, which also stores
                // LD_MODE.
                setBadInternetConnection();
            }

            @Override
            public void onFinish(final LvgSpeedTestResult testResult) {
                toLog(testResult.toString());

                // After an error the bandwidth is only logged, so the failure text is not
                // overwritten by a quality label.
                if(!isStreamError)
                    determineQuality(testResult.videoBandwidth);
            }
        });
    }

    @Override
    protected void onResume() {
        // Views must be looked up before listeners and init use them, and the reset runs last
        // because it touches those fields.
        initViews();
        initListeners();
        init();
        setDefaultButtonsState();
        super.onResume();
    }

    private void setDefaultButtonsState() {
        tvStatusText.setText(R.string.speedtest_testing_network_connectivity);
        vBottomOrangeView.setVisibility(View.VISIBLE);
        tvResultTxt.setVisibility(View.GONE);
        tvStatusResultTxt.setVisibility(View.GONE);
        tvStatusText.setVisibility(View.GONE);
        vBottomGreenView.setVisibility(View.GONE);
        vStartBtn.setVisibility(View.VISIBLE);
        vStartBtn.setEnabled(true);
        // Clearing the flag lets the next run's completion count as a finished test rather than a
        // cancel.
        isSpeedTestInterrupted = false;
    }

    @Override
    protected void onPause() {
        // stopTest sets the interrupted flag and detaches the progress callback; the reset right
        // after clears the flag again for the next run.
        stopTest();
        setDefaultButtonsState();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void initListeners() {
        vStartBtn.setOnClickListener(view -> startButtonClicked());

        vBackBtn.setOnClickListener(view -> onBackPressed());
    }

    private void startButtonClicked() {
        // Without a connection the test is not started, and the dialog's OK does nothing, so the
        // start button stays visible and enabled.
        if (CommonUtils.isHasInternetConnection()) {
            vBottomOrangeView.setVisibility(View.INVISIBLE);
            vStartBtn.setVisibility(View.GONE);
            visibleResult(false);
            vStartBtn.setEnabled(false);
            // The button is disabled before starting so a second tap cannot launch another run.
            webRTCSpeedTest.start();
        }
        else {
            LvgDialogs.showInternetProblemDialog(LvgSpeedTestActivity.this, new LvgDialogs.OnOk() {
                @Override
                public void ok() {

                }
            });
        }
    }

    /**
     * Writes a successful tenant-level Speedtest audit entry for the current user id; callers pass
     * "start", "stop" or "cancel".
     */
    private void createAuditRecord(String auditEventType) {
        Audit.add(JSONAudit.create()
                .eventStatus("success")
                .eventType(auditEventType)
                .level("tenant")
                .objectType("Speedtest")
                .objectId(String.valueOf(AuditUtils.getUserId())));
    }

    /**
     * Maps bits per second to a band: below 250000 is insufficient (LD_MODE), 250000 to 399999 is
     * LD, 400000 to 599999 is SD (MD_MODE), and 600000 or more is HD. For example, 450000 passes
     * the first two checks, matches the third, logs the SD label with "450000 bps" and stores
     * MD_MODE.
     */
    private void determineQuality(long testResult) {
        String qualityResult;

        if (testResult < 250000) {
            qualityResult = getString(R.string.speedtest_insufficient_bandwidth) + " " + testResult + " bps";
            setBadInternetConnection();

        } else if (testResult >= 250000 && testResult < 400000) {
            qualityResult = getString(R.string.speedtest_ld) + " " + testResult + " bps";
            setLowInternetConnection();

        } else if (testResult >= 400000 && testResult < 600000) {
            qualityResult = getString(R.string.speedtest_sd) + " " + testResult + " bps";
            setMiddleInternetConnection();
            
        } else if (testResult >= 600000) {
            qualityResult = getString(R.string.speedtest_hd) + " " + testResult + " bps";
            setHighInternetConnection();
            
        } else {
            qualityResult = getString(R.string.speedtest_insufficient_bandwidth) + " " + testResult + " bps";
            setBadInternetConnection();
        }

        // The label built here is only logged; the on-screen text comes from the
        // set*InternetConnection methods.
        toLog(qualityResult);
    }

    private void setUnexpectedError() {
        // Writes the views directly, unlike the other setters, so it must run on the main thread.
        tvResultTxt.setText(R.string.speedtest_insufficient_bandwidth);
        tvStatusResultTxt.setText(R.string.speedtest_check_network_settings);

        CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.LD_MODE);
    }

    private void setBadInternetConnection() {
        // Text updates are posted with runOnUiThread because these setters are reached from the
        // test's result listener; the quality mode is stored right away on the calling thread.
        runOnUiThread(() -> {
            tvResultTxt.setText(R.string.speedtest_insufficient_bandwidth);
            tvStatusResultTxt.setText(R.string.speedtest_check_network_settings);
        });

        CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.LD_MODE);
    }

    private void setLowInternetConnection() {
        runOnUiThread(() -> {
            tvResultTxt.setText(R.string.speedtest_ld);
            tvStatusResultTxt.setText(R.string.speedtest_streaming_available);
        });

        CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.LD_MODE);
    }

    private void setMiddleInternetConnection() {
        runOnUiThread(() -> {
            tvResultTxt.setText(R.string.speedtest_sd);
            tvStatusResultTxt.setText(R.string.speedtest_streaming_available);
        });

        CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.MD_MODE);
    }

    private void setHighInternetConnection() {
        runOnUiThread(() -> {
            tvResultTxt.setText(R.string.speedtest_hd);
            tvStatusResultTxt.setText(R.string.speedtest_streaming_available);
        });

        CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.HD_MODE);
    }

    /**
     * The result lines and the progress status text are exclusive: true shows the result, false
     * shows the status.
     */
    private void visibleResult(boolean isVisible) {
        tvResultTxt.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        tvStatusResultTxt.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        tvStatusText.setVisibility(isVisible ? View.GONE : View.VISIBLE);
    }

    private void stopTest() {
        // The flag is raised before stopping so that any onError or completion reported for this
        // run is treated as an interruption.
        isSpeedTestInterrupted = true;
        webRTCSpeedTest.stop();
        tvStatusText.setText(R.string.speedtest_stopping);
        // Detaching the callback means a new one must be attached by init before another run
        // reports progress.
        vSpeedTestProgress.setOnTestStatusCallback(null);
    }

    @Override
    protected void onCallStateChanged(EventCallState eventCallState) {
        super.onCallStateChanged(eventCallState);
        // When the call state is 0, the screen closes with RESULT_OK and FORCE_CLOSE_KEY set to
        // true.
        if (eventCallState.state == 0) {
            Intent data = new Intent();
            data.putExtra("FORCE_CLOSE_KEY", true);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Static so other speed-test classes can log under this activity's tag.
     */
    public static void toLog(String message) {
        Log.d(TAG + " " + message);
    }

    public static void toErrorLog(String message) {
        Log.e(TAG + " " + message);
    }

    /**
     * Receives start and completion from the progress view; each handler posts to the UI thread
     * because the calling thread is not fixed.
     */
    private class SpeedTestCallback implements SpeedTestProgressView.OnTestStatusCallback {
        @Override
        public void onTestStatusStart() {
            runOnUiThread(() -> {
                createAuditRecord("start");
                vBottomOrangeView.setVisibility(View.INVISIBLE);
                vStartBtn.setVisibility(View.GONE);
                visibleResult(false);
                vStartBtn.setEnabled(false);
            });
        }

        @Override
        public void onTestStatusComplete() {
            runOnUiThread(() -> {
                // An interrupted run is audited as "cancel" and returns to the orange panel;
                // otherwise it is audited as "stop" and the green panel shows the result.
                if(isSpeedTestInterrupted) {
                    createAuditRecord("cancel");
                    vBottomOrangeView.setVisibility(View.VISIBLE);
                    vBottomGreenView.setVisibility(View.INVISIBLE);
                    visibleResult(false);
                }
                else {
                    createAuditRecord("stop");
                    vBottomOrangeView.setVisibility(View.INVISIBLE);
                    vBottomGreenView.setVisibility(View.VISIBLE);
                    visibleResult(true);
                }
            });
        }
    }

    /**
     * Acts only when the connection is gone: it shows an alert, stops the run, resets the screen
     * and calls init to attach a fresh callback and test, since stopTest detached the old
     * callback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkConnectivityChanged(NetworkConnectivityChangeEvent event) {
        if (!CommonUtils.isHasInternetConnection()) {
            LvgDialogs.showErrorAlert(this,
                    "LvgSpeedTestActivity-NoInternetConnectionAlert",
                    null,
                    getString(R.string.no_internet_connection),
                    null);

            stopTest();
            setDefaultButtonsState();
            init();
        }
    }

}
