/*
 * Holds the measuring and recording state for the AR screen, which calls in for every frame and
 * button and draws whatever the callback is asked to place. Each frame, onSceneUpdated latches
 * plane detection, finds the aim point at the screen centre and re-projects every dropped point
 * and line, since the camera moves. A snapshot runs in two steps: onPhotoButtonClicked marks it
 * busy and hides the aim line, and processSnapshot draws the views, saves on a worker thread and
 * resets the flags on the main thread. Recording is a local timer offline; online it needs a
 * screen-capture permission round trip through startRecording and permissionRequestResult before
 * the foreground capture service and the stream start. The recording flag is always written
 * together with CommonSingleton's copy.
 */
package com.zalrotia.ar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleObserver;

import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.Camera;
import com.google.ar.sceneform.FrameTime;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.ux.TransformationSystem;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.events.BatteryEvent;
import com.zalrotia.sdk.activities.events.EventHeartbeat;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.helpers.PhotoHelper;
import com.zalrotia.sdk.helpers.ScreenCaptureService;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.helpers.online.stream.WebRTCDisplayStream;
import com.zalrotia.sdk.managers.TimerManager;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Logic of the AR measuring screen: the points dropped on the detected floor and the lines between
 * them, the snapshot of the screen, and its recording (offline) or live stream (online). The
 * screen draws what the presenter asks through {@link ArPresenterCallback}.
 * <p>
 * Drawing frame: every position is in px of the AR view. A line view starts at its top-left
 * corner (the pivot passed is (0, 0)) and runs to the right for lineWidth px before the rotation.
 * <p>
 * onCreate and onStop are called by the screen itself, so they carry no lifecycle annotation.
 */
public class ArPresenter implements LifecycleObserver {

    private static final String TAG = "ArPresenter";
    /** Screen-capture permission request; the result comes back through permissionRequestResult. */
    static final int REQUEST_SCREEN_CAPTURE = 1025;
    /**
     * One fixed id, so the screen moves a single aim line instead of adding new ones; it never
     * clashes with the numbered line ids.
     */
    private static final String AIM_LINE_ID = "ar_aim_line";
    /** Closest depth in front of the camera (m) that is drawn; lines are cut there. */
    private static final float NEAR = 0.05f;
    /** Where a view goes while its point is behind the camera. */
    private static final float OFFSCREEN = -10000f;

    /** One dropped point; every point but the first owns the line to the previous one. */
    private static class MeasurePoint {
        final String id;
        final String lineId;
        final Vector3 world;

        MeasurePoint(String id, String lineId, Vector3 world) {
            this.id = id;
            this.lineId = lineId;
            this.world = world;
        }
    }

    /** What the AR screen does for the presenter. */
    public interface ArPresenterCallback {
        /** Half of a point marker in px: a point is drawn at its screen position minus this. */
        int getPointOffset();

        void clearAimLine();

        /** Removes every point, line and the aim line from the screen. */
        void clearAll();

        /** Null until the AR view is resumed. */
        Session getSession();

        ArSceneView getArSceneView();

        Scene getScene();

        Camera getCamera();

        TransformationSystem getTransformationSystem();

        Size getScreenSize();

        /** Activated while the screen centre hits the plane, so a point can be dropped. */
        void setFocusButtonState(boolean activated);

        /** The line from the last point to the aim point; text is its length. */
        void updateAimLine(String id, String text, float x, float y, int lineWidth, float nodeOffsetX,
                           float nodeOffsetY, float rotationLine, float rotationLabel);

        /** Places a point marker; color is a colour-state-list resource id. */
        void updatePoint(String id, float x, float y, int color);

        /** Places the line between two points; label is its length. */
        void updateLine(String id, float x, float y, int lineWidth, float nodeOffsetX, float nodeOffsetY,
                        float rotationLine, float rotationLabel, String label);

        /** A snapshot ended, saved or not. */
        void onSnapshotTaken();

        void showOrHidePlaneDiscovery(boolean isShown);

        void canShowInterface(boolean canShow);

        void needToDestroyActivity();

        AppCompatActivity getActivity();
    }

    private final ArPresenterCallback cb;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept in drop order: the line stored with point i joins point i − 1 to it.
     */
    private final List<MeasurePoint> points = new ArrayList<>();
    /** Ticks the recording time of an offline recording (online, the stream's own timer does). */
    private final TimerManager offlineTimer = new TimerManager();
    /**
     * Never reset, not even by cancel-all, so ids stay unique for the presenter's lifetime.
     */
    private int idCounter;
    /** Where the screen centre hits the plane, or null. */
    private Vector3 aimPoint;
    /**
     * Once true it stays true: onSceneUpdated stops searching after the first tracked plane.
     */
    private boolean planeDetected;
    /** The discovery hint state last asked for; null until asked. */
    private Boolean discoveryShown;
    /**
     * Hides the aim line and freezes the discovery hint while set; only finishSnapshot clears it.
     */
    private boolean snapshotInProgress;

    private boolean onlineMode;
    private WebRTCDisplayStream displayStream;
    private boolean recording;
    /**
     * Lets stopCaptureService stop only a service this presenter started.
     */
    private boolean captureServiceStarted;

    public ArPresenter(ArPresenterCallback cb) {
        this.cb = cb;
        // Each tick is posted as stream info with the duration text and seconds, so offline
        // recordings show a timer like online ones.
        offlineTimer.setOnTimer(data -> EventUpdateUI.postUpdateStreamInfo(data.durationStr, data.seconds, null));
    }

    // ---- screen lifecycle ----

    public void onCreate() {
        // Clears a shared recording flag left from earlier, and the null hint state makes the next
        // update always reach the screen.
        setRecording(false);
        discoveryShown = null;
        updatePlaneDiscovery();
    }

    /** Whatever records or streams stops with the screen; the dropped points stay. */
    public void onStop() {
        stopRecording();
        // The hint is sent again after a restart, and until the next frame a focus click drops
        // nothing.
        discoveryShown = null;
        aimPoint = null;
    }

    /** Stops what runs, drops the measurement and lets the screen close. */
    public void onBackButtonClicked() {
        stopRecording();
        // Also stops a capture service that is still flagged as started when no recording is
        // running.
        stopCaptureService();
        points.clear();
        aimPoint = null;
        cb.needToDestroyActivity();
    }

    // ---- measuring ----

    public boolean isPlaneDetected() {
        return planeDetected;
    }

    /** Each frame: plane state, the aim point at the screen centre, then every point and line. */
    public void onSceneUpdated(FrameTime frameTime) {
        ArSceneView view = cb.getArSceneView();
        Frame frame = view == null ? null : view.getArFrame();
        // Before the AR view delivers a frame nothing is updated, not even the focus button.
        if (frame == null) {
            return;
        }
        if (!planeDetected) {
            planeDetected = hasTrackedPlane(frame);
        }
        // Called every frame, but the screen only hears about a change.
        updatePlaneDiscovery();
        // No aim point until a plane has been seen, so the focus button stays inactive until then.
        aimPoint = planeDetected ? hitPlaneAtCentre(frame, view) : null;
        cb.setFocusButtonState(aimPoint != null);
        drawMeasurement();
    }

    /** Drops a point at the aim point; from the second point on, a line joins it to the previous. */
    public void onFocusButtonClicked() {
        if (aimPoint == null) {
            return;
        }
        // Pre-increment: the first point is "ar_point_1" with no line, the second "ar_point_2"
        // with "ar_line_2" joining it to the first.
        int n = ++idCounter;
        String lineId = points.isEmpty() ? null : "ar_line_" + n;
        // A copy, so later updates of the aim point never move a dropped point.
        points.add(new MeasurePoint("ar_point_" + n, lineId, new Vector3(aimPoint.x, aimPoint.y, aimPoint.z)));
        drawMeasurement();
    }

    public void onCancelAllButtonClicked() {
        // The counter is not reset, so new points after a cancel get fresh ids.
        points.clear();
        cb.clearAll();
    }

    private boolean hasTrackedPlane(Frame frame) {
        // Planes updated in this frame are checked first.
        for (Plane plane : frame.getUpdatedTrackables(Plane.class)) {
            if (plane.getTrackingState() == TrackingState.TRACKING) {
                return true;
            }
        }
        // Then the whole session set, so a plane that is tracked but unchanged in this frame still
        // counts; there is no session before the AR view resumes.
        Session session = cb.getSession();
        if (session != null) {
            for (Plane plane : session.getAllTrackables(Plane.class)) {
                if (plane.getTrackingState() == TrackingState.TRACKING) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The hint shows until the plane is tracked; asked only on a change, never during a snapshot. */
    private void updatePlaneDiscovery() {
        boolean show = !planeDetected;
        // Skipped during a snapshot without recording the state; finishSnapshot then clears it so
        // the next frame sends the hint again.
        if (snapshotInProgress || (discoveryShown != null && discoveryShown == show)) {
            return;
        }
        discoveryShown = show;
        cb.showOrHidePlaneDiscovery(show);
    }

    /** The world point where the ray through the screen centre meets a tracked plane, or null. */
    private Vector3 hitPlaneAtCentre(Frame frame, ArSceneView view) {
        Size size = cb.getScreenSize();
        // The screen size is preferred and the view's size is the fallback; a 1080x2340 screen
        // gives the centre (540, 1170).
        float x = size != null ? size.getWidth() / 2f : view.getWidth() / 2f;
        float y = size != null ? size.getHeight() / 2f : view.getHeight() / 2f;
        // The first hit on a tracked plane is used; hits on untracked planes are passed over.
        for (HitResult hit : frame.hitTest(x, y)) {
            Plane plane = hit.getTrackable();
            if (plane != null && plane.getTrackingState() == TrackingState.TRACKING) {
                Pose pose = hit.getHitPose();
                return new Vector3(pose.tx(), pose.ty(), pose.tz());
            }
        }
        return null;
    }

    /** Projects the points and asks the screen to place lines, points and the aim line. */
    private void drawMeasurement() {
        Camera camera = cb.getCamera();
        if (camera == null) {
            return;
        }
        // Lines start at index 1 because the first point owns none.
        for (int i = 1; i < points.size(); i++) {
            MeasurePoint p = points.get(i);
            drawSegment(p.lineId, false, camera, points.get(i - 1).world, p.world);
        }
        // Subtracting the offset centres each marker on its projected point.
        int offset = cb.getPointOffset();
        for (int i = 0; i < points.size(); i++) {
            MeasurePoint p = points.get(i);
            Vector3 s = camera.worldToScreenPoint(p.world);
            // A point behind the near depth is parked at OFFSCREEN instead of being drawn
            // mirrored.
            boolean visible = s.z >= NEAR;
            cb.updatePoint(p.id, visible ? s.x - offset : OFFSCREEN, visible ? s.y - offset : OFFSCREEN,
                    i == 0 ? R.color.ar_point_first_color : R.color.ar_point_color);
        }
        // The aim line needs an aim point and a previous point, and stays out of snapshots.
        if (aimPoint != null && !points.isEmpty() && !snapshotInProgress) {
            drawSegment(AIM_LINE_ID, true, camera, points.get(points.size() - 1).world, aimPoint);
        } else {
            cb.clearAimLine();
        }
    }

    /** On-screen start, length and rotation of the segment a-b, labelled with its 3D length. */
    private void drawSegment(String id, boolean aim, Camera camera, Vector3 a, Vector3 b) {
        // The label is the 3D distance between the world points, not the on-screen length.
        String label = formatDistance(Vector3.subtract(b, a).length());
        float[] s = projectSegment(camera, a, b);
        // A segment wholly behind the camera collapses to a point at OFFSCREEN, with length 0 and
        // rotation 0.
        if (s == null) {
            s = new float[]{OFFSCREEN, OFFSCREEN, OFFSCREEN, OFFSCREEN};
        }
        float dx = s[2] - s[0];
        float dy = s[3] - s[1];
        int length = Math.round((float) Math.hypot(dx, dy));
        // With y growing downwards, (100, 200) to (400, 600) gives dx 300 and dy 400: length 500,
        // rotation 53.13°, pointing down-right, label 0; reversed, dx −300 gives 126.87° and a
        // label turned by 180.
        float rotation = (float) Math.toDegrees(Math.atan2(dy, dx));
        // The label turns over on a line that points left, so it never reads upside down.
        float labelRotation = Math.abs(rotation) > 90f ? 180f : 0f;
        if (aim) {
            cb.updateAimLine(id, label, s[0], s[1], length, 0f, 0f, rotation, labelRotation);
        } else {
            cb.updateLine(id, s[0], s[1], length, 0f, 0f, rotation, labelRotation, label);
        }
    }

    /**
     * Screen end points {ax, ay, bx, by} of the segment a-b, cut where it passes behind the near
     * depth; null when the whole segment is behind it.
     */
    private static float[] projectSegment(Camera camera, Vector3 a, Vector3 b) {
        Vector3 sa = camera.worldToScreenPoint(a);
        Vector3 sb = camera.worldToScreenPoint(b);
        // The projected z is treated as depth against NEAR.
        if (sa.z < NEAR && sb.z < NEAR) {
            return null;
        }
        // Only the end that is behind gets replaced, so the segment keeps its direction from a to
        // b.
        if (sa.z < NEAR) {
            sa = camera.worldToScreenPoint(cutAtNear(a, b, sa.z, sb.z));
        } else if (sb.z < NEAR) {
            // The arguments are swapped so b is the end behind, yet the result still fills the b
            // slot.
            sb = camera.worldToScreenPoint(cutAtNear(b, a, sb.z, sa.z));
        }
        return new float[]{sa.x, sa.y, sb.x, sb.y};
    }

    /** The point between behind and front whose depth is NEAR (depth is linear along the segment). */
    private static Vector3 cutAtNear(Vector3 behind, Vector3 front, float zBehind, float zFront) {
        // With a depth of −0.15 behind and 0.45 in front, t = (0.05 + 0.15) / 0.6 ≈ 0.333: a third
        // of the way along, where depth is exactly 0.05. Both ends lie on opposite sides of NEAR
        // here, so the divisor is never 0.
        float t = (NEAR - zBehind) / (zFront - zBehind);
        return Vector3.add(behind, Vector3.subtract(front, behind).scaled(t));
    }

    /** "12.3 cm" below one metre, "1.23 m" from it. */
    private static String formatDistance(float meters) {
        if (meters < 1f) {
            // Locale.US keeps a dot as decimal separator on any device; 0.456 gives "45.6 cm",
            // while 0.9996 stays in this branch and reads "100.0 cm".
            return String.format(Locale.US, "%.1f cm", meters * 100f);
        }
        return String.format(Locale.US, "%.2f m", meters);
    }

    // ---- snapshot ----

    /** A snapshot starts: the aim line leaves the picture until it ends. */
    public void onPhotoButtonClicked() {
        snapshotInProgress = true;
        // The shared busy flag stays set until finishSnapshot, whether the save works or not.
        CommonSingleton.getInstance().setSnapshoterBusy(true);
        cb.clearAimLine();
    }

    /**
     * Draws the fragment's views (the AR view and the overlays) into a bitmap, then saves it, its
     * preview and the upload record on a background thread. Ends through cb.onSnapshotTaken() on
     * the main thread, saved or not.
     */
    public void processSnapshot(LvgArFragment fragment, Size screenSize) {
        snapshotInProgress = true;
        AppCompatActivity activity = cb.getActivity();
        View root = fragment == null ? null : fragment.getView();
        // Drawn on the calling thread before the worker starts; only the saving runs in the
        // background. A null bitmap goes straight to the failure path.
        final Bitmap bitmap = root == null ? null : drawView(root, screenSize != null ? screenSize : cb.getScreenSize());
        final String tag = pictureTag(activity);
        // Only an online recording with a running video stores a timer position; any other
        // snapshot passes null.
        final Long position = recording && onlineMode && CommonSingleton.getInstance().getVideo() != null
                ? Long.valueOf(CommonSingleton.getInstance().getVideoTimerValue()) : null;

        // The values the worker needs are taken before it starts, so a later change of the
        // presenter's state does not reach it.
        new Thread(() -> {
            boolean saved = false;
            try {
                if (bitmap != null) {
                    // The preview goes first: saving the full file recycles the bitmap.
                    PhotoHelper.saveSnapshotFilePreview(bitmap);
                    String path = PhotoHelper.saveSnapshotFile(activity, bitmap);
                    if (path != null) {
                        PhotoHelper.uploadingSnapshot(path, position, tag);
                        saved = true;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "snapshot failed: " + e);
            } finally {
                // Only a failure is posted from here; every outcome, even an exception, still ends
                // the snapshot.
                if (!saved) {
                    EventUpdateUI.postTakeSnapshotResult(false);
                }
                // The flags are reset on the main thread, where the frame updates also read them.
                mainHandler.post(this::finishSnapshot);
            }
        }, "ArSnapshot").start();
    }

    /** The screen hid the discovery hint for the picture: the next frame asks for it again. */
    private void finishSnapshot() {
        snapshotInProgress = false;
        // Forces the next frame to send the hint state to the screen again.
        discoveryShown = null;
        CommonSingleton.getInstance().setSnapshoterBusy(false);
        cb.onSnapshotTaken();
    }

    /** The view as drawn (View.draw), at its laid-out size or else the screen size. */
    private static Bitmap drawView(View root, Size fallback) {
        int width = root.getWidth() > 0 ? root.getWidth() : (fallback != null ? fallback.getWidth() : 0);
        int height = root.getHeight() > 0 ? root.getHeight() : (fallback != null ? fallback.getHeight() : 0);
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A black background first, so any area the views leave transparent comes out black.
        canvas.drawColor(Color.BLACK);
        root.draw(canvas);
        return bitmap;
    }

    /** The picture tag the screen was started with, if any. */
    private static String pictureTag(Activity activity) {
        StreamActivityConf conf = activity == null ? null : StreamActivityConf.getFromIntent(activity.getIntent());
        return conf == null ? null : conf.getPictureTag();
    }

    // ---- recording and streaming ----

    /** Online, the screen is streamed live through a WebRTCDisplayStream; offline it is only recorded. */
    public void setOnlineMode(boolean online, AppCompatActivity activity) {
        // The teardown runs while onlineMode is still true, so stopRecording stops the stream, not
        // the offline timer.
        if (!online && displayStream != null) {
            stopRecording();
            AppCompatActivity host = activity != null ? activity : cb.getActivity();
            if (host != null) {
                host.getLifecycle().removeObserver(displayStream);
            }
            displayStream = null;
        }
        onlineMode = online;
        // Going online without an activity leaves the stream to be created when recording starts.
        if (online && displayStream == null && activity != null) {
            displayStream = new WebRTCDisplayStream(activity);
        }
    }

    public boolean isOnlineModeEnabled() {
        return onlineMode;
    }

    public boolean isRecordingActive() {
        return recording;
    }

    /** Online the flag follows the stream, which may have ended by itself (lost server, time limit, failed start). */
    public void checkIsRecordingActive() {
        // Resets the flag and the capture service when a stream has ended on its own while the
        // flag still says recording.
        if (onlineMode && displayStream != null && recording && !displayStream.isStreaming()) {
            setRecording(false);
            stopCaptureService();
        }
    }

    /** Starts or stops the recording (b is always true). */
    public void onStartRecordButtonClicked(AppCompatActivity activity, boolean b) {
        if (recording) {
            stopRecording();
        } else {
            startRecording(activity);
        }
    }

    /** Online the capture permission comes first; offline the recording starts at once. */
    private void startRecording(AppCompatActivity activity) {
        if (activity == null) {
            activity = cb.getActivity();
        }
        if (onlineMode) {
            if (displayStream == null) {
                displayStream = new WebRTCDisplayStream(activity);
            }
            // The flag is not set here: only a granted permission in permissionRequestResult
            // starts the stream, so a denial leaves everything as it was.
            activity.startActivityForResult(displayStream.sendIntent(), REQUEST_SCREEN_CAPTURE);
            return;
        }
        setRecording(true);
        // Offline, the start is posted as a stream state so the screen reacts as it would online.
        EventUpdateUI.postStreamState(StreamState.STARTING_STREAM);
        offlineTimer.prepare();
        offlineTimer.start();
    }

    private void stopRecording() {
        // Makes repeated stops harmless, as back, stop and battery events may all call it.
        if (!recording) {
            return;
        }
        setRecording(false);
        // onlineMode decides the path, not how the recording was started.
        if (onlineMode && displayStream != null) {
            // Posts STOPPING_STREAM, then NOT_STREAM.
            displayStream.stopStream();
            stopCaptureService();
        } else {
            EventUpdateUI.postStreamState(StreamState.STOPPING_STREAM);
            offlineTimer.stop();
            EventUpdateUI.postStreamState(StreamState.NOT_STREAM);
        }
    }

    /** A granted capture goes to the stream, the capture service starts, then the stream. */
    public void permissionRequestResult(int requestCode, int resultCode, Intent data) {
        // Ignores other requests, a denial, offline mode, a missing stream and a result arriving
        // while already recording.
        if (requestCode != REQUEST_SCREEN_CAPTURE || resultCode != Activity.RESULT_OK
                || !onlineMode || displayStream == null || recording) {
            return;
        }
        // The stream gets the granted result first, then the foreground capture service starts,
        // and only then the stream.
        displayStream.setIntentResult(resultCode, data);
        AppCompatActivity activity = cb.getActivity();
        ContextCompat.startForegroundService(activity, new Intent(activity, ScreenCaptureService.class));
        captureServiceStarted = true;
        setRecording(true);
        displayStream.onStartStream();
    }

    private void setRecording(boolean active) {
        recording = active;
        // Written together so the presenter and the rest of the app never disagree about
        // recording.
        CommonSingleton.getInstance().setRecording(active);
    }

    private void stopCaptureService() {
        AppCompatActivity activity = cb.getActivity();
        if (captureServiceStarted && activity != null) {
            activity.stopService(new Intent(activity, ScreenCaptureService.class));
        }
        // Cleared even without an activity, so a later call does not try to stop the service
        // again.
        captureServiceStarted = false;
    }

    // ---- forwarded events ----

    public void onHeartBeatEvent(EventHeartbeat event) {
        if (onlineMode && displayStream != null) {
            displayStream.processHeartBeat(event);
        }
    }

    /** The stream handles the stop (time limit, lost server); its NOT_STREAM then clears the flag. */
    public void onProcessStopEvent(EventStopStream event) {
        if (onlineMode && displayStream != null) {
            displayStream.processStopStream(event);
        }
    }

    /**
     * A live stream is stopped through the stream's toggle. A start goes through the capture
     * permission like the record button: the stream's own start would have nothing to capture.
     */
    public void onToggleStreamEvent(EventToggleStream event) {
        if (!onlineMode || displayStream == null) {
            return;
        }
        // A running stream is ended through its own toggle; the flag is cleared first and the
        // capture service stopped after.
        if (recording && displayStream.isStreaming()) {
            setRecording(false);
            displayStream.toggleStream(event);
            stopCaptureService();
        } else if (recording) {
            stopRecording();
        } else {
            // A start request goes through the permission request, like the record button.
            startRecording(cb.getActivity());
        }
    }

    /** A critical battery ends the recording. */
    public void onBatteryEvent(BatteryEvent event) {
        if (event != null && event.isCritical) {
            stopRecording();
        }
    }

    /** TelephonyManager.CALL_STATE_*: an answered GSM call ends the recording. */
    public void onProcessPhoneCallStateEvent(int state) {
        // Only an answered call marks GSM as active; idle and ringing both clear the shared flag.
        CommonSingleton.getInstance().setGSMCallAsActive(state == TelephonyManager.CALL_STATE_OFFHOOK);
        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            stopRecording();
        }
    }

    /** A stream opened for a VoIP call ends with the call. */
    public void onVOIPEventHandler(CommonSingleton.VOIPStatus status) {
        // Only a stream opened by the call screen ends with the VoIP call.
        if (status == CommonSingleton.VOIPStatus.onDisconnected && onlineMode && displayStream != null
                && displayStream.isOpenByCallScreen()) {
            stopRecording();
        }
    }

    /** Holding the screen hides the controls; letting go brings them back. */
    public void onScreenTouchAction(int action) {
        // Other actions, such as moves, change nothing.
        if (action == MotionEvent.ACTION_DOWN) {
            cb.canShowInterface(false);
        } else if (action == MotionEvent.ACTION_UP) {
            cb.canShowInterface(true);
        }
    }
}
