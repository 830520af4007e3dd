/*
 * Extends the base agreement screen. When the terms were accepted before, it routes at once
 * without inflating its layout. Otherwise Accept records the acceptance through TermsHelper and
 * runs the same routing. The two document buttons open LvgTermsPolicyActivity on top of this
 * screen without leaving it. openNext reads the deep link and the backToActivity value the splash
 * set, and it finishes this screen in every case.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;

import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.helpers.TermsHelper;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.starters.StartClaimDetailActivity;
import com.zalrotia.sdk2.activities.starters.StartAuthActivity;
import com.zalrotia.sdk2.activities.starters.StartClaimsActivity;

import restmodule.deeplink.BaseDeepLink;

/**
 * The SDK's agreement screen: its terms and privacy policy, and Accept. Once they are accepted
 * (now or before) it opens the login screen while sign-in is on and nobody is logged in, else the
 * pending deep link's claim, else backToActivity, else the claims list.
 */
public class LvgDisclaimerActivity extends LvgBaseDisclaimerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TermsHelper.isZalrotiaTermsAccepted()) {
            openNext();
            // Returning here skips setContentView; openNext has already started the next screen
            // and called finish.
            return;
        }
        setContentView(R.layout.lvg_disclaimer_activity);
        findViewById(R.id.btnTerms).setOnClickListener(v -> openDocument(R.string.sdk_terms_and_conditions, TermsHelper.ZALROTIA_TERMS));
        findViewById(R.id.btnPrivacy).setOnClickListener(v -> openDocument(R.string.sdk_privacy_policy, TermsHelper.ZALROTIA_PRIVACY));
        findViewById(R.id.btnAccept).setOnClickListener(v -> {
            // Stored before routing, so the splash and this screen skip the agreement on every
            // later start.
            TermsHelper.setZalrotiaTermsAccepted();
            openNext();
        });
    }

    /**
     * The title text and the TermsHelper document name go in as the TITLE_SCREEN_KEY and FILE_KEY
     * extras. This screen is not finished, so back from the document returns here.
     */
    private void openDocument(int titleRes, String file) {
        startActivity(new Intent(this, LvgTermsPolicyActivity.class)
                .putExtra("TITLE_SCREEN_KEY", getString(titleRes))
                .putExtra("FILE_KEY", file));
    }

    private void openNext() {
        BaseDeepLink deepLink = CommonSingleton.getInstance().getBaseDeepLink();
        // The login check comes first, so a pending deep link waits until a session exists.
        if (CommonSingleton.getInstance().getLvgConf().isAuthEnabled() && SessionPrefs.getSession() == null) {
            StartAuthActivity.run(this);
        } else if (deepLink != null) {
            // The deep link is not cleared here, unlike in the splash.
            StartClaimDetailActivity.starter(this, Claims.getSelectCurrentTicketId(), deepLink);
        } else if (backToActivity != null) {
            startActivity(new Intent(this, backToActivity));
        } else {
            StartClaimsActivity.start(this);
        }
        finish();
    }
}
