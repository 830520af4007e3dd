// Stand-in for ARCore/Sceneform (not served here): the simulated device and its floor plane.
package com.google.ar.core;

import android.content.Context;

import java.util.Collection;
import java.util.Collections;

/**
 * One device: eye at (0, 1.4, 0) looking along -Z, pitched down 30 degrees, 60 degrees vertical field of view.
 * The floor y = 0 is detected after the first 30 frames.
 */
public class Session {

    static final float EYE_Y = 1.4f;
    static final double PITCH = Math.toRadians(-30), HALF_FOV_Y = Math.toRadians(30);
    private static final int FRAMES_TO_DETECT = 30;

    private int width = 1, height = 1, frames;
    private float eyeX, eyeY = EYE_Y, eyeZ;
    private Plane plane;

    public Session(Context context) { }

    /** Size in pixels of the view the frames are hit-tested in. */
    public void setDisplayGeometry(int rotation, int width, int height) {
        // The rotation is ignored here; the library uses it to orient frames and hit tests to the
        // display.
        this.width = width;
        this.height = height;
    }

    /** Where the device is: the scene camera follows it, and the user moves it. */
    public void setDevicePosition(float x, float y, float z) {
        eyeX = x;
        eyeY = y;
        eyeZ = z;
    }

    /** The next camera frame. */
    public Frame update() {
        if (++frames > FRAMES_TO_DETECT && plane == null) {
            plane = new Plane();
        }
        return new Frame(width, height, plane, new float[] {eyeX, eyeY, eyeZ});
    }

    /** The floor once detected, else empty. */
    public Collection<Plane> getAllTrackables(Class<Plane> type) {
        return plane == null ? Collections.emptyList() : Collections.singletonList(plane);
    }
}
