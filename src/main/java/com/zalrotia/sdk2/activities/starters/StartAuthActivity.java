/*
 * Opens the authentication screen, either as the root of a new cleared task or on top of the
 * current stack.
 */
package com.zalrotia.sdk2.activities.starters;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk2.activities.LvgAuthActivity;

public class StartAuthActivity {
    public static void run(AppCompatActivity activity) {
        Intent intent = new Intent(activity, LvgAuthActivity.class);
        // The two flags are separate bits, so adding them gives the same value as OR-ing them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK + Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static void runWithoutFlags(AppCompatActivity activity) {
        Intent intent = new Intent(activity, LvgAuthActivity.class);
        activity.startActivity(intent);
    }

    public static Class getAuthActivityClass() {
        return LvgAuthActivity.class;
    }
}
