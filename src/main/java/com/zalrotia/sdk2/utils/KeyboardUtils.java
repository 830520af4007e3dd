/*
 * Shows and hides the soft keyboard through the activity's InputMethodManager. Showing is delayed
 * and targets whichever view has focus when the delay ends, not when it was asked for. Hiding
 * happens at once and needs only a window token.
 */
package com.zalrotia.sdk2.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardUtils {

    /** Lets the focused view attach to the window before the keyboard is asked for. */
    private static final long SHOW_DELAY_MS = 200;

    private KeyboardUtils() {
    }

    /**
     * Shows the soft keyboard for the activity's focused view, after a short delay.
     */
    public static void showKeyboardWithDelay(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The runnable waits in the decor view's queue and keeps the activity reachable until it
        // runs; if no view has focus by then, no keyboard is shown.
        decor.postDelayed(() -> {
            View focus = activity.getCurrentFocus();
            if (focus != null) {
                imm(activity).showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
            }
        }, SHOW_DELAY_MS);
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // When nothing is focused, the decor view still supplies the window's token, so the
        // keyboard can be hidden anyway.
        View view = focus != null ? focus : activity.getWindow().getDecorView();
        imm(activity).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private static InputMethodManager imm(Activity activity) {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
