/*
 * Reads the shared LvgConf from CommonSingleton to brand the splash layout, then picks exactly one
 * next screen in a fixed order and finishes, so the splash never stays on the back stack. The
 * pending deep link is read from CommonSingleton once. Only the branch that opens its claim clears
 * it. The agreement and login branches leave it set, so the next screen can still act on it.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.helpers.TermsHelper;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.starters.StartAuthActivity;
import com.zalrotia.sdk2.activities.starters.StartClaimDetailActivity;
import com.zalrotia.sdk2.activities.starters.StartClaimsActivity;

import restmodule.deeplink.BaseDeepLink;

/**
 * Start-up router, shown with the company logo and copyright of the LvgConf. It opens the agreement
 * screen while its terms are not accepted, else the login screen when auth is enabled and nobody
 * is logged in, else the claim of a pending deep link or the claims list, and closes.
 */
public class LvgBaseSplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        LvgConf conf = CommonSingleton.getInstance().getLvgConf();
        ImageView ivLogo = findViewById(R.id.ivLogo);
        ivLogo.setImageResource(conf.getCompanyLogoResource());
        TextView tvCopyright = findViewById(R.id.tvCopyright);
        tvCopyright.setText(conf.getCopyright());

        BaseDeepLink deepLink = CommonSingleton.getInstance().getBaseDeepLink();
        // A conf without an agreement screen skips the terms check entirely, even when the terms
        // were never accepted.
        if (conf.getAgreementScreen() != null && !TermsHelper.isZalrotiaTermsAccepted()) {
            // Set, it makes the agreement screen open the pending deep link's claim once accepted.
            LvgBaseDisclaimerActivity.backToActivity = deepLink == null ? null : LvgMainActivity.class;
            startActivity(new Intent(this, conf.getAgreementScreen()));
        } else if (conf.isAuthEnabled() && SessionPrefs.getSession() == null) {
            StartAuthActivity.run(this);
        } else if (deepLink != null) {
            // Cleared before the claim opens, so a later pass through this screen or the agreement
            // screen, which both read it, does not open the same claim again.
            CommonSingleton.getInstance().setBaseDeepLink(null);
            // The claim is the one selected in Claims; the deep link travels with it to the claim
            // screen.
            StartClaimDetailActivity.starter(this, Claims.getSelectCurrentTicketId(), deepLink);
        } else {
            StartClaimsActivity.start(this);
        }
        // Runs on every branch, so pressing back on the next screen does not return to the splash.
        finish();
    }
}
