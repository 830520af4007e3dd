/*
 * A thin launcher over LvgBaseNotesViewActivity: starter sets the inherited static keyboard flag
 * before the start, and provideAdapter supplies the plain LvgBaseNotesAdapter that the base screen
 * uses.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk2.adapters.LvgBaseNotesAdapter;

/**
 * Notes of the selected claim (Claims.setSelectCurrentTicketId), opened from the claim screen.
 */
public class LvgNotesViewActivity extends LvgBaseNotesViewActivity {

    /**
     * showKeyboard puts the focus in the note input with the keyboard open.
     */
    public static void starter(AppCompatActivity activity, boolean showKeyboard) {
        // Static, so it must be set again before every start.
        isNeedToShowKeyboard = showKeyboard;
        activity.startActivity(new Intent(activity, LvgNotesViewActivity.class));
    }

    @Override
    protected LvgBaseNotesAdapter provideAdapter() {
        return new LvgBaseNotesAdapter();
    }
}
