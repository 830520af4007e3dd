/*
 * Base activity shared by the SDK screens. Each instance keeps a hash code that survives
 * recreation, and sticky network events are matched against it so each result reaches the screen
 * that asked for it. The instance is registered on EventBus from onStart to onStop, and also
 * unregistered in onDestroy. It receives spinner alerts, tagged NetEvents, VoIP call state and
 * heartbeat events, and connectivity changes. On resume it marks the app as in the foreground,
 * checks for a flagged app version and polls for waiting VoIP calls. It also runs the
 * incoming-call dialog, permission requests and a background fetch of assigned claims, and exposes
 * empty protected hooks for subclasses.
 */
package com.zalrotia.sdk2.activities;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;

import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.activities.events.VoipHeartBeatEvent;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.Settings;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.error.GlobalErrorObserver;
import com.zalrotia.sdk.helpers.PhoneEventHelper;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.services.notification.Notification;
import com.zalrotia.sdk.services.notification.NotificationByCmd;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.ui.SpinnerDialog;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.NetworkUtils;
import com.zalrotia.sdk.utils.PermissionUtil;
import com.zalrotia.sdk.voip.EventCallState;
import com.zalrotia.sdk.voip.VoipController;
import com.zalrotia.sdk.voip.VoipHelper;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.event.NetworkConnectivityChangeEvent;
import com.zalrotia.sdk2.activities.starters.StartAuthActivity;
import com.zalrotia.sdk2.common.Injection;
import com.zalrotia.sdk2.common.LvgBaseApplication;
import com.zalrotia.sdk2.geofence.GeofenceManager;
import com.zalrotia.sdk2.helpers.RxCallable;
import com.zalrotia.sdk2.helpers.Sdk3GlobalErrorObserver;
import com.zalrotia.sdk2.net.Net;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.utils.LvgCommonUtils;
import com.zalrotia.sdk2.utils.LvgSharedPrefs;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.orange_box.storebox.StoreBox;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.NetMetaData;
import restmodule.models.setting.LvgSettings;
import restmodule.models.ticket.Ticket;
import restmodule.net.Rest;

import retrofit.RetrofitError;

@SuppressWarnings("WeakerAccess")
public abstract class LvgAbstractActivity extends AppCompatActivity implements GlobalErrorObserver.Callback {
    private static final int REQUEST_CODE = 251;

    /**
     * Static, so it is shared by every instance: onRequestPermissionsResult on any activity
     * forwards to whichever request was made last.
     */
    private static PermissionUtil.PermissionRequestObject permissionRequest;
    private static final String TAG = LvgAbstractActivity.class.getSimpleName();
    private static final String BUNDLE_IS_SPINNER_SHOWN = "bundleSpinnerShown";
    private static final String BUNDLE_HASH_CODE = "bundleHashCode";
    private ProgressDialog progressDialog;
    /**
     * Key sent in NetMetaData with requests and compared with incoming NetEvents. It is saved in
     * onSaveInstanceState so a recreated screen keeps the same key.
     */
    protected String hashCode;
    /**
     * Set to true when the user declines in the incoming-call dialog, and reset to false each time
     * the dialog is shown again.
     */
    protected boolean isCallManualDecline = false;

    /**
     * Current spinner dialog. It is null when no spinner has been created or after it has been
     * dismissed.
     */
    protected Dialog mDialog;
    private DialogFragment incomingCallFragment;
    private LvgSharedPrefs lvgSharedPrefs;

    /**
     * A random UUID string, so each freshly created screen gets a distinct key.
     */
    public static String generateHashCode(){
        return UUID.randomUUID().toString();
    }

    public String getHashCode() {
        return hashCode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate, while the window's content has not yet been set and the
        // feature can still be chosen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // On recreation the saved key is reused, so sticky NetEvents posted for the earlier
        // instance still match, and the spinner is shown again if it was visible.
        if (savedInstanceState != null) {
            hashCode = savedInstanceState.getString(BUNDLE_HASH_CODE);
            if (savedInstanceState.getBoolean(BUNDLE_IS_SPINNER_SHOWN)) {
                showSpinnerDialog();
            }
        } else {
            hashCode = generateHashCode();
        }

        // These location updates are removed again in onDestroy.
        LvgLocationManager.getInstance().registryLocationUpdates(this);
        GeofenceManager.getInstance(this).lastKnownLocation();

        lvgSharedPrefs = StoreBox.create(getApplicationContext(), LvgSharedPrefs.class);

        // The error observer and the phone event helper are attached to this activity's lifecycle,
        // so they follow its state changes.
        Lifecycle lifecycle = getLifecycle();
        lifecycle.addObserver(new Sdk3GlobalErrorObserver(this));
        lifecycle.addObserver(new PhoneEventHelper());
    }

    protected void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    protected void toast(int resId) {
        toast(getString(resId));
    }

    protected Net getNet() {
        return LvgBaseApplication.getApp(this).getNet();
    }

    protected LvgLocationManager getLocationManager() {
        return LvgLocationManager.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set to true here and false in onPause, so the flag reflects whether some SDK screen is
        // resumed.
        CommonSingleton.getInstance().setIsForeground(true);
        checkWrongAppVersion();
        getActiveVoipCalls();
    }

    @Override
    protected void onPause() {
        CommonSingleton.getInstance().setIsForeground(false);
        super.onPause();
    }

    @Override
    protected void onStart() {
        // Registered before super.onStart, and only once: the isRegistered check prevents
        // registering the same instance twice.
        registerEventBus();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering is guarded, so this call and the second one in onDestroy never conflict.
        unregisterEventBus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LvgLocationManager.getInstance().removeLocationUpdates(this);
        // The spinner and the progress dialog are dismissed on destroy so they do not outlive the
        // activity window.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        dismissProgressDialog();
        unregisterEventBus();
        mDialog = null;
    }

    private void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    protected void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void checkWrongAppVersion() {
        String wrongAppVersionName = CommonSingleton.getInstance().getWrongAppVersionName();
        // The dialog appears only when this build's version name equals the version name stored in
        // the singleton as wrong.
        if (LvgCommonUtils.getVersionName(this).equals(wrongAppVersionName)) {
            LvgDialogs.showWrongVersionProblemDialog(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(BUNDLE_HASH_CODE, hashCode);
        // Spinner visibility is saved together with the key so onCreate can restore both.
        outState.putBoolean(BUNDLE_IS_SPINNER_SHOWN, isSpinnerShowing());
        super.onSaveInstanceState(outState);
    }

    protected void showSpinnerDialog() {
        showSpinnerDialog(null);
    }

    protected void showSpinnerDialog(String message) {
        // A spinner already showing is dismissed first, so at most one is on screen.
        dismissSpinnerDialog();
        // The spinner is not cancelable by back press or by touching outside it; only
        // dismissSpinnerDialog removes it.
        mDialog = new SpinnerDialog(this, message);
        if (mDialog.getWindow() != null) {
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    protected void dismissSpinnerDialog() {
        try {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // The field is cleared even when the dialog was not showing. Exceptions from dismiss
            // are printed and swallowed so callers carry on.
            mDialog = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected boolean isSpinnerShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAnotherEventAlert(EventAlert event) {
        // Only SPINNER_SHOW and SPINNER_HIDE are acted on; other alert types are ignored here.
        switch (event.type) {
            case SPINNER_SHOW:
                showSpinnerDialog();
                break;
            case SPINNER_HIDE:
                dismissSpinnerDialog();
                break;
        }
    }

    /**
     * Because the subscription is sticky, an event posted while this screen was stopped is
     * delivered when it registers again. Only an event whose hash code equals this instance's is
     * removed and handled, and events for other screens stay pending. TextUtils.equals also treats
     * two nulls as equal.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onNewNetEvent(NetEvent event) {
        if (TextUtils.equals(event.getMetaData().getHashCode(), hashCode)) {
            EventBus.getDefault().removeStickyEvent(event);
            onNewStickyNetEvent(event);
        }
    }

    /**
     * Hook that subclasses override to handle network results addressed to this screen.
     */
    protected void onNewStickyNetEvent(NetEvent event) {
    }

    protected void onPermissionGranted(AppCompatActivity activity) {

    }

    public void processErrorAfterMessage(EventAlert event) {
        // A 401 error code sends the user back to sign-in through start().
        if (event.errorCode == 401) {
            start(this);
        }
    }

    public void processErrorBeforeMessage(EventAlert event) {
    }

    /**
     * Clears the saved session, opens the auth screen and finishes the given activity, which is
     * not necessarily this one.
     */
    public void start(AppCompatActivity fromActivity) {
        SessionPrefs.clear();
        StartAuthActivity.runWithoutFlags(fromActivity);
        fromActivity.finish();
    }

    protected void showProgressDialog(String message) {
        dismissProgressDialog();

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            // The field is cleared only when the dialog was showing; a dialog that was created but
            // is not visible keeps its reference.
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public LvgSharedPrefs getLvgSharedPrefs() {
        return lvgSharedPrefs;
    }

    /**
     * Returns silently when there is no internet connection or fine location permission is
     * missing. Otherwise it fetches settings, stores them in the singleton, and also stores them
     * per user when a user with a non-zero id is logged in. Then it fetches tickets, saves each
     * qualifying ticket as a local claim and registers a geofence for it. The work runs on the io
     * scheduler, and the result list is not used by the subscriber.
     */
    protected void getClaimsAssignedToMe() {
        if (!CommonUtils.isHasInternetConnection() ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Observable.fromCallable(new RxCallable.GetSettings())
                .flatMap(new Function<LvgSettings, ObservableSource<List<Ticket>>>() {
                    @Override
                    public ObservableSource<List<Ticket>> apply(LvgSettings setting) {
                        CommonSingleton.getInstance().setServerSetting(setting);
                        Users user = Users.getCurrentUserLogin();
                        if (user != null && user.getUserId() != 0)
                            Settings.updateSetting("user", user.getUserId(), setting);
                        return Observable.fromCallable(new RxCallable.GetTicketsRx());
                    }
                })
                .flatMap(new Function<List<Ticket>, ObservableSource<List<Claims>>>() {
                    @Override
                    public ObservableSource<List<Claims>> apply(List<Ticket> tickets) {
                        List<Claims> claimsList = new ArrayList<>();
                        // An empty ticket list yields an empty claims list without touching the
                        // database.
                        if (tickets.size() != 0) {
                            for (Ticket ticket : tickets) {
                                // A ticket qualifies only if it has an assignment time, is
                                // assigned to the current user and the assignment has not expired;
                                // for example, an expired assignment is skipped.
                                if (ticket.getAssignedAt() != null && ticket.isAssignedToMe() && !ticket.isAssignmentExpired()) {
                                    Claims claims = ticket.toLocalModel(0);
                                    // Claims are marked with assignedToMe = 1 before saving, so
                                    // the stored row records the assignment.
                                    claims.setAssignedToMe(1);
                                    claims.save();
                                    GeofenceManager.getInstance(LvgAbstractActivity.this).addGeofence(claims);
                                    claimsList.add(claims);
                                }
                            }
                        }
                        return Observable.fromCallable(new RxCallable<>(claimsList));
                    }
                })
                .doOnError(e -> {
                    e.printStackTrace();
                    if (e instanceof RetrofitError) {
                        Rest.processUIError((RetrofitError) e, new NetMetaData(18, hashCode));
                    } else {
                        ErrorHandler.getInstance().setError(e, "Fatal error.");
                    }
                })
                // Reported once above; the subscriber does not hear of it again.
                .onErrorResumeNext(Observable.<List<Claims>>empty())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                }, throwable -> {
                    throwable.printStackTrace();
                    ErrorHandler.getInstance().setError(throwable, "Fatal error.");
                });
    }

    protected void checkPermissions(AppCompatActivity activity) {
        // The request is stored statically so onRequestPermissionsResult can forward to it. Any
        // denial calls onPermissionDenied, and only full approval calls onPermissionGranted.
        permissionRequest = PermissionUtil.with()
                    .request(Injection.injectPermissions())
                    .onAnyDenied(denied -> onPermissionDenied(activity))
                    .onAllGranted(() -> onPermissionGranted(activity))
                    .ask(activity);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (permissionRequest != null)
            permissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void onPermissionDenied(AppCompatActivity fromActivity) {
        // Shows an alert whose action finishes the given activity; a null activity does nothing.
        if (fromActivity != null)
            LvgDialogs.showErrorAlert(fromActivity,
                    "AppNeedsSomePermissionsForAWork", "",
                    getString(R.string.need_permissions), fromActivity::finish);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventCallState(EventCallState callState) {
        eventCallState(callState);
    }

    protected void eventCallState(EventCallState eventCallState) {
        // Call states are ignored unless this screen is resumed, so only the screen in front
        // reacts.
        if (Lifecycle.State.RESUMED == getLifecycle().getCurrentState()) {
            switch (eventCallState.state) {
                // State 1 shows the incoming-call view, while states 3 and 4 hide it and stop the
                // ringing. Every state then reaches onVOIPCallStateEvent.
                case 1:
                    // Show the incoming call unless a call is already connected
                    if (2 != VoipController.getCallState()) {
                        // Waiting calls are checked again before the dialog is shown.
                        getActiveVoipCalls();
                        showIncomingCallView();
                    }
                    break;
                case 3:
                case 4:
                    hideIncomingCallView();
                    VoipHelper.playIncomingCallSound(LvgAbstractActivity.this, false);
                    break;
            }
            onVOIPCallStateEvent(eventCallState);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkConnectivityChanged(NetworkConnectivityChangeEvent event) {
        networkConnectivityChanged(event);
    }

    protected void networkConnectivityChanged(NetworkConnectivityChangeEvent event) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVoipHeartBeatEvent(VoipHeartBeatEvent event) {
        // The screen in front asks again.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            getActiveVoipCalls();
        }
    }

    protected void onVOIPCallStateEvent(EventCallState eventCallState) {

    }


    protected void showIncomingCallView() {
        // If a splash activity is configured, a fixed incoming-call notification is posted whose
        // tap reorders the splash screen to the front. The PendingIntent is immutable on API 23
        // and later. FLAG_UPDATE_CURRENT with request code 112 updates an existing matching
        // PendingIntent in place rather than creating a new one.
        Class splashActivityClass = CommonSingleton.getInstance().getLvgConf().getSplashActivityClass();
        if (splashActivityClass != null) {
            Intent welcome = new Intent(getApplicationContext(), splashActivityClass);
            welcome.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            int intentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 112, welcome, intentFlags);
            NotificationByCmd.showIncomingCallFixedStateNotify(resultPendingIntent);
        }
        // Resets the decline flag, starts the ringing sound and then shows the accept or decline
        // dialog.
        isCallManualDecline = false;
        VoipHelper.playIncomingCallSound(LvgAbstractActivity.this, true);
        incomingCallFragment = LvgDialogs.showIncomingCall(LvgAbstractActivity.this, new LvgDialogs.OnOkAndCancel() {
            @Override
            public void ok() {
                // On accept, the view and sound stop and the speaker is switched off. The call
                // screen opens only when there is a network connection; otherwise an alert is
                // shown and the call is stopped with globalStop.
                hideIncomingCallView();
                VoipHelper.playIncomingCallSound(LvgAbstractActivity.this, false);
                VoipController.setSpeakerOn(false);
                if (NetworkUtils.isNetworkConnection(getApplicationContext()))
                    startIncomingCallActivity();
                else {
                    LvgDialogs.showErrorAlert(LvgAbstractActivity.this, "error_alert_abstract_activity", LvgAbstractActivity.this.getString(R.string.alert), LvgAbstractActivity.this.getString(R.string.internet_connection_req), null);
                    hideIncomingCallView();
                    VoipHelper.playIncomingCallSound(LvgAbstractActivity.this, false);
                    VoipController.globalStop();
                }
            }

            @Override
            public void cancel() {
                // On decline, the flag is set first, then the view and sound stop and the decline
                // is sent to the controller.
                isCallManualDecline = true;
                hideIncomingCallView();
                VoipHelper.playIncomingCallSound(LvgAbstractActivity.this, false);
                VoipController.incomingCallDecline();
            }
        });
    }

    protected void startIncomingCallActivity() {
        // The starter receives the concrete subclass of the current screen.
        LvgIncomingCallActivity.starter(LvgAbstractActivity.this, getClass());
    }

    protected void hideIncomingCallView() {
        if (incomingCallFragment != null)
            incomingCallFragment.dismiss();
        // Notifications are cleared even when no dialog fragment was ever shown.
        Notification.cancelAll();

    }

    /**
     * Asks the server for a call waiting for the user (see VoipController). It is called on every
     * resume, on the VoIP heartbeat and before the incoming call view is shown.
     */
    protected void getActiveVoipCalls() {
        VoipController.checkWaitingCalls();
    }

    @Override
    public AppCompatActivity getActivity() {
        return this;
    }

    /**
     * Empty hooks that subclasses may override.
     */
    protected void initViews() {

    }

    protected void initListeners() {

    }

    protected void init() {

    }
}
