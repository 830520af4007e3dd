/*
 * Tests whether the app's internal storage has room for new media against a fixed threshold.
 */
package com.zalrotia.sdk.utils;

import com.zalrotia.sdk.LvgApplication;

/**
 * Device storage checks.
 */
public class StorageUtils {

    /**
     * Worked out in long arithmetic: 104,857,600 bytes.
     */
    private static final long MIN_FREE_BYTES = 100L * 1024 * 1024;

    /** True when the app's files directory has more than 100 MB free, i.e. enough to save media. */
    public static boolean checkDeviceLowMemoryLimit() {
        return LvgApplication.getContext().getFilesDir().getUsableSpace() > MIN_FREE_BYTES;
    }
}
