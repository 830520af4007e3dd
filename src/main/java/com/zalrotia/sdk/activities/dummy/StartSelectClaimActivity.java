/*
 * Holds only a static launcher for LvgSelectClaimsActivity; the class itself is not an Activity.
 */
package com.zalrotia.sdk.activities.dummy;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk2.activities.LvgSelectClaimsActivity;

public class StartSelectClaimActivity {
    /**
     * Opens the claims selection screen.
     */
    public static void start(AppCompatActivity activity) {
        // Plain startActivity, so no result comes back.
        activity.startActivity(new Intent(activity, LvgSelectClaimsActivity.class));
    }
}
