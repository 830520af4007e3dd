/*
 * Turns accelerometer readings into a whole-degree pitch and hands it to a single listener.
 * getInstance creates one shared instance, and only that constructor registers for events, at UI
 * rate. Screens set sensorUtilEvents to receive the angle, and readings that arrive while it is
 * null are dropped. onPause and onDestroy both unregister, and onDestroy also clears the listener.
 */
package com.zalrotia.sdk.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Device tilt from the accelerometer, for the camera screen's pitch hints. Listening starts when
 * the instance is made; onPause and onDestroy stop it.
 */
public class LvgSensorManager implements SensorEventListener {

    private static LvgSensorManager instance;
    private final SensorManager sensorManager;
    /** Receives the pitch; null while nobody shows it. */
    public SensorUtilEvents sensorUtilEvents;

    private LvgSensorManager(Context context) {
        // Uses the application context, so the cached instance never holds on to the activity that
        // created it.
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A device without an accelerometer is never registered, so it never produces a pitch.
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public static synchronized LvgSensorManager getInstance(Context context) {
        if (instance == null) {
            instance = new LvgSensorManager(context);
        }
        return instance;
    }

    public void onPause() {
        sensorManager.unregisterListener(this);
    }

    public void onDestroy() {
        sensorManager.unregisterListener(this);
        sensorUtilEvents = null;
    }

    /** Pitch in degrees: 0 with the screen upright, 90 lying face up, -90 face down. */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Copied to a local so the null check and the call below use the same listener.
        SensorUtilEvents listener = sensorUtilEvents;
        if (listener == null) {
            return;
        }
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // Pitch is the angle between gravity and the screen plane. Lying face up gives x=0, y=0,
        // z≈9.8, so atan2(9.8, 0) is 90; held upright, z≈0 gives 0.
        listener.onPitchChanged((int) Math.round(Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y)))));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface SensorUtilEvents {
        void onPitchChanged(int degrees);
    }
}
