package com.zalrotia.sdk2.geofence;

import android.content.Context;
import android.location.Location;

import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.managers.LvgLocationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Geofences around the claims assigned to the user, by ticket id. The local claim rows carry no
 * coordinates yet, so a fence only marks the claim as watched.
 */
public class GeofenceManager {

    private static GeofenceManager instance;

    private final Map<Integer, Claims> fences = new HashMap<>();

    public static synchronized GeofenceManager getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceManager();
        }
        return instance;
    }

    /**
     * The latest known position of the device, or null.
     */
    public Location lastKnownLocation() {
        return LvgLocationManager.getCurrentLocation();
    }

    /**
     * Watches the claim; a later call for the same ticket replaces the earlier one.
     */
    public synchronized void addGeofence(Claims claims) {
        fences.put(claims.getTicketId(), claims);
    }
}
