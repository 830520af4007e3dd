/*
 * Converts density-independent sizes to pixels for AR screen layout.
 */
package com.zalrotia.ar.helpers;

import android.content.res.Resources;

/** Screen maths of the AR screen. */
public class ArMathCalculations {

    /** dp to whole pixels with the system display density. */
    public static int dpToPx(int dp) {
        // The product is a float rounded to the nearest pixel: at density 2.625, 10 dp gives
        // 26.25, which becomes 26.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
