/*
 * Builds a modal full-screen spinner dialog. The message view is shown with the given text, or
 * hidden when the message is null.
 */
package com.zalrotia.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zalrotia.sdk2.R;

/**
 * Full-screen blocking progress spinner with an optional message below it.
 */
public class SpinnerDialog extends Dialog {

    public SpinnerDialog(Context context, String message) {
        // A translucent full-screen theme with no title bar lets the screen behind show through
        // the layout.
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        setContentView(R.layout.lvg_spinner_dialog);
        // Back presses and outside touches cannot dismiss it; the owner must call dismiss().
        setCancelable(false);
        TextView messageView = findViewById(R.id.lvg_spinner_message);
        // Hidden with GONE rather than INVISIBLE, so the message takes no space and the spinner
        // alone stays centred.
        if (message == null) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
        }
    }
}
