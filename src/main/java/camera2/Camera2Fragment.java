/*
 * Drives the back camera on its own camera thread. onAttach picks the camera. onResume starts the
 * thread and opens the device once the TextureView has a surface. The opened device builds a
 * capture session, and its configuration starts the repeating preview; onPause closes everything
 * and ends the thread. Every session change goes through startSession, which builds the outputs
 * from the current recorder, so starting or stopping a video always means a new session. The
 * session field is null whenever no configured session exists, and snapshots and the torch check
 * it before using the camera. The screen learns about recording through CommonSingleton's
 * recording flag and through the recordingPaused question asked when the camera reopens.
 */
package camera2;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.helpers.FileNameHelper;
import com.zalrotia.sdk.helpers.online.stream.camera.CameraCapture;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Camera2 preview of the back camera on a TextureView, with still JPEG capture, MediaRecorder video
 * and the torch. A video is queued for upload with the picture tag of the screen's
 * StreamActivityConf. A pause stops a recording; when the camera opens again the screen is asked
 * whether to record on (onCameraOpened(true)). Without a camera, or when it can't be opened, the
 * screen gets onCameraOpened(false), and no snapshot is taken.
 */
public class Camera2Fragment extends Fragment {

    /**
     * Always delivered on the UI thread through report, so an implementation may touch views
     * directly.
     */
    public interface Camera2Callback {
        /**
         * @param success true: the camera is open again after a pause stopped a recording; false:
         *                no camera could be opened
         */
        void onCameraOpened(boolean success);
    }

    private static final String TAG = "Camera2Fragment";
    /**
     * Target size for both the preview buffers and the video; the nearest size the camera offers
     * is used, so a device without 1280x720 still gets a close one.
     */
    private static final Size VIDEO_SIZE = new Size(1280, 720);

    /** The back camera has a flash; known once the fragment is attached. */
    boolean isFlashSupported;

    /**
     * May stay unset, in which case report delivers nothing.
     */
    private Camera2Callback callback;
    private CameraManager cameraManager;
    /** The back camera, null when the device has none. */
    private String cameraId;
    /**
     * Read once in onAttach; captureOrientation combines it with the display rotation for both
     * JPEGs and the video's orientation hint.
     */
    private int sensorOrientation;
    private TextureView textureView;
    /** Camera thread, while resumed. */
    private Handler handler;
    private CameraDevice camera;
    /**
     * Set only in onConfigured and cleared by startSession, while rebuilding, and by closeCamera;
     * camera likewise lives from onOpened to closeCamera.
     */
    private CameraCaptureSession session;
    private CaptureRequest.Builder previewRequest;
    /**
     * Created on the first session after each open, kept across session rebuilds, and closed only
     * in closeCamera.
     */
    private ImageReader jpegReader;
    /**
     * At most one pending capture; a second takeSnapshot before the JPEG arrives replaces it, and
     * onJpeg clears it.
     */
    private Camera2Activity.SnapshotCallback snapshotCallback;
    /**
     * Non-null from a successful prepare until finishRecording, even though the recorder itself
     * only starts once its session is configured.
     */
    private MediaRecorder recorder;
    private String videoPath;
    private long videoStartTime;
    /**
     * Kept while no session exists; the next session applies it through repeatPreview in
     * onConfigured.
     */
    private boolean flashEnabled;
    /** A pause stopped a recording; the screen is asked about it when the camera opens again. */
    private boolean recordingPaused;

    /**
     * The texture may become available after onResume, so this listener is the second route to
     * openCamera.
     */
    private final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
            if (isResumed() && cameraId != null) {
                openCamera();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
        }
    };

    public static Camera2Fragment getNewInstance() {
        return new Camera2Fragment();
    }

    public void setCallback(Camera2Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // The first back-facing camera wins. With none, or on a CameraAccessException,
            // cameraId stays null and every onResume reports failure.
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    // A missing FLASH_INFO_AVAILABLE value counts as no flash instead of failing
                    // on unboxing.
                    isFlashSupported = Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
                    break;
                }
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "No camera: " + e.getMessage());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        textureView = new TextureView(inflater.getContext());
        textureView.setSurfaceTextureListener(surfaceListener);
        return textureView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh thread each time, because closeCamera quits the previous looper on pause.
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper());
        if (cameraId == null) {
            report(false);
        } else if (textureView.isAvailable()) {
            openCamera();
        }
    }

    /**
     * Also called by the activity itself before the fragment manager does: a second call finds
     * nothing open.
     */
    @Override
    public void onPause() {
        // The video is stopped and queued before the camera closes, and recordingPaused makes the
        // next onOpened ask the screen about recording on.
        if (recorder != null) {
            finishRecording();
            recordingPaused = true;
        }
        closeCamera();
        super.onPause();
    }

    /** The screen is being left: a recording ends and is queued. */
    public void onBackButtonPressed() {
        if (recorder != null) {
            finishRecording();
        }
    }

    /**
     * The JPEG goes to the callback on the camera thread. No camera, or one not open yet, gives a
     * failed snapshot result.
     */
    public void takeSnapshot(Camera2Activity.SnapshotCallback callback) {
        // A null session covers a missing camera, a device not yet open and a session being
        // rebuilt.
        if (session == null) {
            EventUpdateUI.postTakeSnapshotResult(false);
            return;
        }
        snapshotCallback = callback;
        // The orientation is read here because it needs the activity's display; the capture itself
        // then runs on the camera thread with that value.
        int degrees = captureOrientation();
        handler.post(() -> {
            try {
                CameraCapture.captureStill(camera, session, jpegReader, degrees, flashEnabled, handler);
            } catch (CameraAccessException | RuntimeException e) {
                Log.e(TAG, "Photo not taken: " + e.getMessage());
                EventUpdateUI.postTakeSnapshotResult(false);
            }
        });
    }

    /** The torch, kept while the preview runs. */
    public void setFlashEnabled(boolean enabled) {
        flashEnabled = enabled;
        // Without a session only the flag changes.
        if (session != null) {
            repeatPreview();
        }
    }

    /** Starts a video (CommonSingleton's recording flag); needs the open camera. */
    public void prepareRecord() {
        // Cleared even when nothing starts below, so any start attempt drops a pending question
        // about a paused recording.
        recordingPaused = false;
        if (camera == null || recorder != null) {
            return;
        }
        File file = FileNameHelper.getOutputMediaFile(FileNameHelper.MediaType.VIDEO);
        // No output file: nothing starts and the shared recording flag stays clear.
        if (file == null) {
            return;
        }
        MediaRecorder mediaRecorder = new MediaRecorder();
        try {
            Size size = CameraCapture.nearest(configurations().getOutputSizes(MediaRecorder.class), VIDEO_SIZE);
            // MediaRecorder needs this order: sources, then output format, then file, encoders and
            // size, then prepare; any wrong state throws and lands in the catch below.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(file.getPath());
            // 4 Mbit/s at 30 frames per second.
            mediaRecorder.setVideoEncodingBitRate(4_000_000);
            mediaRecorder.setVideoFrameRate(30);
            mediaRecorder.setVideoSize(size.getWidth(), size.getHeight());
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Fixed at prepare time: turning the phone during the recording does not change the
            // hint.
            mediaRecorder.setOrientationHint(captureOrientation());
            mediaRecorder.prepare();
        } catch (CameraAccessException | IOException | RuntimeException e) {
            Log.e(TAG, "Recorder not prepared: " + e.getMessage());
            // The unprepared recorder is released here because it never reaches the field that
            // finishRecording releases.
            mediaRecorder.release();
            return;
        }
        // The fields are set only after a successful prepare; the new session adds the recorder's
        // surface, and onConfigured starts the recorder.
        recorder = mediaRecorder;
        videoPath = file.getPath();
        videoStartTime = System.currentTimeMillis();
        CommonSingleton.getInstance().setRecording(true);
        startSession();
    }

    public void stopRecord() {
        if (recorder == null) {
            return;
        }
        finishRecording();
        // With the camera closed by a pause there is no session to rebuild; the next onOpened
        // builds one without the recorder anyway.
        if (camera != null) {
            startSession();
        }
    }

    /** The paused recording is not taken up again. */
    public void cancelRecordingAfterPause() {
        recordingPaused = false;
    }

    private void report(boolean success) {
        Activity activity = getActivity();
        if (activity != null && callback != null) {
            // Camera callbacks arrive on the camera thread, so the call is moved to the UI thread;
            // a detached fragment reports nothing.
            activity.runOnUiThread(() -> callback.onCameraOpened(success));
        }
    }

    private void openCamera() {
        try {
            // All state callbacks run on the camera thread through handler.
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice device) {
                    // Opened after a pause: not wanted any more.
                    if (!isResumed()) {
                        device.close();
                        return;
                    }
                    camera = device;
                    startSession();
                    // recordingPaused is not cleared here, so each reopen asks again until
                    // prepareRecord or cancelRecordingAfterPause clears it.
                    if (recordingPaused) {
                        report(true);
                    }
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice device) {
                    // A disconnect is not reported to the screen; only an error is.
                    device.close();
                    camera = null;
                }

                @Override
                public void onError(@NonNull CameraDevice device, int error) {
                    device.close();
                    camera = null;
                    report(false);
                }
            }, handler);
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "Camera not opened: " + e.getMessage());
            report(false);
        }
    }

    /** Preview and JPEG outputs, plus the recorder's while recording (which then starts). */
    private void startSession() {
        // Cleared first so that takeSnapshot and setFlashEnabled leave the old session alone until
        // the new one is configured.
        session = null;
        try {
            if (jpegReader == null) {
                // Nearest JPEG size to CommonSingleton's snapshot size; the reader holds at most
                // two images.
                Size size = CameraCapture.nearest(configurations().getOutputSizes(ImageFormat.JPEG), CommonSingleton.getInstance().getSnapshotSize());
                jpegReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 2);
                jpegReader.setOnImageAvailableListener(this::onJpeg, handler);
            }
            // The buffer size must be set on the texture before the Surface is made from it, so
            // the preview stream uses the chosen size.
            Size previewSize = CameraCapture.nearest(configurations().getOutputSizes(SurfaceTexture.class), VIDEO_SIZE);
            SurfaceTexture texture = textureView.getSurfaceTexture();
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface preview = new Surface(texture);
            // The JPEG surface is an output of the session but never a target of the repeating
            // request, so preview frames never reach it; only a still capture can.
            List<Surface> outputs = new ArrayList<>(Arrays.asList(preview, jpegReader.getSurface()));
            previewRequest = camera.createCaptureRequest(recorder == null ? CameraDevice.TEMPLATE_PREVIEW : CameraDevice.TEMPLATE_RECORD);
            previewRequest.addTarget(preview);
            // A local copy, so onConfigured starts only the recorder this session was built for,
            // and only while it is still the current one; a stopRecord in between leaves the
            // released recorder alone.
            MediaRecorder sessionRecorder = recorder;
            if (sessionRecorder != null) {
                outputs.add(sessionRecorder.getSurface());
                previewRequest.addTarget(sessionRecorder.getSurface());
            }
            // Creating a new session on the device closes the previous one.
            camera.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession configured) {
                    session = configured;
                    repeatPreview();
                    if (sessionRecorder != null && sessionRecorder == recorder) {
                        sessionRecorder.start();
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession failed) {
                    // A failed configuration leaves session null, so snapshots fail and torch
                    // changes wait.
                    Log.e(TAG, "Camera session not configured");
                }
            }, handler);
        } catch (CameraAccessException | RuntimeException e) {
            Log.e(TAG, "Camera session not opened: " + e.getMessage());
        }
    }

    private void repeatPreview() {
        try {
            // The torch rides on every repeating request. For example, setFlashEnabled(true) with
            // a session puts TORCH into the shared builder and replaces the running request.
            previewRequest.set(CaptureRequest.FLASH_MODE, flashEnabled ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            session.setRepeatingRequest(previewRequest.build(), null, handler);
        } catch (CameraAccessException | RuntimeException e) {
            Log.e(TAG, "Preview not started: " + e.getMessage());
        }
    }

    private void onJpeg(ImageReader reader) {
        // Runs on the camera thread; the image is read even when no callback is waiting.
        byte[] jpeg = CameraCapture.nextJpeg(reader);
        Camera2Activity.SnapshotCallback callback = snapshotCallback;
        // Taken and cleared together, so each pending capture is answered once.
        snapshotCallback = null;
        if (callback != null) {
            // The timestamp is the JPEG's arrival time, not the moment of the capture request.
            callback.onSnapshotTaken(jpeg, System.currentTimeMillis());
        }
    }

    /** Stops the recorder and queues the video; a recording stopped before any frame has no file. */
    private void finishRecording() {
        try {
            recorder.stop();
            StreamActivityConf conf = StreamActivityConf.getFromIntent(requireActivity().getIntent());
            // Queues the video by its path with the screen's picture tag, or null without a
            // StreamActivityConf in the intent, and the time the recording began.
            UploadFiles.savePhotoAsUploadFile(videoPath, 0, null, conf == null ? null : conf.getPictureTag(), videoStartTime, null, null);
        } catch (RuntimeException e) {
            Log.e(TAG, "No video recorded: " + e.getMessage());
            // A failed stop leaves only a partial file, which is deleted so nothing unplayable is
            // queued.
            new File(videoPath).delete();
        }
        // Released and the shared flag cleared on both paths, so the screen never keeps showing a
        // recording that has ended.
        recorder.release();
        recorder = null;
        CommonSingleton.getInstance().setRecording(false);
    }

    private void closeCamera() {
        // Closing the device also ends its session; the reader is closed after the device.
        if (camera != null) {
            camera.close();
        }
        if (jpegReader != null) {
            jpegReader.close();
        }
        if (handler != null) {
            // quitSafely still runs messages already queued before it, then the thread ends; the
            // nulled fields make the next onResume start fresh.
            handler.getLooper().quitSafely();
        }
        camera = null;
        session = null;
        jpegReader = null;
        handler = null;
    }

    /** Rotation of the picture for the back camera and the current display rotation. */
    private int captureOrientation() {
        int rotation = requireActivity().getWindowManager().getDefaultDisplay().getRotation();
        // Display rotation 0 to 3 stands for steps of 90 degrees. With a sensor at 90: rotation 0
        // gives 90, rotation 1 gives 0, rotation 3 gives (90 − 270 + 360) % 360 = 180; the added
        // 360 keeps Java's remainder from going negative (−180).
        return (sensorOrientation - rotation * 90 + 360) % 360;
    }

    private StreamConfigurationMap configurations() throws CameraAccessException {
        // Looked up again on every call; nothing is cached.
        return cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    }
}
