/*
 * An activity that finishes inside its own onCreate, so it is useful only for the pause and resume
 * it causes in the screen that starts it.
 */
package com.zalrotia.sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Closes as soon as it opens. Starting it pauses the screen below, as a phone call does, so a
 * recording there stops and is offered again when the screen resumes. A plain Activity, so it
 * can have a translucent theme.
 */
public class LvgDummyActivity extends Activity {

    public static void starter(AppCompatActivity activity) {
        activity.startActivity(new Intent(activity, LvgDummyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() right after super.onCreate, with no layout set, means nothing is ever drawn,
        // yet the caller still goes through onPause and onResume.
        finish();
    }
}
