/*
 * Holds one latest location fix for the whole process, fed by the GPS and network providers while
 * at least one screen is registered. Screens register and remove themselves. Each registration
 * seeds the fix from the providers' last known locations, each new fix is stored and passed to
 * GeofenceManager, and the static getters read the stored fix from any thread.
 */
package com.zalrotia.sdk.managers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk2.geofence.GeofenceManager;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps the device's latest location fix from the GPS and network providers.
 */
public class LvgLocationManager implements LocationListener {

    /**
     * Updates come at most every 10 s, and only after 10 m of movement.
     */
    private static final long MIN_TIME_MS = 10_000L;
    private static final float MIN_DISTANCE_M = 10f;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private static LvgLocationManager instance;
    /**
     * Static and volatile: it is written on the main looper and read by the static getters on any
     * thread.
     */
    private static volatile Location currentLocation;
    private final LocationManager locationManager =
            (LocationManager) LvgApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
    /** The screens that registered for updates and have not removed them. */
    private final Set<Activity> screens = Collections.newSetFromMap(new WeakHashMap<>());

    public static synchronized LvgLocationManager getInstance() {
        if (instance == null) {
            instance = new LvgLocationManager();
        }
        return instance;
    }

    /**
     * Listens to the enabled providers, starting from their last known fix. Does nothing while
     * the activity holds no location permission.
     */
    @SuppressLint("MissingPermission")
    public void registryLocationUpdates(Activity activity) {
        // Either fine or coarse permission is enough; without both, the screen is not added.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        screens.add(activity);
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                Location last = locationManager.getLastKnownLocation(provider);
                // The newest of the last known fixes wins: a fix with time 5000 replaces one with
                // time 4000, never the other way round.
                if (last != null && (currentLocation == null || last.getTime() > currentLocation.getTime())) {
                    currentLocation = last;
                }
                // Requested with this listener on the main looper; disabled providers are skipped
                // until the next registration.
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
            }
        }
    }

    /** The screen no longer needs updates; they stop when no screen does. */
    public void removeLocationUpdates(Activity activity) {
        screens.remove(activity);
        // Updates stop only when the set is empty after a removal; entries for collected
        // activities drop out of the weak set on their own.
        if (screens.isEmpty()) {
            locationManager.removeUpdates(this);
        }
    }

    /** The latest fix, or null when none is known yet. */
    public static Location getCurrentLocation() {
        return currentLocation;
    }

    public static LatLng getCurrentLocationAsLatLng() {
        Location location = currentLocation;
        // Read once into a local, so a concurrent update cannot change it between the null check
        // and its use.
        return location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix replaces the stored one, with no comparison of time or accuracy.
        currentLocation = location;
        GeofenceManager.getInstance(LvgApplication.getContext()).onLocationChanged(location);
    }

    // Android before 11 has no default bodies for these.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
