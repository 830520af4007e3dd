// Stand-in for ExoPlayer 2 (not served here): the player's view, a FrameLayout holding its controller.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

/**
 * Holds a PlayerControlView with the id exo_controller. There is no video surface: onResume and
 * onPause have nothing to start or stop.
 */
public class PlayerView extends FrameLayout {

    private final PlayerControlView controller;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        controller = new PlayerControlView(context);
        controller.setId(getResources().getIdentifier("exo_controller", "id", context.getPackageName()));
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPlayer(Player player) {
        // Only the controller gets the player here; the library's view also attaches its video
        // surface and subtitles.
        controller.setPlayer(player);
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
