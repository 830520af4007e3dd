/*
 * Opens the sync screen on top of the current activity, with no flags and no extras.
 */
package com.zalrotia.sdk2.activities.starters;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk2.activities.LvgSyncActivity;

public class StartSyncActivity {
    public static void starter(AppCompatActivity activity) {
        activity.startActivity(new Intent(activity, LvgSyncActivity.class));
    }
}
