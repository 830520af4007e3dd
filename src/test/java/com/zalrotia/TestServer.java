package com.zalrotia;

import android.app.Activity;
import android.os.Looper;

import com.zalrotia.hellolive_app.CurrentEnvironment;
import com.zalrotia.sdk.APIServerConfiguration;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk2.LvgStream;

import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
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
        APIServerConfiguration.ServerEnvironment environment = CurrentEnvironment.getServerEnvironment(LvgApplication.getContext());
        LvgStream.init(LvgApplication.getContext(), new LvgConf.Builder()
                .setApiKey(environment.token)
                .setAPIServerConf(environment.serverConf)
                .setSplashActivityClass(Activity.class)
                .build());
        return server;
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
