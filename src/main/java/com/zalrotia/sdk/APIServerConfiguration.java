/*
 * Looks up an environment's API key and base URL among the app's string resources, building their
 * names at runtime. Wraps them in an API_V2 server conf with no separate auth server.
 */
package com.zalrotia.sdk;

import android.content.Context;

import java.util.Locale;

/**
 * API key and REST server of an environment, read from the app's string resources named
 * {@code <environment>_<key>} (for example {@code hellolive_token}) and
 * {@code <environment>_base_url}.
 */
public class APIServerConfiguration {

    public static class ServerEnvironment {
        public LvgConf.ServerConf serverConf;
        public String token;

        public ServerEnvironment(LvgConf.ServerConf serverConf, String token) {
            this.serverConf = serverConf;
            this.token = token;
        }
    }

    /**
     * A missing resource gives null (a null token, or a server conf with a null base URL).
     */
    public static ServerEnvironment getServerEnvironment(Context context, String key,
                                                         LvgConf.Environment environment) {
        // Locale.US keeps lowercasing independent of the device locale; PRODUCTION gives the
        // prefix production_. A null environment fails here.
        String prefix = environment.name().toLowerCase(Locale.US) + "_";
        String token = getString(context, prefix + key);
        String baseUrl = getString(context, prefix + "base_url");
        return new ServerEnvironment(
                LvgConf.ServerConf.build(baseUrl, null, LvgConf.APIVersion.API_V2), token);
    }

    private static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 when no string of that name exists in the app's package.
        return id == 0 ? null : context.getString(id);
    }
}
