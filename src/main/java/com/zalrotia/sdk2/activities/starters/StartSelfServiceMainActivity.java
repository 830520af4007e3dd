/*
 * The start method has an empty body, so calling it opens no screen.
 */
package com.zalrotia.sdk2.activities.starters;

import androidx.appcompat.app.AppCompatActivity;

public class StartSelfServiceMainActivity {
    public static void start(AppCompatActivity activity) {
    }
}
