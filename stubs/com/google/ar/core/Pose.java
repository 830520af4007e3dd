// Stand-in for ARCore/Sceneform (not served here): a pose in world space (only its position is kept).
package com.google.ar.core;

public class Pose {

    private final float[] translation;

    /** translation {x, y, z} in metres; the rotation {x, y, z, w} is not kept. */
    public Pose(float[] translation, float[] rotationQuaternion) {
        this.translation = translation.clone();
    }

    public float tx() { return translation[0]; }

    public float ty() { return translation[1]; }

    public float tz() { return translation[2]; }
}
