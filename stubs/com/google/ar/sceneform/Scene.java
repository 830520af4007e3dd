// Stand-in for ARCore/Sceneform (not served here): the scene of an ArSceneView, its camera and update listeners.
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.List;

public class Scene {

    public interface OnUpdateListener {
        void onUpdate(FrameTime frameTime);
    }

    private final Camera camera;
    private final List<OnUpdateListener> listeners = new ArrayList<>();

    Scene(ArSceneView view) {
        camera = new Camera(view);
    }

    public Camera getCamera() { return camera; }

    public void addOnUpdateListener(OnUpdateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnUpdateListener(OnUpdateListener listener) { listeners.remove(listener); }

    /** Calls every listener; they may add or remove listeners meanwhile. */
    void dispatchUpdate(FrameTime frameTime) {
        for (OnUpdateListener l : new ArrayList<>(listeners)) {
            l.onUpdate(frameTime);
        }
    }
}
