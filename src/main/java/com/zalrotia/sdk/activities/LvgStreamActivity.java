/*
 * Base for streaming screens that keeps shared stream state in CommonSingleton in step with the
 * activity lifecycle. On resume it marks the stream activity open and in the foreground, registers
 * location updates and records from TelephonyManager whether a GSM call is active; on pause it
 * clears the open and foreground marks. Creation posts an offline-file event and destruction plans
 * an upload job. Subclasses set uiStream, which the protected helpers and the EventBus handlers
 * forward to.
 */
package com.zalrotia.sdk.activities;

import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.helpers.PhotoHelper;
import com.zalrotia.sdk.helpers.ShareHelper;
import com.zalrotia.sdk.helpers.UIStreamWebRTC;
import com.zalrotia.sdk.helpers.online.stream.WebRTCBaseCall;
import com.zalrotia.sdk.log.audit3.mobile.AuditMobileConnectivityLog;
import com.zalrotia.sdk.log.debug.DebugStream;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.services.Events.EventPhoneCallState;
import com.zalrotia.sdk.services.Events.EventPrepareOfflineFiles;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.singletons.CommonSingleton;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class LvgStreamActivity extends LvgBaseActivity {

    /**
     * Stays null until a subclass sets it; only isStreaming checks for null, so the other
     * delegating methods require it to be set.
     */
    public UIStreamWebRTC uiStream = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Posted on every creation, including when the activity is recreated.
        EventPrepareOfflineFiles.postStartProcessFile();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void init() {

    }

    @Override
    protected void onResume() {
        CommonSingleton.getInstance().streamActivityOpen();
        CommonSingleton.getInstance().setIsForeground(true);
        LvgLocationManager.getInstance().registryLocationUpdates(this);

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Off-hook marks a GSM call active and idle clears it; ringing, unknown states or a
            // missing service leave the stored flag unchanged.
            switch (telephonyManager.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    CommonSingleton.getInstance().setGSMCallAsActive(true);
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    CommonSingleton.getInstance().setGSMCallAsActive(false);
                    break;
                default:
                    break;
            }
        }

        // The shared state is updated before super.onResume, so base-class resume logic already
        // sees it.
        super.onResume();
    }

    @Override
    protected void onPause() {
        CommonSingleton.getInstance().streamActivityClose();
        CommonSingleton.getInstance().setIsForeground(false);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The upload job is planned before the base class tears down.
        LvgUploadJobService.planJob();
        super.onDestroy();
    }

    protected void actionShare() {
        // Passes the current streaming state so sharing can depend on whether a stream is live.
        new ShareHelper(this).actionShare(isStreaming());
    }

    protected boolean isStreaming() {
        return uiStream != null && uiStream.isStreaming();
    }

    protected boolean isFlashlight() {
        return uiStream.isFlashlight();
    }

    protected void takePhotoAction(String photoTag, StreamActivityConf conf) {
        // The photo tag is stored under the "PHOTO_TAG" key, and each snapshot request is also
        // written to the connectivity audit log.
        Bundle args = PhotoHelper.makeArgumentsByTag("PHOTO_TAG", photoTag, null);
        uiStream.takePhotoAction(args);
        AuditMobileConnectivityLog.takeSnapshot();
    }

    protected void turnFlashlight(boolean isActive) {
        uiStream.turnFlashlight(isActive);
    }

    public boolean isProcessingSnapshot() {
        return uiStream.isProcessingSnapshot();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventToggleStream(EventToggleStream eventToggleStream) {
        uiStream.toggleStream(eventToggleStream);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventStopStream(EventStopStream events) {
        uiStream.processStopStream(events);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void phoneCallStateReceived(EventPhoneCallState eventPhoneCallState) {
        DebugStream.toLog("phoneCallStateReceived() ");
        // An active WebRTC call takes precedence and is stopped; only without one is a running
        // stream told about the GSM call, and with neither nothing happens beyond the log line.
        if (WebRTCBaseCall.getInstance().isCallActive()) {
            WebRTCBaseCall.getInstance().stopCall();
        } else if (isStreaming()) {
            uiStream.processGSMCall();
        }
    }

}
