package com.zalrotia;

import android.app.Activity;
import android.os.Looper;

import com.zalrotia.hellolive_app.CurrentEnvironment;
import com.zalrotia.sdk.APIServerConfiguration;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk2.LvgStream;
import com.zalrotia.sdk2.common.LvgBaseApplication;
import com.zalrotia.sdk2.net.NetEvent;

import org.greenrobot.eventbus.EventBus;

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

    private TestServer() {
    }

    /**
     * Starts the server if needed and configures the SDK as the app does, from its resources.
     */
    public static synchronized ApiServer start() throws Exception {
        if (server == null) {
            server = ApiServer.start(0);
            System.setProperty(RestManager.SERVER_URL_SETTING, server.url());
            System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", server.regionsOverrideFile());
        }
        EventBus.getDefault().removeAllStickyEvents();
        APIServerConfiguration.ServerEnvironment environment = CurrentEnvironment.getServerEnvironment(LvgApplication.getContext());
        LvgStream.init(LvgApplication.getContext(), new LvgConf.Builder()
                .setApiKey(environment.token)
                .setAPIServerConf(environment.serverConf)
                .setSplashActivityClass(Activity.class)
                .build());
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
        NetEvent event = EventBus.getDefault().getStickyEvent(NetEvent.class);
        return event != null && event.getMetaData() == metaData ? event.getPayload() : null;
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
