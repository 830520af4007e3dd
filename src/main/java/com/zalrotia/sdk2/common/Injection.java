/*
 * Builds the list of runtime permissions to request, adding the ones that exist only on newer
 * Android releases.
 */
package com.zalrotia.sdk2.common;

import android.Manifest;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Injection {
    /**
     * The runtime permissions the app needs: location (claims, geofences, arrival), camera and
     * microphone (capture, streams), phone state (calls during a capture), and from API 31 and 33
     * the Bluetooth headset and notifications.
     */
    public static String[] injectPermissions() {
        // Wrapped in an ArrayList because Arrays.asList is fixed-size and the version checks below
        // append to it.
        List<String> permissions = new ArrayList<>(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE));
        // BLUETOOTH_CONNECT exists from API 31 (S) and POST_NOTIFICATIONS from API 33, so older
        // releases skip asking for them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        return permissions.toArray(new String[0]);
    }
}
