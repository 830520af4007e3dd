/*
 * Drives ArPresenter against a real LvgArFragment inside a bare activity. A Screen callback
 * records each point's position and each line's width, rotations and label in maps keyed by id.
 * Tests advance the main looper's clock so that scene updates run. They then check plane
 * detection, and that two focus clicks half a metre apart make one line labelled 50.0 cm whose
 * width and angle agree with its points, and that cancelling all empties both maps.
 */
package com.zalrotia.ar;

import android.os.Looper;
import android.util.Size;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ar.core.Session;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.Camera;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.ux.TransformationSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AR measuring through the ARCore/Sceneform stand-in: the screen is a recording callback over a
 * real AR fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class ArPresenterTest {

    /**
     * Point id to its screen x and y, as updatePoint stores them.
     */
    private final Map<String, float[]> points = new HashMap<>();
    /**
     * Line id to its width, line rotation, label rotation and label, in the order updateLine
     * stores them.
     */
    private final Map<String, Object[]> lines = new HashMap<>();
    private LvgArFragment fragment;
    private ArPresenter presenter;

    @Before
    public void openTheArView() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fragment = new LvgArFragment();
        // commitNow attaches the fragment at once, so its scene view exists for the lines below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        presenter = new ArPresenter(new Screen(activity));
        // The presenter hears of frames only through this listener, so without it nothing is
        // measured.
        fragment.getArSceneView().getScene().addOnUpdateListener(presenter::onSceneUpdated);
    }

    @Test
    public void twoPointsMakeOneLineLabelledWithTheirDistance() {
        // 1200 ms lets a plane be detected first; the other test shows there is none after 100 ms.
        frames(1200);
        presenter.onFocusButtonClicked();
        Camera camera = fragment.getArSceneView().getScene().getCamera();
        Vector3 start = camera.getWorldPosition();
        // The camera moves 0.5 along x, and the second point is expected to move with it, giving
        // the 50.0 cm label checked below.
        camera.setWorldPosition(new Vector3(start.x + 0.5f, start.y, start.z));
        frames(100);
        presenter.onFocusButtonClicked();
        frames(100);

        assertEquals(2, points.size());
        assertEquals(1, lines.size());
        Object[] line = lines.values().iterator().next();
        assertEquals("50.0 cm", line[3]);
        float[][] ends = points.values().toArray(new float[0][]);
        float dx = ends[1][0] - ends[0][0];
        float dy = ends[1][1] - ends[0][1];
        // line[0] is the line's int width, which must match the points' screen distance within 2
        // pixels.
        assertEquals(Math.hypot(dx, dy), (int) line[0], 2);
        float rotation = (float) line[1];
        // Angles are compared as absolute values modulo 180, so a line drawn from either end
        // counts the same, within 1 degree.
        assertEquals(Math.abs(Math.toDegrees(Math.atan2(dy, dx)) % 180), Math.abs(rotation % 180), 1);

        presenter.onCancelAllButtonClicked();
        frames(100);
        assertTrue(points.isEmpty());
        assertTrue(lines.isEmpty());
    }

    @Test
    public void noPlaneIsDetectedBeforeTheFirstFrames() {
        frames(100);
        assertFalse(presenter.isPlaneDetected());
        frames(1200);
        assertTrue(presenter.isPlaneDetected());
    }

    private static void frames(long millis) {
        // idleFor advances the paused main looper's clock and runs whatever falls due, which is
        // how frames of the given length pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * What ArActivity does with the presenter's output, kept as numbers.
     */
    private class Screen implements ArPresenter.ArPresenterCallback {
        private final AppCompatActivity activity;

        Screen(AppCompatActivity activity) {
            this.activity = activity;
        }

        @Override
        public int getPointOffset() {
            // No offset, so the recorded positions are the presenter's own.
            return 0;
        }

        @Override
        public void clearAimLine() {
        }

        @Override
        public void clearAll() {
            // Cancel reaches the maps through this, which is what the test checks after
            // onCancelAllButtonClicked.
            points.clear();
            lines.clear();
        }

        @Override
        public Session getSession() {
            return fragment.getArSceneView().getSession();
        }

        @Override
        public ArSceneView getArSceneView() {
            return fragment.getArSceneView();
        }

        @Override
        public Scene getScene() {
            return getArSceneView().getScene();
        }

        @Override
        public Camera getCamera() {
            return getScene().getCamera();
        }

        @Override
        public TransformationSystem getTransformationSystem() {
            return fragment.getTransformationSystem();
        }

        @Override
        public Size getScreenSize() {
            return new Size(getArSceneView().getWidth(), getArSceneView().getHeight());
        }

        @Override
        public void setFocusButtonState(boolean activated) {
        }

        @Override
        public void updateAimLine(String id, String text, float x, float y, int lineWidth, float nodeOffsetX, float nodeOffsetY,
                                  float rotationLine, float rotationLabel) {
        }

        @Override
        public void updatePoint(String id, float x, float y, int color) {
            // A repeated id overwrites its position, so points.size counts distinct points.
            points.put(id, new float[]{x, y});
        }

        @Override
        public void updateLine(String id, float x, float y, int lineWidth, float nodeOffsetX, float nodeOffsetY, float rotationLine,
                               float rotationLabel, String label) {
            lines.put(id, new Object[]{lineWidth, rotationLine, rotationLabel, label});
        }

        @Override
        public void onSnapshotTaken() {
        }

        @Override
        public void showOrHidePlaneDiscovery(boolean isShown) {
        }

        @Override
        public void canShowInterface(boolean canShow) {
        }

        @Override
        public void needToDestroyActivity() {
        }

        @Override
        public AppCompatActivity getActivity() {
            return activity;
        }
    }
}
