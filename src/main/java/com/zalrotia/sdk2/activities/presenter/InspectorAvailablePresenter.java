/*
 * Tracks how long an inspector stays marked as available, keeps that state in the user's stored
 * JSON, and reports it to an InspectorAvailable listener. updateValue sends a set request (id 36)
 * or a delete request (id 37). When the matching NetEvent arrives on the EventBus, the model is
 * rebuilt or ended, saved to the user, and the countdown is restarted. The countdown posts itself
 * every second on a shared static Handler until the end time passes, then reports STOP once.
 * Between a request and its response, the requested period is held in static fields.
 */
package com.zalrotia.sdk2.activities.presenter;

import android.location.Location;
import android.os.Handler;

import androidx.annotation.StringDef;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.log.audit3.AuditUtils;
import com.zalrotia.sdk.log.audit3.JSONAudit;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk2.activities.LvgSelectClaimsActivity;
import com.zalrotia.sdk2.activities.model.InspectorAvailableModel;
import com.zalrotia.sdk2.common.LvgBaseApplication;
import com.zalrotia.sdk2.net.NetEvent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.BaseModel;
import restmodule.models.NetMetaData;

public class InspectorAvailablePresenter implements LifecycleObserver {

    public static final String START = "start";
    public static final String UPDATE = "update";
    public static final String STOP = "stop";

    /**
     * Static, so every presenter instance posts its countdown ticks to this one handler.
     */
    private static Handler handlerInspector = new Handler();
    private InspectorAvailableModel availableModel;
    /**
     * Set by updateValue on START and read when the id 36 response arrives; if no START ran in
     * this process, the values are still 0.
     */
    private static long saveInspectorAvailablePeriod;
    private static int hour;
    private static int minute;
    private Users user;

    private InspectorAvailable inspectorAvailable;

    /**
     * Remembers the previous sendAudit type so that a repeated start can be logged as an update.
     */
    private String lastEvent = null;

    public class EInspectorAvailableTimeIsZero extends Exception {
        /**
         * Constructs a new exception with the specified detail message.
         *
         * @param message the detail message.
         */
        EInspectorAvailableTimeIsZero(String message) {
            super(message);
        }
    }

    public interface InspectorAvailable {
        void onUpdateCounter(@Action String action, InspectorAvailableModel availabilityCount);
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({START, STOP, UPDATE})
    public @interface Action {
    }

    public InspectorAvailablePresenter(InspectorAvailable reloadCounter, Users user) {
        this.inspectorAvailable = reloadCounter;
        this.user = user;

        // If there is no stored JSON, or it parses to null, the check below falls back to a fresh
        // model.
        if (user.getInspectorAvailableJson() != null) {
            Type type = new TypeToken<InspectorAvailableModel>() {
            }.getType();
            availableModel = BaseModel.getGson().fromJson(user.getInspectorAvailableJson(), type);
        }

        if (availableModel == null)
            availableModel = new InspectorAvailableModel();
    }

    /////////////// LIFECYCLE ///////////////

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private void onCreate() {
        startInspectorAvailabilityCount();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onStart() {
        // onStop removes all pending ticks, so the countdown has to be posted again here;
        // registering on the bus lets request responses reach onNewStickyNetEvent.
        startInspectorAvailabilityCount();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onStop() {
        // This clears every pending callback on the static handler, including ticks posted by
        // other instances.
        handlerInspector.removeCallbacksAndMessages(null);
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    /////////////// NETWORK EVENTS ///////////////

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewStickyNetEvent(NetEvent netEvent) {
        final NetMetaData metaData = netEvent.getMetaData();
        Type type = new TypeToken<InspectorAvailableModel>() {
        }.getType();

        // These ids match the NetMetaData ids that updateValue creates; events with any other id
        // are ignored.
        switch (metaData.getRequestId()) {
            // delete inspector availability request
            case 37:
                // An end time of 0 makes getInspectorAvailabilityCount return null, so the restart
                // below takes the expired branch and reports STOP if showMessage is still set.
                availableModel.setEndPeriod(0);
                String jsonDelete = BaseModel.getGson().toJson(availableModel, type);
                user.setInspectorAvailableJson(jsonDelete);
                user.save();

                startInspectorAvailabilityCount();
                break;
            // set inspector availability request
            case 36:
                // For example, with 1h30 stored, the end time is now + 5,400,000 ms.
                final long time = System.currentTimeMillis() + saveInspectorAvailablePeriod;

                availableModel = new InspectorAvailableModel();
                availableModel.setEndPeriod(time);
                // Formats the period as zero-padded hours and minutes, for example 1 and 30 give
                // "01:30".
                availableModel.setPeriod(String.format(Locale.US, "%02d:%02d", hour, minute));
                // Marks the period so that its expiry produces exactly one STOP callback.
                availableModel.setShowMessage(true);
                availableModel.setLocation(LvgLocationManager.getCurrentLocation());

                String jsonSet = BaseModel.getGson().toJson(availableModel, type);
                user.setInspectorAvailableJson(jsonSet);
                user.save();

                startInspectorAvailabilityCount();

                inspectorAvailable.onUpdateCounter(START, getInspectorAvailabilityCount());
                break;
        }
    }

    private void startInspectorAvailabilityCount() {
        // If the period has expired, the listener gets STOP once and then UPDATE with null.
        // Otherwise a runnable reports UPDATE every second and calls this method again when time
        // runs out.
        InspectorAvailableModel availabilityCount = getInspectorAvailabilityCount();
        if (availabilityCount == null) {
            // The flag is cleared and saved before STOP is sent, so later calls report UPDATE with
            // null instead of STOP again.
            if (availableModel.isShowMessage()) {
                availableModel.setShowMessage(false);
                Type type = new TypeToken<InspectorAvailableModel>() {
                }.getType();
                String json = BaseModel.getGson().toJson(availableModel, type);
                user.setInspectorAvailableJson(json);
                user.save();
                inspectorAvailable.onUpdateCounter(STOP, null);
            } else {
                inspectorAvailable.onUpdateCounter(UPDATE, null);
            }
        } else {
            handlerInspector.post(new Runnable() {
                @Override
                public void run() {
                    InspectorAvailableModel inspectorAvailabilityCount = getInspectorAvailabilityCount();
                    inspectorAvailable.onUpdateCounter(UPDATE, inspectorAvailabilityCount);
                    // Reschedules itself only while time remains; the last call falls into the
                    // expired branch above.
                    if (inspectorAvailabilityCount != null)
                        handlerInspector.postDelayed(this, 1000);
                    else
                        startInspectorAvailabilityCount();
                }
            });
        }
    }

    /**
     * Return availabilityCount if available
     *
     * @return InspectorAvailableModel
     */
    public InspectorAvailableModel getInspectorAvailabilityCount() {
        // Worked example: 3,723,500 ms left gives allSeconds 3723, allMinutes 62, hours 1, minutes
        // 2, seconds 3. The shared model itself is updated and returned, not a copy.
        long timeRemaining = availableModel.getEndPeriod() - System.currentTimeMillis();
        if (timeRemaining > 0) {
            final int allSeconds = (int) (timeRemaining / 1000);
            final int allMinutes = allSeconds / 60;
            final int hours = allMinutes / 60;
            final int minutes = allMinutes - hours * 60;
            final int seconds = allSeconds % 60;

            availableModel.setHour(hours);
            availableModel.setMinute(minutes);
            availableModel.setSecond(seconds);

            return availableModel;
        } else {
            return null;
        }
    }


    /**
     * Update value on the backend
     * when you have hours and minutes
     */
    public void updateValue(LvgSelectClaimsActivity activity, @Action String status, int hour, int min) throws EInspectorAvailableTimeIsZero {
        // A zero period is rejected for every status except STOP, which needs no time.
        if (hour == 0 && min == 0 && !STOP.equals(status))
            throw new EInspectorAvailableTimeIsZero("Can't set zero time period");

        // For example, 1h30 gives 90 × 60,000 = 5,400,000 ms, which is sent as 5400 seconds.
        final int millis = ((hour * 60) + min) * 60 * 1000;
        final LvgBaseApplication context = (LvgBaseApplication) activity.getApplicationContext();

        switch (status) {
            case START:
                // Without a current location, START sends nothing and throws nothing.
                Location location = LvgLocationManager.getCurrentLocation();
                if (location != null) {
                    // Held until the id 36 response arrives, where it is used to compute the end
                    // time and the period label.
                    saveInspectorAvailablePeriod = millis;
                    InspectorAvailablePresenter.hour = hour;
                    InspectorAvailablePresenter.minute = min;

                    availableModel.setLocation(location);
                    context.getNet().setInspectorAvailable(new NetMetaData(36, activity.getHashCode()), location, millis / 1000);
                }
                break;
            case STOP:
                context.getNet().deleteInspectorAvailable(new NetMetaData(37, activity.getHashCode()));
                break;
        }
    }

    public LatLng getLocationAsLatLng() {
        Location location = getLocation();
        if (location == null)
            return null;

        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    public Location getLocation() {
        return availableModel.getLocation();
    }

    public Location getNotEmptyLocation() {
        Location location = getLocation();
        // A location at exactly latitude 0 and longitude 0 is treated as having no location.
        if (location == null || (location.getLatitude() == 0 && location.getLongitude() == 0))
            return null;
        return location;
    }

    /**
     * @param type action: start or stop
     * */
    public void sendAudit(String type) {
        // "start" maps to started and any other value maps to stopped; a start that follows a
        // previous start is logged as updated.
        String eventType = START.equals(type) ? "inspector_availability_started" : "inspector_availability_stopped";
        if(type.equals(lastEvent) && START.equals(type)) eventType = "inspector_availability_updated";
        lastEvent = type;
        Audit.add(JSONAudit.create()
                .eventStatus("success")
                .eventType(eventType)
                .level("tenant")
                .objectType("user")
                .objectId(String.valueOf(AuditUtils.getUserId()))
        );
    }
}
