// Stand-in for ARCore/Sceneform (not served here): the scene camera, a pinhole over the ArSceneView's pixels.
package com.google.ar.sceneform;

import com.google.ar.sceneform.collision.Ray;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;

/** Starts at the simulated device's pose (as the ARCore Session): (0, 1.4, 0), looking along -Z, pitched down 30 degrees. */
public class Camera extends Node {

    /**
     * A fixed 60-degree vertical view here; the library's camera takes its projection from
     * ARCore's camera.
     */
    private static final double HALF_FOV_Y = Math.toRadians(30);
    private final ArSceneView view;

    Camera(ArSceneView view) {
        this.view = view;
        setWorldPosition(new Vector3(0, 1.4f, 0));
        setWorldRotation(Quaternion.axisAngle(new Vector3(1, 0, 0), -30));
    }

    /** Pixels of the view (x right, y down); z is the distance in front of the camera (<= 0: behind). */
    public Vector3 worldToScreenPoint(Vector3 world) {
        Quaternion q = getWorldRotation();
        Vector3 d = Vector3.subtract(world, getWorldPosition());
        float right = Vector3.dot(d, Quaternion.rotateVector(q, new Vector3(1, 0, 0)));
        float up = Vector3.dot(d, Quaternion.rotateVector(q, new Vector3(0, 1, 0)));
        float ahead = Vector3.dot(d, Quaternion.rotateVector(q, new Vector3(0, 0, -1)));
        float f = focal();
        return new Vector3(width() / 2f + f * right / ahead, height() / 2f - f * up / ahead, ahead);
    }

    /** The ray from the camera through the pixel (x, y). */
    public Ray screenPointToRay(float x, float y) {
        Quaternion q = getWorldRotation();
        Vector3 right = Quaternion.rotateVector(q, new Vector3(1, 0, 0)).scaled(x - width() / 2f);
        Vector3 up = Quaternion.rotateVector(q, new Vector3(0, 1, 0)).scaled(height() / 2f - y);
        Vector3 ahead = Quaternion.rotateVector(q, new Vector3(0, 0, -1)).scaled(focal());
        return new Ray(getWorldPosition(), Vector3.add(Vector3.add(right, up), ahead));
    }

    private float focal() { return (float) (height() / 2.0 / Math.tan(HALF_FOV_Y)); }

    /** The view's size, or the display's before layout. */
    int width() { return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels; }

    int height() { return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels; }
}
