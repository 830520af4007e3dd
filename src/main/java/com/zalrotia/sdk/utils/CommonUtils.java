/*
 * Static helpers for device and app facts, each reading through the application context. They
 * cover connectivity, ids, package data, screen configuration, dimension conversion and vibration.
 * Only getDeviceUUID keeps state, in a private preferences file, and it is synchronized so the id
 * is created once.
 */
package com.zalrotia.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.TypedValue;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.beans.ConnectionInfo;

import java.util.UUID;

/**
 * Device and application facts, read through the application context.
 */
public class CommonUtils {

    /**
     * Preferences file and key for the installation id. Changing either makes a new id on the next
     * call.
     */
    private static final String PREFS = "lvg_device";
    private static final String KEY_UUID = "installation_uuid";

    private static Context context() {
        return LvgApplication.getContext();
    }

    /**
     * Delegates to NetworkUtils with the application context.
     */
    public static boolean isHasInternetConnection() {
        return NetworkUtils.isNetworkConnection(context());
    }

    public static boolean isInternetDisabled() {
        return !isHasInternetConnection();
    }

    public static String getAndroidUid() {
        // ANDROID_ID as given by Settings.Secure, read from the system each call.
        return Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Random id made on first use and kept for as long as the app stays installed. */
    public static synchronized String getDeviceUUID() {
        // synchronized, so two first calls cannot both find no id and store different ones.
        SharedPreferences prefs = context().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // apply() writes to disk asynchronously; the value is already in the in-memory
            // preferences, so later calls see it at once.
            prefs.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }

    public static String getAppName() {
        return context().getApplicationInfo().loadLabel(context().getPackageManager()).toString();
    }

    public static PackageInfo getAppInfo() {
        try {
            // Flags 0 request the basic package info only, with no activities or signatures.
            return context().getPackageManager().getPackageInfo(context().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The running app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }

    public static String getDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /** "landscape" or "portrait". */
    public static String getOrientation() {
        return context().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? "landscape" : "portrait";
    }

    /** "tablet" from a smallest width of 600 dp on, "phone" below. */
    public static String getDeviceType() {
        // Uses the smallest width, so the answer does not change with rotation: 600 dp or more is
        // "tablet", 599 is "phone".
        return context().getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "phone";
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /** Type name of the active network ("WIFI", "MOBILE", ...), "NONE" when not connected. */
    public static ConnectionInfo getConnectionInfo() {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which is mapped to "NONE"
        // along with a network that is not connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return new ConnectionInfo(info != null && info.isConnected() ? info.getTypeName() : "NONE");
    }

    /**
     * Pixel size of a dimension resource without the user's font scale: an sp dimension is
     * converted as if it were dp.
     */
    public static int pxNotScaledByDimension(int dimenRes) {
        Resources resources = context().getResources();
        TypedValue value = new TypedValue();
        resources.getValue(dimenRes, value, true);
        // Takes the unit bits out of the packed complex value, to tell sp from other units.
        int unit = (value.data >> TypedValue.COMPLEX_UNIT_SHIFT) & TypedValue.COMPLEX_UNIT_MASK;
        if (unit != TypedValue.COMPLEX_UNIT_SP) {
            return resources.getDimensionPixelSize(dimenRes);
        }
        // Treats the sp value as dp, so font scale is ignored. For example, 14sp at density 2.0
        // gives 28 px even with a larger system font.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                TypedValue.complexToFloat(value.data), resources.getDisplayMetrics()));
    }

    public static void vibrate(int ms) {
        Vibrator vibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
        // VibrationEffect exists from API 26 on; older devices use the deprecated duration
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(ms);
        }
    }
}
