/*
 * Posts changes to the stream's remote participants on the default EventBus: create wraps the
 * OpenTok Subscriber in a UserSubscriber, and delete posts with no subscriber. Receivers use type
 * to choose between adding and removing, and id to find the entry.
 */
package com.zalrotia.sdk.activities.events;

import com.opentok.android.Stream;
import com.opentok.android.Subscriber;

import org.greenrobot.eventbus.EventBus;

/**
 * A remote participant joined ({@link Type#CREATE}) or left ({@link Type#DELETE}) the stream.
 * {@link #id} is the participant's stream id; a DELETE with a null id removes everyone.
 */
public class EventSubscriber {

    public enum Type { CREATE, DELETE }

    /** Remote participant of the stream, as the subscriber bar shows it. */
    public static class UserSubscriber {

        /**
         * Held as given; getUser reads the stream anew on every call, so the label follows the
         * current stream and connection.
         */
        private final Subscriber subscriber;

        public UserSubscriber(Subscriber subscriber) {
            this.subscriber = subscriber;
        }

        public Subscriber getSubscriber() {
            return subscriber;
        }

        /** The participant's connection data, else the stream name; null when neither is set. */
        public String getUser() {
            Stream stream = subscriber.getStream();
            String data = stream.getConnection().getData();
            // An empty data string counts as missing, so the stream name is used instead.
            return data != null && !data.isEmpty() ? data : stream.getName();
        }
    }

    public final Type type;
    public final String id;
    /** Null for DELETE. */
    public final UserSubscriber subscriber;

    public EventSubscriber(Type type, String id, UserSubscriber subscriber) {
        this.type = type;
        this.id = id;
        this.subscriber = subscriber;
    }

    public static void create(String id, Subscriber subscriber) {
        EventBus.getDefault().post(new EventSubscriber(Type.CREATE, id, new UserSubscriber(subscriber)));
    }

    /** Null id: every subscriber. */
    public static void delete(String id) {
        EventBus.getDefault().post(new EventSubscriber(Type.DELETE, id, null));
    }
}
