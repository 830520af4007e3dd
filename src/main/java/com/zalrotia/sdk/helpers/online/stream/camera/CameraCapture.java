/*
 * Feeds the OpenTok publisher from the back camera through camera2. The constructor picks the
 * first back-facing camera and its sensor orientation; init creates the camera thread, and
 * startCapture opens the camera. Once the camera is open, openSession builds a JPEG reader and a
 * YUV preview reader with a repeating preview request. Preview frames are converted to bitmaps and
 * passed to provideBitmapFrame, while takePhoto queues a still capture whose JPEG reaches
 * OnTakePhoto. Camera callbacks, session work and closing all run on the one handler thread, and
 * the started flag lets a late onOpened close the camera instead of using it.
 */
package com.zalrotia.sdk.helpers.online.stream.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.helpers.online.quality.Quality;
import com.zalrotia.sdk.utils.Log;
import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.Publisher;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Back camera of the live stream (camera2), open while capturing: preview frames at the given
 * resolution and frame rate go to the publisher, JPEG photos at the snapshot size are delivered
 * on the camera thread; and the lantern. A device without a back camera takes no photos.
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
    /**
     * Degrees the sensor is turned from the device's natural orientation, used to turn photos.
     */
    private int sensorOrientation;
    /**
     * Camera thread, null until init(); stopCapture, takePhoto and destroy post to it, so init()
     * must run before them.
     */
    private Handler handler;
    /**
     * Set on the camera thread in onOpened and cleared in closeCamera; volatile because setLantern
     * reads it from the caller's thread.
     */
    private volatile CameraDevice camera;
    private CameraCaptureSession captureSession;
    private ImageReader jpegReader;
    private ImageReader previewReader;
    /** Wanted preview size (the supported YUV size nearest it is used) and frame rate. */
    private volatile Size previewSize;
    private volatile int fps;
    private OnTakePhoto onTakePhoto;
    /**
     * Set by startCapture and cleared by stopCapture; onOpened and onFrame check it, so work that
     * arrives after a stop is dropped.
     */
    private volatile boolean started;
    private volatile boolean lantern;

    public CameraCapture(AppCompatActivity activity, Size snapshotSize, Publisher.CameraCaptureResolution resolution,
                         Publisher.CameraCaptureFrameRate frameRate) {
        this.activity = activity;
        this.snapshotSize = snapshotSize;
        setQuality(resolution, frameRate);
        cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                // The first back-facing camera in the list wins; without one, cameraId stays null
                // and startCapture opens nothing.
                if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    break;
                }
            }
        } catch (CameraAccessException e) {
            // An access failure is only logged, and the capturer is left without a camera.
            Log.e(TAG, "No camera: " + e.getMessage());
        }
    }

    public void setOnTakePhoto(OnTakePhoto onTakePhoto) { this.onTakePhoto = onTakePhoto; }

    public boolean hasCamera() { return cameraId != null; }

    /** Preview of the next capture: OpenTok's sizes (LOW 352x288, MEDIUM 640x480, HIGH 1280x720), frames a second. */
    public void setQuality(Publisher.CameraCaptureResolution resolution, Publisher.CameraCaptureFrameRate frameRate) {
        Quality quality = resolution == Publisher.CameraCaptureResolution.HIGH ? Quality.HD
                : resolution == Publisher.CameraCaptureResolution.MEDIUM ? Quality.MD : Quality.LD;
        previewSize = new Size(quality.width, quality.height);
        // The enum name carries the rate, so FPS_30 gives 30 and FPS_15 gives 15.
        fps = Integer.parseInt(frameRate.name().substring("FPS_".length()));
    }

    /** The camera thread, once: each publisher built on this capturer calls it. */
    @Override
    public void init() {
        // A second call keeps the existing thread instead of starting another.
        if (handler != null) {
            return;
        }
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
                        // A stopCapture between openCamera and onOpened leaves started false, so
                        // the device that just opened is closed at once.
                        if (started) openSession(); else closeCamera();
                    }

                    @Override
                    public void onDisconnected(CameraDevice device) { closeCamera(); }
                    @Override
                    public void onError(CameraDevice device, int error) { closeCamera(); }
                }, handler);
            }
            // Returns 0 also when there is no back camera; the camera itself opens later, in the
            // callback.
            return 0;
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "Camera not opened: " + e.getMessage());
            // Returns -1 when opening is refused, including when the camera permission is missing.
            return -1;
        }
    }

    @Override
    public int stopCapture() {
        started = false;
        // Closing is posted to the camera thread so that it runs in order with onOpened and the
        // session callbacks, which touch the same fields.
        handler.post(this::closeCamera);
        return 0;
    }

    @Override
    public void destroy() {
        stopCapture();
        // quitSafely still delivers the close that was just posted before the thread stops.
        handler.getLooper().quitSafely();
    }

    @Override
    public boolean isCaptureStarted() { return started; }

    /** Of the sizes, the one whose area is nearest the wanted size's. */
    public static Size nearest(Size[] sizes, Size wanted) {
        // Areas are computed as long. Example: wanting 352x288 (101376) among 640x480 (307200) and
        // 320x240 (76800) picks 320x240, which is off by 24576 against 205824. An empty array
        // makes get() throw NoSuchElementException.
        long area = (long) wanted.getWidth() * wanted.getHeight();
        return Arrays.stream(sizes).min(Comparator.comparingLong(s -> Math.abs((long) s.getWidth() * s.getHeight() - area))).get();
    }

    /** The reader's next JPEG, as bytes. */
    public static byte[] nextJpeg(ImageReader reader) {
        // try-with-resources closes the image and frees its slot in the reader, which holds at
        // most two.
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
        // Only the JPEG surface is a target, so the repeating preview keeps running around the
        // still.
        session.capture(request.build(), null, handler);
    }

    /** The JPEG goes to the {@link OnTakePhoto} callback; with the lantern on it lights the photo. */
    public void takePhoto() {
        // Rotation constants count quarter turns, so the JPEG angle is the sensor angle minus the
        // display turn, kept positive. Sensor 90 with ROTATION_90 gives 0, sensor 90 with
        // ROTATION_0 gives 90, and sensor 0 with ROTATION_270 gives 90.
        int degrees = (sensorOrientation - activity.getWindowManager().getDefaultDisplay().getRotation() * 90 + 360) % 360;
        // The angle is read now, on the caller's thread; the capture itself runs on the camera
        // thread.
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

    /**
     * A JPEG reader at the supported size nearest the snapshot size, and a repeating preview into a
     * YUV reader at the supported size nearest the preview size, at the frame rate.
     */
    private void openSession() {
        try {
            StreamConfigurationMap map = cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size size = nearest(map.getOutputSizes(ImageFormat.JPEG), snapshotSize);
            // Each reader holds at most two images, and an image that is not closed keeps its
            // slot.
            jpegReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 2);
            jpegReader.setOnImageAvailableListener(reader -> deliver(nextJpeg(reader)), handler);
            Size preview = nearest(map.getOutputSizes(ImageFormat.YUV_420_888), previewSize);
            previewReader = ImageReader.newInstance(preview.getWidth(), preview.getHeight(), ImageFormat.YUV_420_888, 2);
            previewReader.setOnImageAvailableListener(this::onFrame, handler);
            CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(previewReader.getSurface());
            // Equal range ends ask auto-exposure for a fixed frame rate.
            request.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(fps, fps));
            // Both surfaces must be in the session so that captureStill can target the JPEG reader
            // later.
            camera.createCaptureSession(Arrays.asList(jpegReader.getSurface(), previewReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // Kept for takePhoto; until it is set, a photo attempt fails and is logged.
                    captureSession = session;
                    try {
                        session.setRepeatingRequest(request.build(), null, handler);
                    } catch (CameraAccessException | RuntimeException e) {
                        Log.e(TAG, "No preview: " + e.getMessage());
                    }
                }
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
        if (previewReader != null) previewReader.close();
        // Closing the device ends its capture session, so the session is only forgotten here.
        captureSession = null;
        camera = null;
        jpegReader = null;
        previewReader = null;
    }

    /** Each preview frame goes to the publisher while capturing, as DisplayCapture's do. */
    private void onFrame(ImageReader reader) {
        // acquireLatestImage drops older queued frames, so a slow conversion skips frames rather
        // than falling behind; a null image means none was ready.
        try (Image image = reader.acquireLatestImage()) {
            if (image != null && started) {
                provideBitmapFrame(toBitmap(image));
            }
        }
    }

    /** A YUV_420_888 frame (BT.601, video range) as an ARGB bitmap. */
    private static Bitmap toBitmap(Image image) {
        int width = image.getWidth();
        Image.Plane[] planes = image.getPlanes();
        int[] argb = new int[width * image.getHeight()];
        // Y is full size, while U and V are sampled once per 2x2 block, hence row / 2 and col / 2.
        for (int i = 0; i < argb.length; i++) {
            int row = i / width;
            int col = i % width;
            int y = 298 * (byteAt(planes[0], row, col) - 16);
            int u = byteAt(planes[1], row / 2, col / 2) - 128;
            int v = byteAt(planes[2], row / 2, col / 2) - 128;
            // Coefficients are scaled by 256, so adding 128 and shifting by 8 rounds. For example,
            // Y 16 with U and V at 128 gives black, and Y 235 gives 298 * 219 = 65262, then (65262
            // + 128) >> 8 = 255 in each channel.
            argb[i] = Color.rgb(clamp((y + 409 * v + 128) >> 8), clamp((y - 100 * u - 208 * v + 128) >> 8), clamp((y + 516 * u + 128) >> 8));
        }
        return Bitmap.createBitmap(argb, width, image.getHeight(), Bitmap.Config.ARGB_8888);
    }

    private static int byteAt(Image.Plane plane, int row, int col) {
        // The strides allow for padded rows and interleaved chroma; & 0xff reads the byte as
        // unsigned.
        return plane.getBuffer().get(row * plane.getRowStride() + col * plane.getPixelStride()) & 0xff;
    }

    private static int clamp(int value) {
        // Keeps each channel in 0..255 after rounding, since the sums can go negative or past 255.
        return Math.max(0, Math.min(255, value));
    }

    private void deliver(byte[] jpeg) {
        // Runs on the camera thread; with no callback set, the JPEG is dropped.
        if (onTakePhoto != null) onTakePhoto.onTakePhoto(jpeg);
    }
}
