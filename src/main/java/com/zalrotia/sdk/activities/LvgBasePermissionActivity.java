/*
 * Runs the inherited permission check as soon as the screen is created, and finishes with
 * RESULT_OK from the grant callback.
 */
package com.zalrotia.sdk.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk2.activities.LvgAbstractActivity;

/**
 * Asks for the permissions of Injection.injectPermissions(). It closes with RESULT_OK once all
 * are granted; a denial shows why they are needed and closes with RESULT_CANCELED.
 */
public class LvgBasePermissionActivity extends LvgAbstractActivity {

    /**
     * Started with startActivity and no request code, so the result set on grant is not delivered
     * back to this caller.
     */
    public static void starter(AppCompatActivity activity) {
        activity.startActivity(new Intent(activity, LvgBasePermissionActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing here reads savedInstanceState, so the check runs again on every creation,
        // recreation included.
        checkPermissions(this);
    }

    @Override
    protected void onPermissionGranted(AppCompatActivity activity) {
        // The result has to be set before finish() to be delivered with it.
        setResult(RESULT_OK);
        finish();
    }
}
