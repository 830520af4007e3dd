/*
 * Each constant carries a display string, and getVariant maps a constant, or null, to that string.
 */
package com.zalrotia.sdk.constants;

/**
 * The flavour the library is built for. PRO is the inspector app, SELFSERVICE the customer app
 * opened by deep link, STREAM the bare streaming SDK started through LvgStream.
 */
public enum LibraryVariants {
    PRO("Pro"),
    SELFSERVICE("SelfService"),
    STREAM("Stream");

    private final String variant;

    /**
     * For example, SELFSERVICE carries "SelfService".
     */
    LibraryVariants(String variant) {
        this.variant = variant;
    }

    /**
     * Name of the variant as written into photo metadata; null for null.
     */
    public static String getVariant(LibraryVariants libraryVariant) {
        // Being static, it takes a null variant without the caller having to check first.
        return libraryVariant == null ? null : libraryVariant.variant;
    }
}
