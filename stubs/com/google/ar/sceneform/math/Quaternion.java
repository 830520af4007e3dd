// Stand-in for ARCore/Sceneform (not served here): a rotation as a unit quaternion.
package com.google.ar.sceneform.math;

public class Quaternion {

    public float x, y, z, w = 1;

    /** The identity rotation. */
    public Quaternion() { }

    /** Rotation by degrees about axis (right-handed). */
    public static Quaternion axisAngle(Vector3 axis, float degrees) {
        Vector3 a = axis.normalized();
        double half = Math.toRadians(degrees) / 2;
        float s = (float) Math.sin(half);
        Quaternion q = new Quaternion();
        q.x = a.x * s; q.y = a.y * s; q.z = a.z * s; q.w = (float) Math.cos(half);
        return q;
    }

    /** v rotated by q: v + 2w(u x v) + 2u x (u x v), u = (x, y, z). */
    public static Vector3 rotateVector(Quaternion q, Vector3 v) {
        float cx = q.y * v.z - q.z * v.y, cy = q.z * v.x - q.x * v.z, cz = q.x * v.y - q.y * v.x;
        return new Vector3(v.x + 2 * (q.w * cx + q.y * cz - q.z * cy),
                v.y + 2 * (q.w * cy + q.z * cx - q.x * cz),
                v.z + 2 * (q.w * cz + q.x * cy - q.y * cx));
    }
}
