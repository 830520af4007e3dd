package com.zalrotia;

import android.os.Looper;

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
 * The replacement server for tests: started once, with the app's settings pointing the REST, S3
 * and Cognito clients at it.
 */
public final class TestServer {

    private static ApiServer server;

    /** Every answer posted, by its request (the sticky one is only the latest of all). */
    private static final Map<NetMetaData, Object> answers = new ConcurrentHashMap<>();
    private static final Collector collector = new Collector();

    /**
     * Keeps every answer; subscribed on the event bus for the tests.
     */
    public static class Collector {
        @Subscribe
        public void onNetEvent(NetEvent event) {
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
            port = Integer.parseInt(server.url().replaceAll(".*:(\\d+)/$", "$1"));
            server.stop();
        }
        server = ApiServer.start(port);
        System.setProperty(RestManager.SERVER_URL_SETTING, server.url());
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", server.regionsOverrideFile());
        EventBus.getDefault().removeAllStickyEvents();
        answers.clear();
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
        NetMetaData login = new NetMetaData(3, "login-screen");
        LvgBaseApplication.getApp(LvgApplication.getContext()).getNet().login(login, "inspector@insurer.example", "Inspect0r!");
        await(() -> answer(login) != null);
        Session session = (Session) answer(login);
        SessionPrefs.setSession(session);
        return session;
    }

    /**
     * The payload of the sticky answer to that request, or null while it has not come.
     */
    public static Object answer(NetMetaData metaData) {
        return answers.get(metaData);
    }

    /**
     * Runs the main looper, where the answers arrive, until the condition holds (10 s at most).
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
