/*
 * Decides after a call whether to restart the app at its configured splash screen. Clearing the
 * existing task makes the splash the only screen. The boolean tells the caller whether any screen
 * was started.
 */
package com.zalrotia.sdk2.common;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.singletons.CommonSingleton;

/**
 * Where to go after a VoIP call ends: the app's main screen, reached through its splash screen,
 * which routes on from there.
 */
public class VOIPReturn {

    /**
     * Opens the main screen in a new task, except in the self-service app (type 5), which goes back
     * to the screen before the call. Returns whether a screen was opened.
     */
    public static boolean openMainScreen(AppCompatActivity activity) {
        // Short-circuits: for type 5 openSplash is never called, so nothing starts and false comes
        // back.
        return ApplicationType.getApplicationType() != 5 && openSplash(activity);
    }

    /** Main screen of the self-service app. */
    public static void openMainScreenSS(AppCompatActivity activity) {
        openSplash(activity);
    }

    private static boolean openSplash(AppCompatActivity activity) {
        Class<?> splash = CommonSingleton.getInstance().getLvgConf().getSplashActivityClass();
        // With no splash class configured, nothing starts and false comes back.
        if (splash == null) {
            return false;
        }
        // NEW_TASK with CLEAR_TASK drops every activity of the old task, so Back cannot return to
        // the call screen.
        activity.startActivity(new Intent(activity, splash).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        return true;
    }
}
