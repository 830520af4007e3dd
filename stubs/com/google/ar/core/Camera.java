// Stand-in for ARCore/Sceneform (not served here): the device camera of a frame, always tracking.
package com.google.ar.core;

public class Camera {

    Camera() { }

    public TrackingState getTrackingState() { return TrackingState.TRACKING; }
}
