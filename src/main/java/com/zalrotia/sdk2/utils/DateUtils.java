/*
 * Thin wrapper over android.text.format.DateUtils.formatDateTime; videoListPatternCode builds one
 * ready-made flag set to pass as patternCode.
 */
package com.zalrotia.sdk2.utils;

import android.content.Context;

import java.util.Date;

/**
 * Dates in the device's own format. A pattern code is a set of
 * android.text.format.DateUtils.FORMAT_* flags.
 */
public final class DateUtils {

    private DateUtils() {
    }

    public static String dateToDeviceFormat(Context context, int patternCode, Date date) {
        // Only the date's millisecond value is used, so a null date throws NullPointerException.
        return android.text.format.DateUtils.formatDateTime(context, date.getTime(), patternCode);
    }

    /**
     * Numeric date with year, and time, for the video list header.
     */
    public static int videoListPatternCode() {
        // The four flags are OR-ed into one int, which can be passed as is or combined with
        // further flags.
        return android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_YEAR
                | android.text.format.DateUtils.FORMAT_NUMERIC_DATE | android.text.format.DateUtils.FORMAT_SHOW_TIME;
    }
}
