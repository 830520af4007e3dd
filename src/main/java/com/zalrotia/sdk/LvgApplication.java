/*
 * Application subclass that keeps a static reference to itself, so static helpers can reach the
 * application context, string and color resources and typed system services from anywhere. On
 * create it plans the upload job and observes the process lifecycle. Each move of the whole app to
 * foreground or background then updates the shared app-state handler and, when a user id is known,
 * adds an audit event. Two static helpers reset the cloud clients and the camera or streaming
 * state kept in the common singleton.
 */
package com.zalrotia.sdk;

import android.app.Application;
import android.content.Context;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.log.audit3.AuditUtils;
import com.zalrotia.sdk.log.audit3.JSONAudit;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.helpers.AppStateChangeHandler;

import javax.annotation.Nullable;

public class LvgApplication extends Application implements LifecycleObserver {

    private static LvgApplication lvgApplication;
    /**
     * Android builds the Application instance before other components, so getContext works after
     * this; before it lvgApplication is null.
     */
    public LvgApplication() {
        lvgApplication = this;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public static Context getContext() {
        return lvgApplication.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Plans the upload job on each process start, then subscribes to the process lifecycle, so
        // the ON_START and ON_STOP handlers below fire for the whole app rather than per activity.
        LvgUploadJobService.planJob();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public static String toString(int resId) {
        return getContext().getString(resId);
    }

    public static void clearAwsSettings() {
        CommonSingleton.getInstance().setAwsAuditClient(null);
        CommonSingleton.getInstance().setAwsUploadClient(null);
    }

    public static void clearCameraSettings() {
        CommonSingleton.getInstance().clearOfflineDemonstration();
        CommonSingleton.getInstance().setDemonstration(null);
        CommonSingleton.getInstance().setStreaming(false);
        CommonSingleton.getInstance().setRecording(false);
    }

    public static int toColor(int resId) {
        return ContextCompat.getColor(getContext(), resId);
    }

    @Nullable
    public static <T> T getService(Class<T> service, String tag) {
        Object manager = getContext().getSystemService(tag);
        // Returns null when the system service is missing or of another type, instead of throwing
        // ClassCastException.
        if(service.isInstance(manager)) {
            return service.cast(manager);
        }
        return null;
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        AppStateChangeHandler.getInstance().setAppInBackground(true);
        audit("application_closed");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        AppStateChangeHandler.getInstance().setAppInBackground(false);
        audit("application_opened");
    }

    /**
     * Send application activity audit.
     * @param type (application_opened, application_closed)
     */
    private void audit(String type) {
        try {
            // Audits only when a user id is known; any exception is printed and dropped, so the
            // lifecycle callbacks never fail because of auditing.
            if(AuditUtils.getUserId() != null) {
                Audit.add(JSONAudit.create()
                        .eventStatus("success")
                        .eventType(type)
                        .level("tenant")
                        .objectType("user")
                        .objectId(String.valueOf(AuditUtils.getUserId())));
            }
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

}
