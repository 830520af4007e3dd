/*
 * Reads and writes one offline-mode flag in a private preferences file.
 */
package com.zalrotia.sdk.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrotia.sdk.LvgApplication;

/**
 * Report settings of this device, in the "REPORT_SETTINGS" file.
 */
public class ReportSettingsStore {

    private static final String KEY_OFFLINE_MODE = "offline_mode_enabled";

    /** Reports are built from the photos on the device instead of the server's copies. */
    public static boolean isOfflineModeEnabled() {
        // False until it is set.
        return prefs().getBoolean(KEY_OFFLINE_MODE, false);
    }

    public static void setOfflineModeEnabled(boolean enabled) {
        // apply writes to disk in the background, while the value in memory changes at once.
        prefs().edit().putBoolean(KEY_OFFLINE_MODE, enabled).apply();
    }

    private static SharedPreferences prefs() {
        return LvgApplication.getContext().getSharedPreferences("REPORT_SETTINGS", Context.MODE_PRIVATE);
    }
}
