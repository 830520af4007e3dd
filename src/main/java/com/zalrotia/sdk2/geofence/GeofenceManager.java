/*
 * Keeps a process-wide map of claims that have coordinates and checks each location fix against
 * them by straight-line distance. The first fix within 200 m of a claim triggers one notification
 * that opens the splash screen. The set of arrived tickets lives only in memory, so a new process
 * may notify again. Both methods lock the instance, so adding fences and checking fixes never
 * overlap.
 */
package com.zalrotia.sdk2.geofence;

import android.content.Context;
import android.location.Location;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.services.notification.NotificationByCmd;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Geofences around the claims assigned to the user, by ticket id. A location fix inside a fence
 * shows the arrival notification once per claim.
 */
public class GeofenceManager {

    /** The radius of a claim's fence, in metres. */
    private static final float RADIUS_M = 200f;

    private static GeofenceManager instance;

    /**
     * Keyed by ticket id, so re-adding a claim replaces its entry. No method here removes one.
     */
    private final Map<Integer, Claims> fences = new HashMap<>();
    /**
     * Tickets already notified; Set.add returning false is what stops repeat notifications.
     */
    private final Set<Integer> arrived = new HashSet<>();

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
     * Watches the claim; a later call for the same ticket replaces the earlier one. A claim
     * without a location has no fence.
     */
    public synchronized void addGeofence(Claims claims) {
        if (claims.getLatitude() != null && claims.getLongitude() != null) {
            // Claims without a latitude or longitude are skipped, so the distance call below never
            // unboxes null.
            fences.put(claims.getTicketId(), claims);
        }
    }

    /**
     * Shows the arrival notification for each fence the fix is inside of, the first time only.
     */
    public synchronized void onLocationChanged(Location location) {
        // A reused output array: distanceBetween writes the distance in metres into element 0.
        float[] distance = new float[1];
        for (Claims claims : fences.values()) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    claims.getLatitude(), claims.getLongitude(), distance);
            // Order matters: arrived.add runs only inside the radius, so a claim outside it is not
            // marked. Example: a first fix 150 m away notifies, and a later fix 50 m away does
            // not.
            if (distance[0] <= RADIUS_M && arrived.add(claims.getTicketId())) {
                NotificationByCmd.showGeofenceNotify(LvgApplication.toString(R.string.geofence_arrival_title),
                        LvgApplication.getContext().getString(R.string.geofence_arrival_message, claims.getTicketId()), null,
                        NotificationByCmd.preparePendingIntent(CommonSingleton.getInstance().getLvgConf().getSplashActivityClass()));
            }
        }
    }
}
