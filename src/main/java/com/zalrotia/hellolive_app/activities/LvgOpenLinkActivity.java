/*
 * Reuses the SDK's deep-link activity unchanged except that its content view becomes this app's
 * splash layout.
 */
package com.zalrotia.hellolive_app.activities;

import android.os.Bundle;

import com.zalrotia.hellolive_app.R;

public class LvgOpenLinkActivity extends com.zalrotia.sdk2.activities.deeplink.LvgOpenLinkActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }
}
