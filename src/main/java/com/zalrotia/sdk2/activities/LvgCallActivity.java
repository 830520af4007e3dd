/*
 * Base for call screens: it keeps the display awake, attaches the headset listener in onStart and
 * detaches it in onStop, and shows the current audio route in the UI. When the screen stops during
 * an active WebRTC call, onStop posts an ongoing-call notification whose PendingIntent reopens the
 * concrete subclass; onStart cancels all notifications again. Call context lives in static fields
 * that startStream reads to open the streaming screen. By default, a GSM phone-call event
 * delivered on the main thread closes the screen.
 */
package com.zalrotia.sdk2.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.LvgStreamActivityPRO;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.helpers.online.stream.WebRTCBaseCall;
import com.zalrotia.sdk.managers.HeadsetManager;
import com.zalrotia.sdk.services.Events.EventPhoneCallState;
import com.zalrotia.sdk.services.notification.Notification;
import com.zalrotia.sdk.services.notification.NotificationByCmd;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.utils.ClaimStatus;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.profile.UserProfile;
import restmodule.models.ticket.TicketDetailed;

public abstract class LvgCallActivity extends LvgAbstractActivity implements WebRTCBaseCall.WebRTCBaseCallCallback {

    protected static final int NOTIFICATION_REQUEST_CODE = 112;

    protected static final int REQ_ID_STREAM_ACTIVITY = 300;

    private static final String TAG = "LvgCallActivity";

    /**
     * Static, so one set of call data is shared by every instance; startStream dereferences claim,
     * so it must be set before that call.
     */
    protected static Claims claim;
    protected static String name;
    protected static String type;
    protected static String phoneToCall;
    protected static TicketDetailed ticketDetailed;
    protected static UserProfile userProfile;

    /**
     * May stay null; setDebugMicAsEnabled checks it before use.
     */
    protected AppCompatButton debugMic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep screen on while in this activity (no timeout)
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        // Pairs with initHeadsetListener in onStart, so the listener is only attached while the
        // screen is visible.
        HeadsetManager.clearHeadsetListener();
        // The notification is posted only while a call is active, so the user has a way back to
        // the hidden call screen.
        if (WebRTCBaseCall.getInstance().isCallActive()) {
            NotificationByCmd.notifyActiveCall(preparePendingIntent(this.getClass()), getString(R.string.app_name), getString(R.string.notification_voip));
        }
        super.onStop();
    }

    protected PendingIntent preparePendingIntent(Class activityClass) {
        // FLAG_IMMUTABLE exists only from API 23, so older devices get FLAG_UPDATE_CURRENT alone.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;

        Intent intent = new Intent(getApplicationContext(), activityClass);
        // REORDER_TO_FRONT brings an existing instance of the class to the front instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 112 plus the same target class give the same PendingIntent, which is
        // updated rather than duplicated on each onStop.
        return PendingIntent.getActivity(getApplicationContext(), NOTIFICATION_REQUEST_CODE, intent, flags);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This also removes the active-call notification posted by onStop once the screen is
        // visible again.
        Notification.cancelAll();
        HeadsetManager.getInstance().initHeadsetListener();
    }

    protected void showErrorAlert(String message, boolean finish) {
        showAlert(getString(R.string.alert), message, finish);
    }

    /**
     * The finish flag is checked in the dialog callback, so the activity ends only after the alert
     * is dismissed; the title may be null.
     */
    protected void showAlert(String title, String message, boolean finish) {
        LvgDialogs.showErrorAlert(this, "call_alert", title, message,
                () -> {
                    if (finish) {
                        finish();
                    }
                }
        );
    }

    protected void updateAudioOutput(ImageView imageView, TextView textView){
        AudioManager manager = (AudioManager) LvgApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        boolean isHeadsetConnected = HeadsetManager.isHeadsetConnected();
        // A wired headset counts at once; a Bluetooth headset counts only if SCO audio is on. For
        // example, Bluetooth connected with SCO off gives false, which selects the speaker icon
        // and text.
        if (!isHeadsetConnected && HeadsetManager.isBluetoothHeadsetConnected()) {
            isHeadsetConnected = manager.isBluetoothScoOn();
        }
        if (!isHeadsetConnected) {
            // Runs on every update where no headset route is found.
            WebRTCBaseCall.revertHeadsetOutputState();
        }
        if (imageView != null) {
            imageView.setImageResource(isHeadsetConnected ? R.drawable.headset_on : R.drawable.speaker_voip_on);
        }
        if (textView != null) {
            textView.setText(isHeadsetConnected ? R.string.headset : R.string.speaker);
        }
    }

    protected void startStream() {
        LvgDisclaimerActivity.backToActivity = LvgStreamActivityPRO.class;
        // The picture tag comes from the static ticketDetailed.
        String pictureTag = ClaimStatus.getPictureTagByClaimDetail(ticketDetailed);
        // Starts with request code 300; the speed test is hidden only when the application type is
        // 5.
        LvgStreamActivityPRO.start(this, REQ_ID_STREAM_ACTIVITY,
                new StreamActivityConf.Builder()
                        .setStreamSdkType(StreamActivityConf.StreamSdkType.SDK3_STREAM)
                        .setUserProfile(userProfile)
                        .setPictureTag(pictureTag)
                        .addFlag(StreamActivityConf.FLAG_IS_OPENED_BY_CALL_SCREEN)
                        .setSpeedTestVisibility(ApplicationType.getApplicationType() == 5 ? View.GONE : View.VISIBLE)
                        .build()
                ,
                claim.getId(), WorkStatus.ONLINE_MODE);
    }

    protected void showInternetConnectionAlert() {
        showAlert(null, getString(R.string.no_internet_connection), true);
    }

    protected static void toLog(String message) {
        Log.d(TAG + " WebRTC " + message);
    }

    protected static void toErrorLog(String message) {
        Log.e(TAG + " WebRTC " + message);
    }

    protected void setDebugMicAsEnabled(boolean isEnabled) {
        if (this.debugMic != null) {
            this.debugMic.setText(isEnabled ? "MIC ENABLED" : "MIC DISABLED");
            this.debugMic.setTextColor(getResources().getColor(isEnabled ? R.color.upload_color_green : R.color.red));
        }
    }

    public void muteMic(View view) {
        WebRTCBaseCall.getInstance().manualMuteMicClicked();
    }

    /**
     * EventBus calls this on the main thread; it delegates so subclasses can override the
     * reaction.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void gsmPhoneCallReceived(EventPhoneCallState receivedCallState) {
        onGSMCallStateEvent(receivedCallState);
    }

    /**
     * The default ends the screen on any call-state event, whatever state it carries.
     */
    protected void onGSMCallStateEvent(EventPhoneCallState receivedCallState) {
       finish();
    }

    protected void stopCall() {

    }

    @Override
    public AppCompatActivity webRTCCallbackActivity() {
        return this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the status bars are restored each time the screen returns.
        showSystemUI();
    }

    protected void showSystemUI() {
        // Only on API 30 and above; older versions leave the window unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(true);
            WindowInsetsController windowInsetsController = getWindow().getInsetsController();
            if (windowInsetsController != null) {
                windowInsetsController.show(WindowInsets.Type.statusBars());
                windowInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
            }
        }
    }
}
