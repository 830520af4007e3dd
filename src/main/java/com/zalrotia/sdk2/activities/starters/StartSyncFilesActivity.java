/*
 * Opens LvgSyncFilesActivity with a plain intent that carries no extras; the class holds only this
 * static starter.
 */
package com.zalrotia.sdk2.activities.starters;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk2.activities.LvgSyncFilesActivity;

public class StartSyncFilesActivity {
    /**
     * Opens the files-only upload screen (the queue without the claims tab).
     */
    public static void starter(AppCompatActivity activity) {
        activity.startActivity(new Intent(activity, LvgSyncFilesActivity.class));
    }
}
