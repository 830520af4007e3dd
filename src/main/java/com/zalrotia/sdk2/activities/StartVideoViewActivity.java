/*
 * A static forwarder with no state of its own: starter passes the activity, the claim and the
 * videos unchanged to LvgVideoViewActivity.starter.
 */
package com.zalrotia.sdk2.activities;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.video.Video;

/**
 * Opens the video player on a list of videos.
 */
public class StartVideoViewActivity {

    /**
     * The claim may be null; the player then shows no claim header.
     */
    public static void starter(AppCompatActivity activity, TicketDetailed claim, List<Video> videos) {
        LvgVideoViewActivity.starter(activity, claim, videos);
    }
}
