/*
 * Opens the main claims screen; the overload that takes a link activity is not supported.
 */
package com.zalrotia.sdk2.activities.starters;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk2.activities.LvgMainActivity;
import com.zalrotia.sdk2.activities.deeplink.LvgBaseLinkActivity;

public class StartClaimsActivity {
    public static void start(LvgBaseLinkActivity activity, boolean selfServiceClaims) {
        // Always throws, whatever value selfServiceClaims has.
        throw new UnsupportedOperationException();
    }

    public static void start(AppCompatActivity activity) {
        activity.startActivity(new Intent(activity, LvgMainActivity.class));
    }
}
