/*
 * Static-only holder with a private constructor; volatile makes a value set on one thread visible
 * to readers on other threads.
 */
package com.zalrotia.sdk.constants;

/**
 * Process-wide holder of the application type: 4 when started through LvgStream.init, 5 for the
 * self-service app, 0 until set.
 */
public class ApplicationType {

    private static volatile int applicationType;

    private ApplicationType() {
    }

    public static void setApplicationType(int type) {
        applicationType = type;
    }

    public static int getApplicationType() {
        return applicationType;
    }
}
