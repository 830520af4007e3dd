package com.zalrotia;

import com.zalrotia.sdk.LvgConf;

/**
 * The environment of the generic build ({@link com.zalrotia.sdk2.App}): PRODUCTION, where sign-in
 * is on.
 */
public class CurrentEnvironment {
    /**
     * Passed to LvgConf and to the server configuration lookup.
     */
    public static final LvgConf.Environment environment = LvgConf.Environment.PRODUCTION;
}
