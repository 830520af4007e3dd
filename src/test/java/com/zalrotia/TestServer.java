/*
 * Runs a shared ApiServer for tests and collects every network answer the app posts on the event
 * bus. start restarts the server, points the REST client and the AWS region lookup at it through
 * system properties, drops stale sticky events and answers, and registers the collector on the
 * current bus. answer and await then let a test wait on the main looper for one request's result,
 * as logIn does. otherParty joins the OpenTok session that a call's JSON names.
 */
package com.zalrotia;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.Stream;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk2.common.LvgBaseApplication;
import com.zalrotia.sdk2.net.NetEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
import restmodule.models.NetMetaData;
import restmodule.models.Session;
import restmodule.net.RestManager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The replacement server for tests (and the start command's other party of a call): started once,
 * with the app's settings pointing the REST, S3 and Cognito clients at it.
 */
public final class TestServer {

    /**
     * Kept across tests so that each restart can reuse its port.
     */
    private static ApiServer server;

    /** Every answer posted, by its request (the sticky one is only the latest of all). */
    private static final Map<NetMetaData, Object> answers = new ConcurrentHashMap<>();
    /**
     * A single collector; start registers it on whichever default bus exists, including a fresh
     * one made after an earlier test's bus was cleared.
     */
    private static final Collector collector = new Collector();

    /**
     * Keeps every answer; subscribed on the event bus for the tests.
     */
    public static class Collector {
        @Subscribe
        public void onNetEvent(NetEvent event) {
            // Keyed by the request's metadata, so a later answer to the same request replaces the
            // earlier one.
            answers.put(event.getMetaData(), event.getPayload());
        }
    }

    private TestServer() {
    }

    /**
     * Starts the server afresh from its seed, on the port of the first start (the AWS clients keep
     * the endpoints they loaded), so no test sees another's changes. The app's own configuration
     * stays; the setting points it here.
     */
    public static synchronized ApiServer start() {
        int port = 0;
        if (server != null) {
            // The port is cut from the URL's trailing ":digits/": a URL ending ":41234/" gives
            // 41234.
            port = Integer.parseInt(server.url().replaceAll(".*:(\\d+)/$", "$1"));
            // Stopped before the new start, so the same port is free to be bound again.
            server.stop();
        }
        server = ApiServer.start(port);
        System.setProperty(RestManager.SERVER_URL_SETTING, server.url());
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", server.regionsOverrideFile());
        // The previous test's sticky events and answers are dropped, so answer cannot return them.
        EventBus.getDefault().removeAllStickyEvents();
        answers.clear();
        // EventBus refuses to register the same subscriber twice, hence the check.
        if (!EventBus.getDefault().isRegistered(collector)) {
            EventBus.getDefault().register(collector);
        }
        return server;
    }

    /**
     * Logs the inspector in through the app's network facade and keeps the session, as the login
     * screen does.
     */
    public static Session logIn() throws InterruptedException {
        // This metadata object is the key that answer looks up, so the same instance goes to login
        // and to await.
        NetMetaData login = new NetMetaData(3, "login-screen");
        LvgBaseApplication.getApp(LvgApplication.getContext()).getNet().login(login, "inspector@insurer.example", "Inspect0r!");
        // Idles the main looper until the login answer is collected, failing the test once await's
        // limit is reached.
        await(() -> answer(login) != null);
        Session session = (Session) answer(login);
        SessionPrefs.setSession(session);
        return session;
    }

    /**
     * The other side of a call (the portal, a dialled phone): joins the call's OpenTok session
     * (session_id, token) and publishes its audio once connected; with leave, it hangs up then.
     */
    public static com.opentok.android.Session otherParty(Context context, JsonObject call, boolean leave) {
        // The call object must hold both session_id and token; Gson's get returns null for a
        // missing field, and getAsString on that fails.
        com.opentok.android.Session party = new com.opentok.android.Session.Builder(context, "", call.get("session_id").getAsString()).build();
        party.setSessionListener(new com.opentok.android.Session.SessionListener() {
            @Override
            public void onConnected(com.opentok.android.Session session) {
                // The publisher has no video track, so only audio is sent; with leave, disconnect
                // is called right after publish.
                session.publish(new Publisher.Builder(context).videoTrack(false).name("other party").build());
                if (leave) {
                    session.disconnect();
                }
            }

            @Override
            public void onDisconnected(com.opentok.android.Session session) {
            }

            @Override
            public void onStreamReceived(com.opentok.android.Session session, Stream stream) {
            }

            @Override
            public void onStreamDropped(com.opentok.android.Session session, Stream stream) {
            }

            @Override
            public void onError(com.opentok.android.Session session, OpentokError error) {
            }
        });
        // The returned session may not be connected yet; publishing waits for onConnected.
        party.connect(call.get("token").getAsString());
        return party;
    }

    /**
     * The payload of the sticky answer to that request, or null while it has not come.
     */
    public static Object answer(NetMetaData metaData) {
        return answers.get(metaData);
    }

    /**
     * Runs the main looper, where the answers arrive, until the condition holds (30 s at most: a
     * busy machine's first test also loads and instruments the classes it reaches).
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 1500 rounds of 20 ms sleep make the 30 s limit, 1500 * 20 = 30000 ms, not counting the
        // time spent idling.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a condition met in the last round still passes;
        // otherwise the test fails here.
        assertTrue(condition.getAsBoolean());
    }
}
