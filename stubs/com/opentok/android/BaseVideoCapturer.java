// Stand-in for the OpenTok Android SDK (not served here): base of a custom video source of a publisher.
package com.opentok.android;

import android.graphics.Bitmap;

/**
 * The publisher calls init() when built, startCapture() when published and stopCapture() when
 * unpublished; destroy() when the publisher is destroyed.
 */
public abstract class BaseVideoCapturer {

    private volatile long frameCount;
    /** The publisher it feeds, set when the publisher is built. */
    volatile PublisherKit publisher;

    public abstract void init();
    public abstract int startCapture();
    public abstract int stopCapture();
    public abstract void destroy();
    public abstract boolean isCaptureStarted();
    public void onPause() { }
    public void onResume() { }

    /** Hands one video frame to the publisher; the stand-in sends no media: it counts it and its view shows it. */
    protected void provideBitmapFrame(Bitmap frame) {
        frameCount++;
        if (publisher != null) { publisher.show(frame); }
    }
    public long getFrameCount() { return frameCount; }
}
