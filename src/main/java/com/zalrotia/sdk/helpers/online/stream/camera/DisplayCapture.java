/*
 * Streams the device screen as frames for the video publisher. The order of calls is: init starts
 * the background thread whose handler runs the projection, image and display callbacks; the
 * activity launches the intent from sendIntent and passes its result to setIntentResult;
 * startCaptureScreen then builds the mirror. startCapture and stopCapture only open and close the
 * gate on frames, while stopCaptureScreen and destroy free the projection, display and reader.
 */
package com.zalrotia.sdk.helpers.online.stream.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import com.opentok.android.BaseVideoCapturer;

/**
 * Screen of the device as the video source (MediaProjection): the screen is mirrored into an
 * ImageReader through a VirtualDisplay, and each frame goes to the publisher while capturing.
 * The user grants the capture through {@link #sendIntent()}; the result comes back through
 * {@link #setIntentResult(int, Intent)}.
 */
public class DisplayCapture extends BaseVideoCapturer {

    private final AppCompatActivity activity;
    private final MediaProjectionManager projectionManager;
    private int resultCode;
    private Intent resultData;
    /**
     * Set by init; the projection, the reader and the display deliver their callbacks on this
     * handler's thread.
     */
    private Handler handler;
    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    /**
     * Written by the caller of startCapture and stopCapture and read in onFrame on the handler
     * thread, hence volatile.
     */
    private volatile boolean started;

    public DisplayCapture(AppCompatActivity activity) {
        this.activity = activity;
        projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    /** The intent that asks the user to allow the screen capture. */
    public Intent sendIntent() {
        return projectionManager.createScreenCaptureIntent();
    }

    public void setIntentResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.resultData = data;
    }

    /**
     * Mirrors the screen when the user allowed it. A granted result serves one capture (Android 14
     * refuses to reuse it), so it is dropped here.
     */
    public void startCaptureScreen() {
        // Returns while a mirror is already running, or while no granted result is waiting.
        if (projection != null || resultData == null) {
            return;
        }
        projection = projectionManager.getMediaProjection(resultCode, resultData);
        resultData = null;
        // The manager gives null for a result that grants nothing, and the capture then stays off.
        if (projection == null) {
            return;
        }
        // Android 14 wants a callback before the virtual display; the system may stop the capture.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // A stop made by the system goes through the same teardown, run on the main
                // thread.
                activity.runOnUiThread(DisplayCapture.this::stopCaptureScreen);
            }
        }, handler);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Holds two images at most, and each must be closed in onFrame before more frames can
        // arrive.
        reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(this::onFrame, handler);
        display = projection.createVirtualDisplay("DisplayCapture", metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
    }

    public void stopCaptureScreen() {
        MediaProjection stopping = projection;
        // Cleared first because stop() below fires onStop. The stopCaptureScreen that onStop
        // queues then finds nothing left and returns without a second stop.
        projection = null;
        if (display != null) {
            // The display is released before the reader closes, so the display no longer draws
            // into the reader's surface.
            display.release();
            display = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
        if (stopping != null) {
            stopping.stop();
        }
    }

    private void onFrame(ImageReader imageReader) {
        // try-with-resources closes every image, whether it is dropped or sent, so the reader's
        // two slots never fill up and stall the stream.
        try (Image image = imageReader.acquireLatestImage()) {
            if (image == null || !started) {
                return;
            }
            // Rows may be padded: copy the padded width, then cut it to the screen.
            Image.Plane plane = image.getPlanes()[0];
            // Example: a width of 1080 with a row stride of 4352 bytes and 4 bytes per pixel gives
            // a bitmap 1088 pixels wide, which is cut to 1080 below.
            Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(), Bitmap.Config.ARGB_8888);
            padded.copyPixelsFromBuffer(plane.getBuffer());
            provideBitmapFrame(Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight()));
        }
    }

    @Override
    public void init() {
        HandlerThread thread = new HandlerThread("DisplayCapture");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /** Frames reach the publisher only while capturing. */
    @Override
    public int startCapture() {
        started = true;
        return 0;
    }

    @Override
    public int stopCapture() {
        started = false;
        return 0;
    }

    @Override
    public void destroy() {
        // Closing the gate first drops any frame still in flight before the mirror goes;
        // quitSafely then ends the thread after its pending callbacks.
        stopCapture();
        stopCaptureScreen();
        handler.getLooper().quitSafely();
    }

    @Override
    public boolean isCaptureStarted() {
        return started;
    }
}
