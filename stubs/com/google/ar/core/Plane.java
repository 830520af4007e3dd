// Stand-in for ARCore/Sceneform (not served here): the detected floor, the horizontal plane y = 0.
package com.google.ar.core;

public class Plane {

    public enum Type { HORIZONTAL_UPWARD_FACING }

    Plane() { }

    public TrackingState getTrackingState() { return TrackingState.TRACKING; }

    /** The world origin, under the device. */
    public Pose getCenterPose() { return new Pose(new float[] {0, 0, 0}, new float[] {0, 0, 0, 1}); }

    public Type getType() { return Type.HORIZONTAL_UPWARD_FACING; }
}
