// Stand-in for ARCore/Sceneform (not served here): a half-line from an origin along a unit direction.
package com.google.ar.sceneform.collision;

import com.google.ar.sceneform.math.Vector3;

public class Ray {

    private final Vector3 origin;
    private final Vector3 direction;

    public Ray(Vector3 origin, Vector3 direction) {
        this.origin = new Vector3(origin.x, origin.y, origin.z);
        this.direction = direction.normalized();
    }

    public Vector3 getOrigin() { return new Vector3(origin.x, origin.y, origin.z); }

    /** Unit length. */
    public Vector3 getDirection() { return new Vector3(direction.x, direction.y, direction.z); }
}
