// Stand-in for the OpenTok Android SDK (not served here): the receiving end of a remote stream.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class SubscriberKit {

    private final Context context;
    private final Stream stream;
    private boolean subscribeToVideo = true;
    private boolean subscribeToAudio = true;
    private View view;
    /** Session it is subscribed through, set by Session.subscribe. */
    Session session;

    SubscriberKit(Context context, Stream stream) {
        this.context = context;
        this.stream = stream;
    }

    public Stream getStream() { return stream; }
    public void setSubscribeToVideo(boolean subscribeToVideo) { this.subscribeToVideo = subscribeToVideo; }
    public boolean getSubscribeToVideo() { return subscribeToVideo; }
    public void setSubscribeToAudio(boolean subscribeToAudio) { this.subscribeToAudio = subscribeToAudio; }

    /**
     * Always a blank View here, while the SDK's view renders the stream's video.
     */
    public View getView() {
        if (view == null) { view = new View(context); }
        return view;
    }
}
