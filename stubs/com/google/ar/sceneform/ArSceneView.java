// Stand-in for ARCore/Sceneform (not served here): the AR view; renders nothing, runs the frame loop.
package com.google.ar.sceneform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.PlaneRenderer;

/** While resumed and attached, makes a Frame every 33 ms on the main looper and then updates the scene. */
public class ArSceneView extends SurfaceView {

    private static final long FRAME_MS = 33;
    private final Scene scene = new Scene(this);
    private final PlaneRenderer planeRenderer = new PlaneRenderer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frameTask = this::nextFrame;
    private Session session;
    private Frame frame;
    private boolean resumed;
    private long lastFrameMs;

    public ArSceneView(Context context) { this(context, null); }

    public ArSceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF202020);
    }

    public Scene getScene() { return scene; }

    /** Null until resumed (and after destroy). */
    public Session getSession() { return session; }

    /** Null before the first frame. */
    public Frame getArFrame() { return frame; }

    public PlaneRenderer getPlaneRenderer() { return planeRenderer; }

    /** Nothing is lit here. */
    public void setLightEstimationEnabled(boolean enabled) { }

    /**
     * Cannot fail here; the library's resume declares CameraNotAvailableException and uses a
     * session passed to setupSession rather than making one.
     */
    public void resume() {
        if (session == null) {
            session = new Session(getContext());
        }
        resumed = true;
        lastFrameMs = SystemClock.uptimeMillis();
        schedule();
    }

    public void pause() {
        resumed = false;
        handler.removeCallbacks(frameTask);
    }

    public void destroy() {
        pause();
        session = null;
        frame = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(frameTask);
        super.onDetachedFromWindow();
    }

    private void schedule() {
        handler.removeCallbacks(frameTask);
        if (resumed && isAttachedToWindow()) {
            handler.postDelayed(frameTask, FRAME_MS);
        }
    }

    private void nextFrame() {
        long now = SystemClock.uptimeMillis();
        session.setDisplayGeometry(0, scene.getCamera().width(), scene.getCamera().height());
        Vector3 eye = scene.getCamera().getWorldPosition();
        // The session follows the scene camera here, the reverse of the library, where the scene
        // camera takes the pose that ARCore tracks.
        session.setDevicePosition(eye.x, eye.y, eye.z);
        frame = session.update();
        FrameTime time = new FrameTime((now - lastFrameMs) / 1000f);
        lastFrameMs = now;
        schedule();
        scene.dispatchUpdate(time);
    }
}
