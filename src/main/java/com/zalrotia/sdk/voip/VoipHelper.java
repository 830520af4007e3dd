/*
 * Starts and stops a single looping ringtone. The static player is the only state, and it is
 * non-null only while a tone has been started and not yet stopped.
 */
package com.zalrotia.sdk.voip;

import android.content.Context;
import android.media.MediaPlayer;

import com.zalrotia.sdk2.R;

/**
 * The ringtone of an incoming VoIP call.
 */
public class VoipHelper {

    private static MediaPlayer player;

    /** true starts the looping ringtone (once; silent when the sound can't be played), false stops it. */
    public static synchronized void playIncomingCallSound(Context context, boolean play) {
        if (play && player == null) {
            // create returns null when the sound cannot be prepared. The application context keeps
            // the player from holding an activity.
            player = MediaPlayer.create(context.getApplicationContext(), R.raw.incoming_call);
            if (player != null) {
                player.setLooping(true);
                player.start();
            }
        } else if (!play && player != null) {
            // release frees the player's resources, and setting the field to null lets the next
            // call create a fresh one.
            player.stop();
            player.release();
            player = null;
        }
    }
}
