/*
 * Shows a one-button alert inside an existing layout instead of in a dialog window. The
 * constructor inflates the alert layout into this FrameLayout and keeps its three text views.
 * Callers fill in title, message and button through the chained setters, then call show. Nothing
 * here hides the alert on a click, so the button's listener has to call dismiss itself.
 */
package com.zalrotia.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalrotia.sdk2.R;

/**
 * In-layout alert: a dimmed overlay with a title, a message and one button. Hidden until
 * {@link #show()}; the setters chain.
 */
public class CustomAlertView extends FrameLayout {

    private final TextView title;
    private final TextView message;
    private final TextView buttonPositive;

    public CustomAlertView(Context context) {
        this(context, null);
    }

    public CustomAlertView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With attachToRoot set to true this view becomes the parent of the inflated content,
        // which lets the findViewById calls below find its children.
        LayoutInflater.from(context).inflate(R.layout.lvg_custom_alert_view, this, true);
        title = findViewById(R.id.lvg_alert_title);
        message = findViewById(R.id.lvg_alert_message);
        buttonPositive = findViewById(R.id.lvg_alert_button_positive);
        // The overlay swallows touches so the screen below cannot be used while it shows.
        setClickable(true);
        setVisibility(GONE);
    }

    /**
     * A null title hides the title line.
     */
    public CustomAlertView setTitle(String text) {
        title.setText(text);
        // Visibility follows each call, so a later non-null title shows the line again.
        title.setVisibility(text == null ? GONE : VISIBLE);
        return this;
    }

    public CustomAlertView setMessage(String text) {
        message.setText(text);
        return this;
    }

    public CustomAlertView setButtonPositive(String text, View.OnClickListener listener) {
        buttonPositive.setText(text);
        // Replaces any listener set earlier.
        buttonPositive.setOnClickListener(listener);
        return this;
    }

    /**
     * Text colour of the buttons.
     */
    public CustomAlertView setButtonsColor(int color) {
        // Only the positive button exists, so only its colour changes.
        buttonPositive.setTextColor(color);
        return this;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void dismiss() {
        setVisibility(GONE);
    }
}
