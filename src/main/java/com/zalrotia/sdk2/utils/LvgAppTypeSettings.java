/*
 * Fixes the SDK variant at compile time as a constant that cannot change at runtime.
 */
package com.zalrotia.sdk2.utils;

import com.zalrotia.sdk.constants.SDKVariants;

/**
 * The sdk2 screen flavour this build is made for.
 */
public final class LvgAppTypeSettings {

    public static final SDKVariants SDK_VARIANT = SDKVariants.PRO;

    private LvgAppTypeSettings() {
    }
}
