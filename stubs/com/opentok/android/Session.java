// Stand-in for the OpenTok Android SDK (not served here): a session of the video platform, shared by the sessions of this process with the same id.
package com.opentok.android;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Connects, publishes and signals through a registry of the connected sessions of this process.
 * All work runs on the main looper, so every listener is called there, as the real SDK does.
 */
public class Session {

    public interface SessionListener {
        void onConnected(Session session);
        void onDisconnected(Session session);
        void onStreamReceived(Session session, Stream stream);
        void onStreamDropped(Session session, Stream stream);
        void onError(Session session, OpentokError error);
    }

    public interface ArchiveListener {
        void onArchiveStarted(Session session, String archiveId, String name);
        void onArchiveStopped(Session session, String archiveId);
    }

    public interface SignalListener {
        void onSignalReceived(Session session, String type, String data, Connection connection);
    }

    public static class Builder {
        public enum TransportPolicy { All, Relay }

        private final String sessionId;

        /**
         * The context and API key are ignored here, while OpenTok uses the key to check tokens.
         */
        public Builder(Context context, String apiKey, String sessionId) { this.sessionId = sessionId; }

        /** Media stays in this process, so the route is only accepted. */
        public Builder setIceRouting(TransportPolicy policy) { return this; }

        public Session build() { return new Session(sessionId); }
    }

    /** The network's round trip before a connection is made. */
    private static final long CONNECT_MS = 300;
    /** Connected sessions by session id; used on the main thread only. */
    private static final Map<String, List<Session>> CONNECTED = new HashMap<>();

    private final String sessionId;
    private final List<PublisherKit> publishers = new ArrayList<>();
    private SessionListener sessionListener;
    private ArchiveListener archiveListener;
    private SignalListener signalListener;
    private volatile Connection connection;
    private String archiveId;
    private boolean left;

    private Session(String sessionId) { this.sessionId = sessionId; }
    public String getSessionId() { return sessionId; }

    /** Own connection, null until connected. */
    public Connection getConnection() { return connection; }

    public void setSessionListener(SessionListener listener) { sessionListener = listener; }
    public void setArchiveListener(ArchiveListener listener) { archiveListener = listener; }
    public void setSignalListener(SignalListener listener) { signalListener = listener; }

    /**
     * Joins the sessions of the same id once the network has answered (a short real-time wait), and
     * receives the streams they already publish.
     */
    public void connect(String token) {
        // Nothing goes over the network: after a fixed wait it joins same-id sessions of this
        // process and accepts any non-empty token, while OpenTok checks the token against the
        // session and key.
        Thread network = new Thread(() -> {
            try {
                Thread.sleep(CONNECT_MS);
            } catch (InterruptedException e) {
                return;
            }
            post(() -> join(token));
        });
        network.setDaemon(true);
        network.start();
    }

    private void join(String token) {
        if (connection != null || left) { return; }
        if (token == null || token.isEmpty()) {
            if (sessionListener != null) {
                sessionListener.onError(this, new OpentokError(OpentokError.Domain.SessionErrorDomain,
                        OpentokError.ErrorCode.ConnectionFailed, "No token to connect with", null));
            }
            return;
        }
        List<Session> others = new ArrayList<>(peers());
        connection = new Connection(tokenData(token));
        CONNECTED.computeIfAbsent(sessionId, id -> new ArrayList<>()).add(this);
        if (sessionListener == null) { return; }
        sessionListener.onConnected(this);
        for (Session other : others) {
            for (PublisherKit publisher : other.publishers) { sessionListener.onStreamReceived(this, publisher.getStream()); }
        }
    }

    /** Drops its streams for the others, then leaves. */
    public void disconnect() {
        post(() -> {
            left = connection == null; // still connecting: it never joins
            if (connection == null) { return; }
            for (PublisherKit publisher : new ArrayList<>(publishers)) { drop(publisher); }
            CONNECTED.computeIfPresent(sessionId, (id, peers) -> peers.remove(this) && peers.isEmpty() ? null : peers);
            connection = null;
            if (sessionListener != null) { sessionListener.onDisconnected(this); }
        });
    }

    /** Starts the capturer and offers the stream to the others; the first stream starts the archive. */
    public void publish(PublisherKit publisher) {
        post(() -> {
            if (connection == null) {
                publisher.fireError(OpentokError.ErrorCode.NotConnected, "Session is not connected");
                return;
            }
            if (publishers.contains(publisher)) { return; }
            publishers.add(publisher);
            Stream stream = publisher.startPublishing(this, new Stream(connection, publisher.name));
            for (Session other : others()) {
                if (other.sessionListener != null) { other.sessionListener.onStreamReceived(other, stream); }
            }
            // The first published stream starts an archive here and the last dropped one stops it,
            // while on OpenTok the server starts and stops archives, not a publish call.
            if (publishers.size() == 1) {
                archiveId = UUID.randomUUID().toString();
                if (archiveListener != null) { archiveListener.onArchiveStarted(this, archiveId, sessionId); }
            }
        });
    }

    public void unpublish(PublisherKit publisher) { post(() -> drop(publisher)); }

    /** Media stays in this process: a subscriber only notes the session it is attached to. */
    public void subscribe(SubscriberKit subscriber) { post(() -> subscriber.session = connection == null ? null : this); }
    public void unsubscribe(SubscriberKit subscriber) { post(() -> subscriber.session = null); }

    /** Delivered to every connected session of the same id, the sender included. */
    public void sendSignal(String type, String data) {
        // Signal type and data sizes are not checked here, while OpenTok rejects signals over its
        // length limits.
        post(() -> {
            if (connection == null) { return; }
            for (Session session : new ArrayList<>(peers())) {
                if (session.signalListener != null) { session.signalListener.onSignalReceived(session, type, data, connection); }
            }
        });
    }

    private void drop(PublisherKit publisher) {
        if (!publishers.remove(publisher)) { return; }
        Stream stream = publisher.stopPublishing();
        for (Session other : others()) {
            if (other.sessionListener != null) { other.sessionListener.onStreamDropped(other, stream); }
        }
        if (publishers.isEmpty() && archiveId != null) {
            String stopped = archiveId;
            archiveId = null;
            if (archiveListener != null) { archiveListener.onArchiveStopped(this, stopped); }
        }
    }

    /** Runs on the main looper, where the real SDK calls its listeners. */
    static void post(Runnable work) { new Handler(Looper.getMainLooper()).post(work); }

    private List<Session> peers() {
        List<Session> peers = CONNECTED.get(sessionId);
        return peers != null ? peers : new ArrayList<>();
    }

    private List<Session> others() {
        List<Session> others = new ArrayList<>(peers());
        others.remove(this);
        return others;
    }

    /** The connection data a token carries ("connection_data=..."), or null. */
    private static String tokenData(String token) {
        int start = token.indexOf("connection_data=");
        if (start < 0) { return null; }
        String data = token.substring(start + "connection_data=".length());
        int end = data.indexOf('&');
        return Uri.decode(end < 0 ? data : data.substring(0, end));
    }
}
