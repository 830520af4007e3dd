/*
 * Plain data holder for one availability period, filled and read through its getters and setters
 * and serialised field by field. The location goes in and out only as a Location, through
 * setLocation and getLocation. These split it into two nullable Double fields and rebuild it from
 * them.
 */
package com.zalrotia.sdk2.activities.model;

import android.location.Location;

/**
 * Inspector availability, stored as JSON on the user: when the period ends, the period chosen
 * ("HH:MM"), the location sent and the time remaining. The location is kept as two numbers so it
 * survives Gson.
 */
public class InspectorAvailableModel {

    private long endPeriod;
    private String period;
    private boolean showMessage;
    private Double latitude;
    private Double longitude;
    /**
     * hour, minute and second hold the time left as separate parts, set by whoever computes it;
     * nothing in this class derives them from endPeriod.
     */
    private int hour;
    private int minute;
    private int second;

    /** End of the period, in epoch milliseconds. */
    public long getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(long endPeriod) {
        this.endPeriod = endPeriod;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    /** A new Location from the stored coordinates, or null when none is stored. */
    public Location getLocation() {
        if (latitude == null || longitude == null) {
            return null;
        }
        // Only latitude and longitude are restored; any other data the original Location held is
        // not kept.
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public void setLocation(Location location) {
        // A null location clears both coordinates, so getLocation then returns null.
        latitude = location == null ? null : location.getLatitude();
        longitude = location == null ? null : location.getLongitude();
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }
}
