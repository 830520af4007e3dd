/*
 * Starts the inherited permission screen for a result under request code 908, so the caller
 * receives the outcome in onActivityResult under that code.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.activities.LvgBasePermissionActivity;

/**
 * The permission screen as a request (code 908): RESULT_OK only when every permission is granted.
 */
public class PermissionRequestActivity extends LvgBasePermissionActivity {

    public static void starter(AppCompatActivity activity) {
        activity.startActivityForResult(new Intent(activity, PermissionRequestActivity.class), 908);
    }
}
