/*
 * Checks that notifyProgressUpload creates the upload channel and posts one notification on it,
 * with text and progress taken from its arguments. With 3, 20 and 5, the text names batch 3, the
 * progress maximum is 20 and the current progress is 5.
 */
package com.zalrotia.sdk.services.notification;

import android.app.Activity;
import android.app.NotificationManager;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.singletons.CommonSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Upload notifications, posted on their own channel.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationByCmdTest {

    @Test
    public void uploadProgressIsPostedOnTheUploadChannel() {
        // An LvgConf naming a splash activity class is put in CommonSingleton before posting.
        // Nothing else is configured.
        CommonSingleton.getInstance().setLvgConf(new LvgConf.Builder().setSplashActivityClass(Activity.class).build());

        NotificationByCmd.notifyProgressUpload(3, 20, 5);

        NotificationManager manager = LvgApplication.getContext().getSystemService(NotificationManager.class);
        // The channel must exist after the call, so the method creates it rather than relying on
        // an earlier setup.
        assertNotNull(manager.getNotificationChannel(Notification.ID_UPLOAD_CHANNEL));
        List<android.app.Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly one notification must be posted for one progress call.
        assertEquals(1, posted.size());
        android.app.Notification notification = posted.get(0);
        assertEquals(Notification.ID_UPLOAD_CHANNEL, notification.getChannelId());
        assertEquals("Uploading files (batch 3)", notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        assertEquals(20, notification.extras.getInt(android.app.Notification.EXTRA_PROGRESS_MAX));
        assertEquals(5, notification.extras.getInt(android.app.Notification.EXTRA_PROGRESS));
    }
}
