// Stand-in for ARCore/Sceneform (not served here): an object of the scene with a world pose.
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;

/**
 * Only a world pose here, with no parent, children or renderable as the library's nodes have.
 */
public class Node {

    private Vector3 position = new Vector3();
    private Quaternion rotation = new Quaternion();

    /** A copy of the position. */
    public Vector3 getWorldPosition() { return new Vector3(position.x, position.y, position.z); }

    public void setWorldPosition(Vector3 p) { position = new Vector3(p.x, p.y, p.z); }

    /** A copy of the rotation. */
    public Quaternion getWorldRotation() { return copy(rotation); }

    public void setWorldRotation(Quaternion q) { rotation = copy(q); }

    private static Quaternion copy(Quaternion q) {
        Quaternion c = new Quaternion();
        c.x = q.x; c.y = q.y; c.z = q.z; c.w = q.w;
        return c;
    }
}
