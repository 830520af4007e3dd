// Stand-in for ARCore/Sceneform (not served here): a 3D vector in metres.
package com.google.ar.sceneform.math;

public class Vector3 {

    public float x, y, z;

    public Vector3() { }

    public Vector3(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }

    public static Vector3 add(Vector3 a, Vector3 b) { return new Vector3(a.x + b.x, a.y + b.y, a.z + b.z); }

    /** a - b. */
    public static Vector3 subtract(Vector3 a, Vector3 b) { return new Vector3(a.x - b.x, a.y - b.y, a.z - b.z); }

    public static float dot(Vector3 a, Vector3 b) { return a.x * b.x + a.y * b.y + a.z * b.z; }

    public float length() { return (float) Math.sqrt(dot(this, this)); }

    /** Unit vector of the same direction; the zero vector stays zero. */
    public Vector3 normalized() {
        float l = length();
        return l == 0 ? new Vector3() : scaled(1 / l);
    }

    public Vector3 scaled(float s) { return new Vector3(x * s, y * s, z * s); }

    @Override
    public String toString() { return "[x=" + x + ", y=" + y + ", z=" + z + "]"; }
}
