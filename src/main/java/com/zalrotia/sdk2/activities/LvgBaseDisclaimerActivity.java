package com.zalrotia.sdk2.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the agreement screens.
 */
public abstract class LvgBaseDisclaimerActivity extends AppCompatActivity {

    /**
     * The screen to open once the terms are accepted; null opens the claims list.
     */
    public static Class<?> backToActivity;
}
