// Stand-in for ARCore/Sceneform (not served here): where a screen ray meets a plane.
package com.google.ar.core;

public class HitResult {

    private final Pose pose;
    private final float distance;
    private final Plane plane;

    HitResult(Pose pose, float distance, Plane plane) {
        this.pose = pose;
        this.distance = distance;
        this.plane = plane;
    }

    public Pose getHitPose() { return pose; }

    /** Metres from the camera to the hit. */
    public float getDistance() { return distance; }

    public Plane getTrackable() { return plane; }
}
