/*
 * Keeps at most one subscriber per remote stream id and mirrors every change as an event. Creating
 * a subscriber posts a create, removing one or clearing the list posts deletes, and
 * postAllSubscribers replays the current set. The caller owns the session; this class only builds
 * subscribers and, in clear, unsubscribes them.
 */
package com.zalrotia.sdk.helpers.online.stream;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.events.EventSubscriber;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Subscribers of the remote streams of a session, by stream id. Every change is posted as an
 * {@link EventSubscriber}. Used from the OpenTok callbacks, on the main thread.
 */
public class UserSubscriberList {

    /**
     * Kept in insertion order, so postAllSubscribers replays subscribers in the order they were
     * created.
     */
    private final Map<String, Subscriber> subscribers = new LinkedHashMap<>();

    /** Unsubscribes every subscriber from the session (a null session: only forgets them). */
    public void clear(Session session) {
        if (session != null) {
            for (Subscriber subscriber : subscribers.values()) {
                session.unsubscribe(subscriber);
            }
        }
        subscribers.clear();
        // A single delete with a null id is posted after the map is emptied, rather than one per
        // stream.
        EventSubscriber.delete(null);
    }

    public Subscriber createSubscriberByStream(Stream stream) {
        // Video is subscribed by default.
        return createSubscriberByStream(stream, true);
    }

    /** A new subscriber for the stream, or null when the stream already has one. */
    public Subscriber createSubscriberByStream(Stream stream, boolean subscribeToVideo) {
        if (subscribers.containsKey(stream.getStreamId())) {
            // A repeated stream yields null and posts nothing, so the caller gets nothing to
            // subscribe.
            return null;
        }
        Subscriber subscriber = new Subscriber.Builder(LvgApplication.getContext(), stream).build();
        subscriber.setSubscribeToVideo(subscribeToVideo);
        subscribers.put(stream.getStreamId(), subscriber);
        EventSubscriber.create(stream.getStreamId(), subscriber);
        return subscriber;
    }

    /** The removed subscriber, or null when the stream had none. */
    public Subscriber removeByStream(Stream stream) {
        Subscriber subscriber = subscribers.remove(stream.getStreamId());
        if (subscriber != null) {
            // No event is posted for a stream that had no subscriber.
            EventSubscriber.delete(stream.getStreamId());
        }
        return subscriber;
    }

    public boolean isEmpty() {
        return subscribers.isEmpty();
    }

    /** Posts CREATE again for each subscriber, for a screen that has just subscribed. */
    public void postAllSubscribers() {
        for (Map.Entry<String, Subscriber> entry : subscribers.entrySet()) {
            EventSubscriber.create(entry.getKey(), entry.getValue());
        }
    }
}
