/*
 * Opens the SDK terms viewer for this app and intercepts one in-page link. getTermsPolicyIntent
 * builds the intent from the application context and adds the title and file extras only when they
 * are non-null. processingUrl opens the bundled privacy file for URLs ending in the app's privacy
 * marker and passes every other URL to the SDK, returning its result.
 */
package com.zalrotia.hellolive_app.activities;

import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import com.zalrotia.hellolive_app.R;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk2.activities.LvgTermsPolicyActivity;

public class TermsPolicyActivity extends LvgTermsPolicyActivity {

    private static final String TAG = "TermsPolicyActivity";

    public static Intent getTermsPolicyIntent(String title, String file) {
        Intent intent = new Intent(LvgApplication.getContext(), TermsPolicyActivity.class);
        if (title != null) intent.putExtra("TITLE_SCREEN_KEY", title);
        if (file != null) intent.putExtra("FILE_KEY", file);
        return intent;
    }


    @Override
    protected boolean processingUrl(WebView view, String url) {
        Log.d(TAG, "processingUrl "+ url);
        if (url.endsWith("sdk:privacy_hello")) {
            startActivity(getTermsPolicyIntent(getString(R.string.hello_privacy_policy), InfoActivity.HELLO_FILE_PRIVACY));
            return true;
        } else {
            return super.processingUrl(view, url);
        }
    }
}
