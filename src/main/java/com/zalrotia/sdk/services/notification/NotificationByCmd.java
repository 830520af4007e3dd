/*
 * Provides ready-made notification setups for uploads, backups, calls, the upload service,
 * geofences and screen capture, each built through Notification's builder. The notify and show
 * methods post at once; the get methods return the built android.app.Notification without posting
 * it. Every method uses Notification.ID_DEFAULT, so whichever notification is posted last replaces
 * the one before it, and Notification.cancelNotifyById with that id clears any of them. The finish
 * and progress upload notifications and the upload service notification open the splash activity
 * configured in CommonSingleton, through preparePendingIntent.
 */
package com.zalrotia.sdk.services.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;

public class NotificationByCmd {
    private static final String TAG = "NotificationByCmd";
    public static final int NOTIFICATION_REQUEST_CODE = 111;


    /**
     * Decodes the launcher bitmap anew on every call; the result serves as the large icon.
     */
    private static Bitmap getDefaultIcon() {
        return BitmapFactory.decodeResource(LvgApplication.getContext().getResources(), R.drawable.ic_launcher);
    }

    /**
     * Uses the upload channel and the system upload-done icon; tapping it opens the splash
     * activity.
     */
    public static void notifyFinishUpload() {
        Notification.getInstance()
                .setVibrationEnabled(false)
                .setPlaySound(false)
                .setNotifyId(Notification.ID_DEFAULT)
                .setChannelId(Notification.ID_UPLOAD_CHANNEL)
                .setChannelName(Notification.NAME_UPLOAD_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setTitle(LvgApplication.getContext().getString(R.string.sdk_notify_title))
                .setMessage(LvgApplication.getContext().getString(R.string.sdk_notify_message_upload_finish))
                .setPendingIntent(preparePendingIntent(CommonSingleton.getInstance().getLvgConf().getSplashActivityClass()))
                .showNotify();
    }

    /**
     * The message is the upload progress format string filled with batchId, and the bar is
     * determinate: max 20 with progress 5 shows it a quarter full. Calling again with new values
     * updates the same notification in place, because the id does not change.
     */
    public static void notifyProgressUpload(int batchId, int max, int progress) {
        Notification.getInstance()
                .setVibrationEnabled(false)
                .setPlaySound(false)
                .setNotifyId(Notification.ID_DEFAULT)
                .setChannelId(Notification.ID_UPLOAD_CHANNEL)
                .setChannelName(Notification.NAME_UPLOAD_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setTitle(LvgApplication.getContext().getString(R.string.sdk_notify_title))
                .setMessage(String.format(LvgApplication.getContext().getString(R.string.sdk_notify_message_upload_progress), String.valueOf(batchId)))
                .setProgress(max, progress, false)
                .setPendingIntent(preparePendingIntent(CommonSingleton.getInstance().getLvgConf().getSplashActivityClass()))
                .showNotify();
    }

    /**
     * Same content as notifyProgressUpload, but returned instead of posted; build returns null
     * when the notification service is unavailable.
     */
    public static android.app.Notification getForegroundProgressNotify(int batchId, int max, int progress) {
        return Notification.getInstance()
                .setVibrationEnabled(false)
                .setPlaySound(false)
                .setNotifyId(Notification.ID_DEFAULT)
                .setChannelId(Notification.ID_UPLOAD_CHANNEL)
                .setChannelName(Notification.NAME_UPLOAD_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setTitle(LvgApplication.getContext().getString(R.string.sdk_notify_title))
                .setMessage(String.format(LvgApplication.getContext().getString(R.string.sdk_notify_message_upload_progress), String.valueOf(batchId)))
                .setProgress(max, progress, false)
                .setPendingIntent(preparePendingIntent(CommonSingleton.getInstance().getLvgConf().getSplashActivityClass()))
                .build();
    }

    /**
     * Backup notifications set no pending intent, so tapping them opens nothing; autoCancel stays
     * at its default of true.
     */
    public static void notifyFinishBackup() {
        Notification.getInstance()
                .setVibrationEnabled(false)
                .setPlaySound(false)
                .setNotifyId(Notification.ID_DEFAULT)
                .setChannelId(Notification.ID_UPLOAD_CHANNEL)
                .setChannelName(Notification.NAME_UPLOAD_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setTitle(LvgApplication.getContext().getString(R.string.sdk_notify_title))
                .setMessage(LvgApplication.getContext().getString(R.string.sdk_notify_message_backup_finish))
                .showNotify();
    }

    /**
     * Uses its own backup progress format string filled with batchId and, like notifyFinishBackup,
     * carries no tap action.
     */
    public static void notifyProgressBackup(int batchId, int max, int progress) {
        Notification.getInstance()
                .setVibrationEnabled(false)
                .setPlaySound(false)
                .setNotifyId(Notification.ID_DEFAULT)
                .setChannelId(Notification.ID_UPLOAD_CHANNEL)
                .setChannelName(Notification.NAME_UPLOAD_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setTitle(LvgApplication.getContext().getString(R.string.sdk_notify_title))
                .setMessage(String.format(LvgApplication.getContext().getString(R.string.sdk_notify_message_backup_progress), String.valueOf(batchId)))
                .setProgress(max, progress, false)
                .showNotify();
    }

    /**
     * Uses the upload channel and the upload-done icon, with no tap action.
     */
    public static void notifyFailureUpload() {
        Notification.getInstance()
                .setVibrationEnabled(false)
                .setPlaySound(false)
                .setNotifyId(Notification.ID_DEFAULT)
                .setChannelId(Notification.ID_UPLOAD_CHANNEL)
                .setChannelName(Notification.NAME_UPLOAD_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setTitle(LvgApplication.getContext().getString(R.string.sdk_notify_title))
                .setMessage(LvgApplication.getContext().getString(R.string.sdk_notify_message_upload_failure))
                .showNotify();
    }

    /**
     * Ongoing and not auto-cancelled, so it stays until cancelled in code; it is silent, sits on
     * the active-call channel, and a tap sends the caller's pendingIntent.
     */
    public static void notifyActiveCall(PendingIntent pendingIntent, String title, String message) {
        Notification.getInstance()
                .setNotifyId(Notification.ID_DEFAULT)
                .setSmallIcon(R.drawable.call_hangup_press_img)
                .setTitle(title)
                .setMessage(message)
                .setLargeIcon(getDefaultIcon())
                .setVibrationEnabled(false)
                .setPlaySound(false)
                .setOngoing(true)
                .setAutoCancel(false)
                .setLightEnabled(false)
                .setPendingIntent(pendingIntent)
                .setChannelId(Notification.ID_VOIP_CHANNEL_ACTIVE_CALL)
                .setChannelName(Notification.NAME_VOIP_CHANNEL_ACTIVE_CALL)
                .showNotify();
    }

    /**
     * The only helper here that turns on sound, vibration and lights, posted on ID_VOIP_CHANNEL so
     * that on O and later that channel rings. It is ongoing, so it cannot be swiped away, but
     * autoCancel lets a tap dismiss it.
     */
    public static void showIncomingCallNotify(PendingIntent intent) {
        Notification.getInstance()
                .setTitle(LvgApplication.getContext().getString(R.string.app_name))
                .setMessage(LvgApplication.getContext().getString(R.string.incoming_call))
                .setSmallIcon(R.drawable.call_hangup_press_img)
                .setVibrationEnabled(true)
                .setPlaySound(true)
                .setOngoing(true)
                .setAutoCancel(true)
                .setLightEnabled(true)
                .setNotifyId(Notification.ID_DEFAULT)
                .setLargeIcon(getDefaultIcon())
                .setPendingIntent(intent)
                .setChannelId(Notification.ID_VOIP_CHANNEL)
                .setChannelName(Notification.NAME_VOIP_CHANNEL)
                .showNotify();
    }

    /**
     * Same text as showIncomingCallNotify, but silent and on the active-call channel. Because both
     * use ID_DEFAULT, posting this replaces a ringing incoming-call notification with a quiet one
     * that a tap does not dismiss.
     */
    public static void showIncomingCallFixedStateNotify(PendingIntent intent) {
        Notification.getInstance()
                .setNotifyId(Notification.ID_DEFAULT)
                .setSmallIcon(R.drawable.call_hangup_press_img)
                .setTitle(LvgApplication.getContext().getString(R.string.app_name))
                .setMessage(LvgApplication.getContext().getString(R.string.incoming_call))
                .setLargeIcon(getDefaultIcon())
                .setVibrationEnabled(false)
                .setPlaySound(false)
                .setOngoing(true)
                .setAutoCancel(false)
                .setLightEnabled(false)
                .setPendingIntent(intent)
                .setChannelId(Notification.ID_VOIP_CHANNEL_ACTIVE_CALL)
                .setChannelName(Notification.NAME_VOIP_CHANNEL_ACTIVE_CALL)
                .showNotify();
    }

    /**
     * Every caller shares NOTIFICATION_REQUEST_CODE, so two calls for the same activity class
     * return the same PendingIntent, which FLAG_UPDATE_CURRENT updates in place.
     */
    public static PendingIntent preparePendingIntent(Class activityClass) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists from M onward; with it, the wrapped intent cannot be filled in or
        // changed by whoever sends the PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = flags | PendingIntent.FLAG_IMMUTABLE;
        }

        Intent activityIntent = new Intent(LvgApplication.getContext(), activityClass);
        // REORDER_TO_FRONT brings a running instance of the activity to the front instead of
        // starting a second one.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return PendingIntent.getActivity(LvgApplication.getContext(), NotificationByCmd.NOTIFICATION_REQUEST_CODE, activityIntent, flags);
    }

    /**
     * Builds an ongoing, silent notification whose title is the app name plus the is_running text,
     * shown with BigTextStyle. The message says files are uploading when isHaveWifi is true, and
     * otherwise that the upload will resume.
     */
    public static android.app.Notification getNotifyUploadService(boolean isHaveWifi) {
        Context context = LvgApplication.getContext();
        String title = context.getString(R.string.app_name) + " " + context.getString(R.string.is_running);
        String content = context.getString(R.string.content_upload_will_resume);
        if(isHaveWifi) {
            content= context.getString(R.string.files_uploading);
        }

        return Notification.getInstance()
                .setChannelId(Notification.ID_UPLOAD_CHANNEL)
                .setChannelName(Notification.NAME_UPLOAD_CHANNEL)
                .setNotifyId(Notification.ID_DEFAULT)
                .setSmallIcon(R.drawable.status_bar_icon)
                .setTitle(title, true)
                .setMessage(content)
                .setLargeIcon(getDefaultIcon())
                .setVibrationEnabled(false)
                .setPlaySound(false)
                .setOngoing(true)
                .setAutoCancel(false)
                .setLightEnabled(false)
                .setPendingIntent(NotificationByCmd.preparePendingIntent(CommonSingleton.getInstance().getLvgConf().getSplashActivityClass()))
                .build();
    }


    /**
     * Ongoing and not auto-cancelled, so the geofence notice stays until cancelled in code; build
     * sets the ticker only when it is non-null.
     */
    public static void showGeofenceNotify(String title, String message, String ticker, PendingIntent pendingIntent) {
        Notification.getInstance()
                .setChannelId(Notification.ID_GEOFENCE)
                .setChannelName(Notification.NAME_GEOFENCE)
                .setSmallIcon(R.drawable.map_marker_circle)
                .setNotifyId(Notification.ID_DEFAULT)
                .setTitle(title)
                .setMessage(message)
                .setLargeIcon(getDefaultIcon())
                .setTicker(ticker)
                .setPendingIntent(pendingIntent)
                .setVibrationEnabled(false)
                .setPlaySound(false)
                .setOngoing(true)
                .setAutoCancel(false)
                .setLightEnabled(false)
                .showNotify();
    }

    /**
     * Returned, not posted; it shows the app name as a big title over the capture text and has no
     * tap action.
     */
    public static android.app.Notification getScreenCaptureNotification() {
        String appName = LvgApplication.toString(R.string.app_name);
        String content = LvgApplication.toString(R.string.measurement_capturing);

        return Notification.getInstance()
                .setChannelId(Notification.ID_SCREEN_CAPTURE)
                .setChannelName(Notification.NAME_SCREEN_CAPTURE)
                .setNotifyId(Notification.ID_DEFAULT)
                .setSmallIcon(R.drawable.status_bar_icon)
                .setTitle(appName, true)
                .setMessage(content)
                .setLargeIcon(getDefaultIcon())
                .setVibrationEnabled(false)
                .setPlaySound(false)
                .setOngoing(true)
                .setAutoCancel(false)
                .setLightEnabled(false)
                .build();
    }


}
