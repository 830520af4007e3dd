/*
 * Runs the shared base-activity setup and then finishes at once, without showing anything.
 */
package com.zalrotia.sdk2.activities;

import android.os.Bundle;

public class ActivitySearchScreen extends LvgAbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
