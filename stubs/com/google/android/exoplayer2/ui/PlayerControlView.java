// Stand-in for ExoPlayer 2 (not served here): the playback controls, a FrameLayout.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

/**
 * Inflates the app's layout named exo_player_control_view (as apps override ExoPlayer's own
 * controller layout); its exo_play button starts playback.
 */
public class PlayerControlView extends FrameLayout {

    private Player player;

    public PlayerControlView(Context context) {
        this(context, null);
    }

    public PlayerControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        String pkg = context.getPackageName();
        int layout = getResources().getIdentifier("exo_player_control_view", "layout", pkg);
        if (layout != 0) {
            LayoutInflater.from(context).inflate(layout, this);
        }
        // Only exo_play gets a listener here; the library's controller also wires the layout's
        // pause, seek and progress views.
        View play = findViewById(getResources().getIdentifier("exo_play", "id", pkg));
        if (play != null) {
            play.setOnClickListener(v -> {
                if (player != null) {
                    player.setPlayWhenReady(true);
                }
            });
        }
    }

    public void setPlayer(Player player) {
        this.player = player;
    }
}
