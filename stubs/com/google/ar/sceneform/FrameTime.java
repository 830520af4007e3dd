// Stand-in for ARCore/Sceneform (not served here): the time step of one scene update.
package com.google.ar.sceneform;

public class FrameTime {

    private final float deltaSeconds;

    FrameTime(float deltaSeconds) {
        this.deltaSeconds = deltaSeconds;
    }

    /** Seconds since the previous frame. */
    public float getDeltaSeconds() { return deltaSeconds; }
}
