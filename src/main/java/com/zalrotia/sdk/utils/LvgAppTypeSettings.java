/*
 * A compile-time constant picks the library variant, and this build is fixed to PRO.
 */
package com.zalrotia.sdk.utils;

import com.zalrotia.sdk.constants.LibraryVariants;

/**
 * The library flavour this build is made for.
 */
public final class LvgAppTypeSettings {

    public static final LibraryVariants LIBRARY_VARIANT = LibraryVariants.PRO;

    private LvgAppTypeSettings() {
    }
}
