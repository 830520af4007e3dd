/*
 * Wraps NotificationCompat in a fluent builder that collects display options and turns them into
 * an android.app.Notification. Callers get a fresh Build from getInstance and chain setters. They
 * then call showNotify to post the notification under notifyId, or build to receive it without
 * posting. On Android O and later, build also creates the channel named by channelId from the same
 * options; on older versions, sound, vibration and lights are set on the notification itself. The
 * static cancel methods remove posted notifications through the system NotificationManager.
 */
package com.zalrotia.sdk.services.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk2.R;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class Notification {

    public static final int ID_DEFAULT = 777;

    public static final String ID_VOIP_CHANNEL = "ID_VOIP_CHANNEL_1";
    public static final String NAME_VOIP_CHANNEL = "Incoming Call Notify";

    public static final String ID_VOIP_CHANNEL_ACTIVE_CALL = "ID_VOIP_CHANNEL_ACTIVE_CALL_1";
    public static final String NAME_VOIP_CHANNEL_ACTIVE_CALL = "Outgoing Call Notify";

    public static final String ID_UPLOAD_CHANNEL = "ID_UPLOAD_CHANNEL_1";
    public static final String NAME_UPLOAD_CHANNEL = "Upload Service Notify";

    public static final String ID_GEOFENCE = "Zalrotia_geofence_ID";
    public static final String NAME_GEOFENCE = "Geofence Notify";

    public static final String ID_SCREEN_CAPTURE = "ID_SCREEN_CAPTURE";
    public static final String NAME_SCREEN_CAPTURE = "Measurement capturing";


    /**
     * Build is an inner class and needs an enclosing Notification, so a throwaway outer instance
     * is created. Each call returns a new Build with default options, so settings never carry over
     * from one notification to the next.
     */
    public static Build getInstance() {
        return new Notification().getBuilder();
    }

    public Build getBuilder() {
        return new Build();
    }

    /**
     * Removes every notification this app has posted.
     */
    public static void cancelAll() {
        Context context = LvgApplication.getContext();
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancelAll();
        }
    }

    /**
     * Every helper in NotificationByCmd posts under ID_DEFAULT, so passing that id clears
     * whichever of them is showing.
     */
    public static void cancelNotifyById(int notifyId) {
        Context context = LvgApplication.getContext();
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(notifyId);
        }
    }

    public class Build {
        /**
         * Posting again with the same id replaces the earlier notification; -1 is used when
         * setNotifyId is never called.
         */
        private int notifyId = -1;
        /**
         * 0 means no icon was set, and build then leaves the builder's small icon unset.
         */
        private int smallIcon = 0;
        private Bitmap largeIcon;
        private boolean isPlay = false;
        private boolean isShowNotificationBadge;
        private String ticker;
        private String title;
        private String message;
        private List<NotificationCompat.Action> actions = new ArrayList<>();
        // Progress
        private boolean isHasProgress = false;
        private int max;
        private int progress;
        private boolean indeterminate;
        private PendingIntent pendingIntent;
        /**
         * True by default, so tapping the notification dismisses it unless a caller turns this
         * off.
         */
        private boolean isAutoCancel = true;
        private boolean isLightsEnabled = false;
        private boolean isVibrationEnabled = false;
        private boolean isOngoing = false;
        private boolean isBigTitle;

        //oreo changes
        private String channelId;
        /**
         * On O and later, channelId names the channel that build creates and posts to, and
         * channelName is the label users see for it in system settings.
         */
        private String channelName;


        public Build isShowNotificationBadge(boolean showNotificationBadge) {
            isShowNotificationBadge = showNotificationBadge;
            return this;
        }

        public Build setVibrationEnabled(boolean vibrationEnabled) {
            isVibrationEnabled = vibrationEnabled;
            return this;
        }

        public Build setLargeIcon(Bitmap largeIcon) {
            this.largeIcon = largeIcon;
            return this;
        }

        public Build setTicker(String ticker) {
            this.ticker = ticker;
            return this;
        }

        public Build setOngoing(boolean ongoing) {
            isOngoing = ongoing;
            return this;
        }

        public Build setAutoCancel(boolean autoCancel) {
            isAutoCancel = autoCancel;
            return this;
        }

        public Build setNotifyId(int notifyId) {
            this.notifyId = notifyId;
            return this;
        }

        public Build setSmallIcon(int smallIcon) {
            this.smallIcon = smallIcon;
            return this;
        }

        public Build setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * When isBigTitle is true, build shows the title through BigTextStyle with the message as
         * the expandable text.
         */
        public Build setTitle(String title, boolean isBigTitle) {
            this.title = title;
            this.isBigTitle = isBigTitle;
            return this;
        }

        public Build setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * With indeterminate false, max 10 and progress 3 show the bar three tenths full.
         */
        public Build setProgress(int max, int progress, boolean indeterminate) {
            this.isHasProgress = true;
            this.max = max;
            this.progress = progress;
            this.indeterminate = indeterminate;
            return this;
        }

        public Build setPlaySound(boolean isPlay) {
            this.isPlay = isPlay;
            return this;
        }

        /**
         * Actions accumulate in call order and each becomes one button; a Build offers no way to
         * remove one.
         */
        public Build addAction(int icon, String title, PendingIntent intent) {
            actions.add(new NotificationCompat.Action(icon, title, intent));
            return this;
        }

        public Build setPendingIntent(PendingIntent pendingIntent) {
            this.pendingIntent = pendingIntent;
            return this;
        }

        public Build setLightEnabled(boolean enabled) {
            this.isLightsEnabled = enabled;
            return this;
        }

        public Build setChannelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        public Build setChannelName(String channelName) {
            this.channelName = channelName;
            return this;
        }

        public Build isBigTitle(boolean isBigTitle) {
            this.isBigTitle = isBigTitle;
            return this;
        }

        /**
         * Builds the notification and posts it under notifyId.
         */
        public void showNotify() {

            Context context = LvgApplication.getContext();
            NotificationManager mNotificationManager =   (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Without the notification service, nothing is posted and no error is raised.
            if (mNotificationManager == null) {
                return;
            }

            mNotificationManager.notify(notifyId, build());
        }

        /**
         * Builds the notification without posting it; use showNotify to post it.
         * @return Notification obj, or null when the notification service is unavailable
         */
        public android.app.Notification build() {
            Context context = LvgApplication.getContext();
            // Builds an android.resource URI from the package name and the raw incoming_call
            // resource id; it is used only when isPlay is set.
            Uri alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.incoming_call);
            int lightColor = Color.argb(255, 255, 170, 0);
            // The first value is the delay before vibrating, then on and off times alternate: nine
            // values give four 500 ms pulses after a 500 ms wait, 4.5 s in all.
            long[] vibratePattern = new long[]{500, 500, 500, 500, 500, 500, 500, 500, 500};

            NotificationManager mNotificationManager =   (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager == null) {
                return null;
            }

            // On O and later, the channel rather than the builder decides sound, vibration, lights
            // and badge. createNotificationChannel with an id that already exists keeps that
            // channel's earlier sound, vibration and light settings. The first build for a
            // channelId therefore fixes them, and different options given later for the same id do
            // not take effect.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                // VISIBILITY_PUBLIC shows the full content on the lock screen.
                notificationChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
                notificationChannel.enableVibration(isVibrationEnabled);
                notificationChannel.setVibrationPattern(isVibrationEnabled? vibratePattern : null);
                if(isPlay) {
                    // Ringtone usage with FLAG_AUDIBILITY_ENFORCED asks the system to keep this
                    // sound audible.
                    notificationChannel.setSound(alarmSound, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED).build());
                } else {
                    // Passing null removes the channel's default sound, so the channel is silent.
                    notificationChannel.setSound(null,null);
                }
                notificationChannel.enableLights(isLightsEnabled);
                notificationChannel.setShowBadge(isShowNotificationBadge);
                notificationChannel.setLightColor(lightColor);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }

            // channelId is passed on every version; the compat builder uses it only on O and
            // later.
            NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context, channelId);
            notifyBuilder.setDefaults(android.app.Notification.DEFAULT_LIGHTS);
            notifyBuilder.setContentText(message);
            notifyBuilder.setAutoCancel(isAutoCancel);
            // isOngoing true keeps the notification from being swiped away.
            notifyBuilder.setOngoing(isOngoing);
            notifyBuilder.setVibrate(isVibrationEnabled ? vibratePattern : null);

            if (ticker != null) {
                notifyBuilder.setTicker(ticker);
            }

            if(title != null) {
                // With a big title, the title is set only on the style, and the message appears
                // both as the content text and as the expanded big text.
                if(isBigTitle) {
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    bigTextStyle.setBigContentTitle(title);
                    bigTextStyle.bigText(message);
                    notifyBuilder.setStyle(bigTextStyle);
                } else {
                    notifyBuilder.setContentTitle(title);
                }
            }

            if (pendingIntent != null) {
                notifyBuilder.setContentIntent(pendingIntent);
            }

            if(smallIcon !=0) {
                notifyBuilder.setSmallIcon(smallIcon);
            }

            if(largeIcon !=null) {
                notifyBuilder.setLargeIcon(largeIcon);
            }

            if (isPlay) {
                notifyBuilder.setSound(alarmSound);
            }

            // Blinks lightColor on for 500 ms and off for 500 ms; below O, these builder settings
            // and setSound and setVibrate decide the alerts, because no channel exists there.
            if(isLightsEnabled) {
                notifyBuilder.setLights(lightColor, 500, 500);
            }

            if(actions.size() > 0) {
                for (NotificationCompat.Action action: actions) {
                    notifyBuilder.addAction(action);
                }
            }

            if(isHasProgress) {
                notifyBuilder.setProgress(max, progress, indeterminate);
            }

            // Returns the finished notification without posting it.
            return notifyBuilder.build();
        }
    }
}
