/*
 * Two static helpers: one reads the app's version name from the package manager, the other toggles
 * an activity window's full-screen flag.
 */
package com.zalrotia.sdk2.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.WindowManager;

public final class LvgCommonUtils {

    private LvgCommonUtils() {
    }

    /**
     * The app's versionName, e.g. "1.0".
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The query is for the app's own package, so this checked exception is rethrown
            // unchecked rather than handled.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Shows or hides the status bar (hidden = the window is full screen).
     */
    public static void setStatusBarVisibility(Activity activity, boolean visible) {
        if (visible) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
