/*
 * Formats the current moment with a pattern the caller supplies, using the device's default
 * locale.
 */
package com.zalrotia.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtilities {

    private DateUtilities() {
    }

    /**
     * The current date and time in the given SimpleDateFormat pattern, e.g. "MM/dd/yyyy".
     */
    public static String getCurrentDateTimeAsString(String pattern) {
        // A malformed pattern makes the SimpleDateFormat constructor throw
        // IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }
}
