// Stand-in for ARCore/Sceneform (not served here): tracking state of a trackable or the camera.
package com.google.ar.core;

public enum TrackingState { TRACKING, PAUSED, STOPPED }
