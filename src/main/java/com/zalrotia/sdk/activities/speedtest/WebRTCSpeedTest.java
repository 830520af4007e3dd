/*
 * start() resets the view, tells the listener and launches a worker thread that uploads, sums the
 * byte counts the server reports, and posts progress and the result back through runOnUiThread.
 * The worker field is the shared token: the loop continues, and posted actions run, only while it
 * still holds that thread. So stop() or a new start() silences an older worker even while its
 * current request finishes.
 */
package com.zalrotia.sdk.activities.speedtest;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;

import java.util.Random;

import restmodule.net.RestManager;
import retrofit.mime.TypedByteArray;

/**
 * Upload speed test against the server: posts PAYLOADS random payloads of PAYLOAD_SIZE bytes one
 * after another on a background thread and reports the bits the server received per second. The
 * progress view and the listener are called on the main thread; a stopped test reports nothing
 * more.
 */
public class WebRTCSpeedTest {

    public interface OnResultListener {
        void onStart();

        void onError(String errorText);

        void onFinish(LvgSpeedTestResult testResult);
    }

    /**
     * Three uploads of 256 KiB, 786432 bytes in all.
     */
    private static final int PAYLOADS = 3;
    private static final int PAYLOAD_SIZE = 256 * 1024;

    private final AppCompatActivity activity;
    private final SpeedTestProgressView progressView;
    private final OnResultListener listener;
    /** Thread of the running test; null when none runs. */
    private volatile Thread worker;

    public WebRTCSpeedTest(AppCompatActivity activity, SpeedTestProgressView progressView, OnResultListener listener) {
        this.activity = activity;
        this.progressView = progressView;
        this.listener = listener;
    }

    /** Call on the main thread. A running test is stopped first. */
    public void start() {
        // Retires any older worker; its later posts no longer match worker and are dropped.
        stop();
        listener.onStart();
        progressView.testStarted();
        worker = new Thread(this::run, "speed-test");
        worker.start();
    }

    /** Call on the main thread. Ends a running test at once: the progress view completes, no result follows. */
    public void stop() {
        // Already null after end() or an earlier stop(), so testComplete is sent once per test.
        if (worker != null) {
            worker = null;
            progressView.testComplete();
        }
    }

    private void run() {
        // The identity this run compares worker against.
        Thread thread = Thread.currentThread();
        byte[] payload = new byte[PAYLOAD_SIZE];
        // Random bytes, so no compression on the way can shorten the upload.
        new Random().nextBytes(payload);
        long bytes = 0;
        long start = System.nanoTime();
        try {
            // Checked only before each upload; an upload already under way still completes, but
            // onMain drops its progress.
            for (int i = 0; i < PAYLOADS && worker == thread; i++) {
                JsonObject answer = RestManager.getRestWebRTC().speedTest(new TypedByteArray("application/octet-stream", payload));
                // Counts the bytes the server says it received, not the bytes sent.
                bytes += answer.get("bytes").getAsLong();
                float progress = (i + 1f) / PAYLOADS;
                onMain(thread, () -> progressView.setProgress(progress));
            }
            // Bits times 1e9 divided by the elapsed nanoseconds gives bps; 786432 bytes in 2 s is
            // 6291456 bits / 2 = 3145728 bps. Math.max keeps the divisor at least 1.
            LvgSpeedTestResult result = new LvgSpeedTestResult(bytes * 8 * 1_000_000_000L / Math.max(1, System.nanoTime() - start));
            onMain(thread, () -> end(() -> listener.onFinish(result)));
        } catch (RuntimeException e) {
            // Any RuntimeException from the call or from reading the answer ends here;
            // getMessage() may be null.
            onMain(thread, () -> end(() -> listener.onError(e.getMessage())));
        }
    }

    /** Runs the action on the main thread unless the test of that thread was stopped. */
    private void onMain(Thread thread, Runnable action) {
        activity.runOnUiThread(() -> {
            // Checked when the action runs on the main thread, not when it is posted, so a stop()
            // in between wins.
            if (worker == thread) action.run();
        });
    }

    private void end(Runnable report) {
        // Cleared before reporting, so a stop() called from the listener does nothing and
        // testComplete is not sent twice.
        worker = null;
        report.run();
        progressView.testComplete();
    }
}
