// Stand-in for ARCore/Sceneform (not served here): one camera frame, hit-tested against the floor.
package com.google.ar.core;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Frame {

    private final int width, height;
    private final Plane plane;
    private final Camera camera = new Camera();
    private final float[] eye;

    Frame(int width, int height, Plane plane, float[] eye) {
        this.width = width;
        this.height = height;
        this.plane = plane;
        this.eye = eye;
    }

    /** The floor hit by the ray through this pixel (x right, y down); empty before detection or on a miss. */
    public List<HitResult> hitTest(float xPx, float yPx) {
        if (plane == null) {
            return Collections.emptyList();
        }
        // Pinhole ray in camera axes (right, up, forward), turned into world axes by the pitch about X.
        double f = height / 2.0 / Math.tan(Session.HALF_FOV_Y);
        double u = xPx - width / 2.0, v = height / 2.0 - yPx;
        double c = Math.cos(Session.PITCH), s = Math.sin(Session.PITCH);
        double dx = u, dy = v * c + f * s, dz = v * s - f * c;
        if (dy >= 0) {
            return Collections.emptyList();
        }
        double t = -eye[1] / dy;
        // A hit may land anywhere on the endless floor here; the library reports hits only inside
        // a plane's detected polygon, with a pose turned to the plane.
        Pose pose = new Pose(new float[] {(float) (eye[0] + t * dx), 0, (float) (eye[2] + t * dz)}, new float[] {0, 0, 0, 1});
        float distance = (float) (t * Math.sqrt(dx * dx + dy * dy + dz * dz));
        return Collections.singletonList(new HitResult(pose, distance, plane));
    }

    /** The floor once detected (it is updated every frame), else empty. */
    public Collection<Plane> getUpdatedTrackables(Class<Plane> type) {
        return plane == null ? Collections.emptyList() : Collections.singletonList(plane);
    }

    public Camera getCamera() { return camera; }
}
