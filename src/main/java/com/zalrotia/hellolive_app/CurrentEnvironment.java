/*
 * Supplies the SDK environment constant and the server environment that App configures LvgStream
 * with.
 */
package com.zalrotia.hellolive_app;

import android.content.Context;

import com.zalrotia.sdk.APIServerConfiguration;
import com.zalrotia.sdk.LvgConf;

public class CurrentEnvironment {
    public static final LvgConf.Environment environment = LvgConf.Environment.HELLOLIVE;

    /**
     * @param applicationContext application context
     * @return server configuration
     */
    public static APIServerConfiguration.ServerEnvironment getServerEnvironment(Context applicationContext) {
        // Only the token of the looked-up environment is kept; its server configuration is
        // replaced by one built from a fixed base address on API version 2, with null as the
        // second argument.
        APIServerConfiguration.ServerEnvironment serverEnvironment = APIServerConfiguration.getServerEnvironment(applicationContext, "token", LvgConf.Environment.HELLOLIVE);
        return new APIServerConfiguration.ServerEnvironment(LvgConf.ServerConf.build("https://live.insurer.example/", null, LvgConf.APIVersion.API_V2), serverEnvironment.token);
    }
}
