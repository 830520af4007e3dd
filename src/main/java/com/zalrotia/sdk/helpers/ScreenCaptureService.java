/*
 * Foreground service with no binding: each start command puts it in the foreground with the
 * screen-capture notification, and destroying it takes that notification down.
 */
package com.zalrotia.sdk.helpers;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.zalrotia.sdk.services.notification.Notification;
import com.zalrotia.sdk.services.notification.NotificationByCmd;

/**
 * Foreground service that has to run while the screen is captured through MediaProjection (the
 * AR screen-share stream). Started before the capture, stopped when the AR screen stops.
 */
public class ScreenCaptureService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From API 29 the media-projection foreground type is passed; earlier releases take no
        // type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(Notification.ID_DEFAULT, NotificationByCmd.getScreenCaptureNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(Notification.ID_DEFAULT, NotificationByCmd.getScreenCaptureNotification());
        }
        // If the system kills the process, the service is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes the notification as well as leaving the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
