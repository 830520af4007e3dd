package com.zalrotia.sdk.helpers.online.stream.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.utils.Log;
import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.Publisher;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Back camera of the live stream (camera2), open while capturing, for JPEG photos at the snapshot
 * size (delivered on the camera thread), and the lantern. No preview frames go to the publisher.
 * A device without a back camera takes no photos.
 */
public class CameraCapture extends BaseVideoCapturer {

    public interface OnTakePhoto {
        void onTakePhoto(byte[] jpeg);
    }

    private static final String TAG = "CameraCapture";

    private final AppCompatActivity activity;
    private final Size snapshotSize;
    private final CameraManager cameraManager;
    /** Back camera, null when the device has none. */
    private String cameraId;
    private int sensorOrientation;
    private Handler handler;
    private volatile CameraDevice camera;
    private CameraCaptureSession captureSession;
    private ImageReader jpegReader;
    private OnTakePhoto onTakePhoto;
    private volatile boolean started;
    private volatile boolean lantern;

    public CameraCapture(AppCompatActivity activity, Size snapshotSize, Publisher.CameraCaptureResolution resolution,
                         Publisher.CameraCaptureFrameRate frameRate) {
        this.activity = activity;
        this.snapshotSize = snapshotSize;
        cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    break;
                }
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "No camera: " + e.getMessage());
        }
    }

    public void setOnTakePhoto(OnTakePhoto onTakePhoto) { this.onTakePhoto = onTakePhoto; }

    public boolean hasCamera() { return cameraId != null; }

    @Override
    public void init() {
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public int startCapture() {
        started = true;
        try {
            if (cameraId != null) {
                cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(CameraDevice device) {
                        camera = device;
                        if (started) openSession(); else closeCamera();
                    }

                    @Override
                    public void onDisconnected(CameraDevice device) { closeCamera(); }
                    @Override
                    public void onError(CameraDevice device, int error) { closeCamera(); }
                }, handler);
            }
            return 0;
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "Camera not opened: " + e.getMessage());
            return -1;
        }
    }

    @Override
    public int stopCapture() {
        started = false;
        handler.post(this::closeCamera);
        return 0;
    }

    @Override
    public void destroy() {
        stopCapture();
        handler.getLooper().quitSafely();
    }

    @Override
    public boolean isCaptureStarted() { return started; }

    /** Of the sizes, the one whose area is nearest the wanted size's. */
    public static Size nearest(Size[] sizes, Size wanted) {
        long area = (long) wanted.getWidth() * wanted.getHeight();
        return Arrays.stream(sizes).min(Comparator.comparingLong(s -> Math.abs((long) s.getWidth() * s.getHeight() - area))).get();
    }

    /** The reader's next JPEG, as bytes. */
    public static byte[] nextJpeg(ImageReader reader) {
        try (Image image = reader.acquireNextImage()) {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] jpeg = new byte[buffer.remaining()];
            buffer.get(jpeg);
            return jpeg;
        }
    }

    /** One still JPEG into the reader, turned by the degrees, with the torch on or off. */
    public static void captureStill(CameraDevice camera, CameraCaptureSession session, ImageReader reader, int degrees,
                                    boolean torch, Handler handler) throws CameraAccessException {
        CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
        request.addTarget(reader.getSurface());
        request.set(CaptureRequest.JPEG_ORIENTATION, degrees);
        request.set(CaptureRequest.FLASH_MODE, torch ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        session.capture(request.build(), null, handler);
    }

    /** The JPEG goes to the {@link OnTakePhoto} callback; with the lantern on it lights the photo. */
    public void takePhoto() {
        int degrees = (sensorOrientation - activity.getWindowManager().getDefaultDisplay().getRotation() * 90 + 360) % 360;
        handler.post(() -> {
            try {
                captureStill(camera, captureSession, jpegReader, degrees, lantern, handler);
            } catch (CameraAccessException | RuntimeException e) {
                Log.e(TAG, "Photo not taken (camera not open?): " + e.getMessage());
            }
        });
    }

    public boolean isLanternEnabled() { return lantern; }

    /** Throws when the torch can't be switched (the camera is in use, or has no flash). */
    public void enableLantern() throws CameraAccessException { setLantern(true); }
    public void disableLantern() throws CameraAccessException { setLantern(false); }

    /** The torch mode; while the camera is open the photos carry it (FLASH_MODE_TORCH). */
    private void setLantern(boolean enabled) throws CameraAccessException {
        lantern = enabled;
        if (cameraId != null && camera == null) {
            cameraManager.setTorchMode(cameraId, enabled);
        }
    }

    /** A JPEG reader at the supported size nearest the snapshot size. */
    private void openSession() {
        try {
            Size size = nearest(cameraManager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.JPEG), snapshotSize);
            jpegReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 2);
            jpegReader.setOnImageAvailableListener(reader -> deliver(nextJpeg(reader)), handler);
            camera.createCaptureSession(Arrays.asList(jpegReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) { captureSession = session; }
                @Override
                public void onConfigureFailed(CameraCaptureSession session) { Log.e(TAG, "Camera session not configured"); }
            }, handler);
        } catch (CameraAccessException | RuntimeException e) {
            Log.e(TAG, "Camera session not opened: " + e.getMessage());
        }
    }

    private void closeCamera() {
        if (camera != null) camera.close();
        if (jpegReader != null) jpegReader.close();
        captureSession = null;
        camera = null;
        jpegReader = null;
    }

    private void deliver(byte[] jpeg) {
        if (onTakePhoto != null) onTakePhoto.onTakePhoto(jpeg);
    }
}
