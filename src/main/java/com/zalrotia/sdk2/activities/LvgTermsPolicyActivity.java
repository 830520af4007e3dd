/*
 * Shows a document in a WebView under the toolbar, taking the title and the document key from the
 * intent. The key is handed to TermsHelper.showFile, which loads it into the WebView, and every
 * link tap is routed through processingUrl, which subclasses override to handle links themselves.
 */
package com.zalrotia.sdk2.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrotia.sdk.helpers.TermsHelper;
import com.zalrotia.sdk2.R;

/**
 * Document viewer: shows the document registered in TermsHelper under the extra "FILE_KEY", with
 * the extra "TITLE_SCREEN_KEY" as title. Every link tapped in it goes to processingUrl.
 */
public class LvgTermsPolicyActivity extends LvgToolbarActivity {

    @Override
    protected int obtainResLayoutId() {
        return R.layout.lvg_terms_policy_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableBackArrow();
        setTitle(getIntent().getStringExtra("TITLE_SCREEN_KEY"));
        WebView webView = findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // This base returns false for every link, so the WebView loads links itself unless
                // a subclass overrides processingUrl.
                return processingUrl(view, url);
            }
        });
        TermsHelper.showFile(getIntent().getStringExtra("FILE_KEY"), webView);
    }

    /**
     * Handles a link of the document; true when handled, false to let the WebView load it.
     */
    protected boolean processingUrl(WebView view, String url) {
        return false;
    }
}
