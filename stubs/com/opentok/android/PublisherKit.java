// Stand-in for the OpenTok Android SDK (not served here): a local stream to publish to a session.
package com.opentok.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);
        void onStreamDestroyed(PublisherKit publisher, Stream stream);
        void onError(PublisherKit publisher, OpentokError error);
    }

    private final Context context;
    private final BaseVideoCapturer capturer;
    final String name;
    private boolean publishAudio;
    private PublisherListener listener;
    private ImageView view;
    private Session session;
    private Stream stream;

    PublisherKit(Context context, BaseVideoCapturer capturer, boolean audioTrack, String name) {
        this.context = context;
        this.capturer = capturer;
        this.publishAudio = audioTrack;
        this.name = name;
        if (capturer != null) {
            capturer.publisher = this;
            capturer.init();
        }
    }

    /** Null until published. */
    public Stream getStream() { return stream; }
    public void setPublisherListener(PublisherListener listener) { this.listener = listener; }
    /**
     * Only a flag here: no audio is captured or sent, while the SDK mutes or unmutes the published
     * audio.
     */
    public void setPublishAudio(boolean publishAudio) { this.publishAudio = publishAudio; }
    public boolean getPublishAudio() { return publishAudio; }

    /** Styles only change how the real SDK renders; the stand-in's view shows the last frame as it is. */
    public void setStyle(String key, String value) { }

    public View getView() {
        if (view == null) { view = new ImageView(context); }
        return view;
    }

    /** The view shows the frame, on the main thread. */
    void show(Bitmap frame) { Session.post(() -> ((ImageView) getView()).setImageBitmap(frame)); }

    /** The video source, null without a video track. */
    public BaseVideoCapturer getCapturer() { return capturer; }

    public void destroy() {
        if (session != null) { session.unpublish(this); }
        if (capturer != null) { Session.post(capturer::destroy); }
    }

    Stream startPublishing(Session session, Stream stream) {
        this.session = session;
        this.stream = stream;
        if (capturer != null && !capturer.isCaptureStarted()) {
            capturer.startCapture();
        }
        if (listener != null) { listener.onStreamCreated(this, stream); }
        return stream;
    }

    Stream stopPublishing() {
        Stream stopped = stream;
        stream = null;
        if (capturer != null && capturer.isCaptureStarted()) {
            capturer.stopCapture();
        }
        if (listener != null) { listener.onStreamDestroyed(this, stopped); }
        return stopped;
    }

    void fireError(OpentokError.ErrorCode code, String message) {
        if (listener != null) { listener.onError(this, new OpentokError(OpentokError.Domain.PublisherErrorDomain, code, message, null)); }
    }
}
