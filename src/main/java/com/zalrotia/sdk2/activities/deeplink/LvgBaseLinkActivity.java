package com.zalrotia.sdk2.activities.deeplink;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens that deep links open.
 */
public abstract class LvgBaseLinkActivity extends AppCompatActivity {
}
