/*
 * Shows a two-step consent screen before the app's claim screens. The first panel links to two
 * bundled policy files; Next fades that panel out and reveals the second panel, which links to the
 * SDK's own terms and privacy documents. Done stores agreement in the shared app settings and then
 * routes on. If agreement was already stored, both panels are skipped and the SDK disclaimer
 * activity opens instead. Links are made by searching each TextView's text for fixed phrases and
 * attaching clickable spans. Each span carries a tag string, and that tag decides which
 * TermsPolicyActivity document opens.
 */
package com.zalrotia.hellolive_app.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.zalrotia.hellolive_app.R;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.helpers.TermsHelper;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.activities.LvgBaseDisclaimerActivity;
import com.zalrotia.sdk2.activities.LvgDisclaimerActivity;
import com.zalrotia.sdk2.activities.starters.StartClaimDetailActivity;
import com.zalrotia.sdk2.activities.starters.StartClaimsActivity;

import restmodule.deeplink.BaseDeepLink;

public class InfoActivity extends LvgBaseDisclaimerActivity {

    /**
     * These keys name the bundled files registered with TermsHelper and are also the tags carried
     * by the screen-one spans. TextClickListener and TermsPolicyActivity compare against these
     * constants, so both sides stay in step only while they share these values.
     */
    public static final String HELLO_FILE_TERMS = "hello_terms_and_conditions";
    public static final String HELLO_FILE_PRIVACY = "hello_privacy_policy";


    /**
     * These views are looked up in onCreate. Screen one (text and Next) and screen two (text and
     * Done) are switched only by changing their visibility.
     */
    LinearLayout llButtonNext;
    LinearLayout llButtonDone;
    RelativeLayout rlLicenceScreenOne;
    RelativeLayout rlLicenceScreenTwo;
    TextView tvLicenceTextScreenOne;
    TextView tvLicenceTextScreenTwo;
    ImageView ivButtonNext;
    TextView tvButtonNext;
    TextView tvButtonDone;

    /**
     * The colour is resolved from the application context when the instance is constructed, before
     * onCreate runs. It is shared by the ForegroundColorSpans and by
     * TextClickListener.updateDrawState.
     */
    private int mLinkColor = ContextCompat.getColor(LvgApplication.getContext(), R.color.link_color);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and the fullscreen flags are set before super.onCreate and
        // setContentView, because the platform rejects requestWindowFeature once content has been
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer_app);

        // Registers the raw resources under the same keys the screen-one spans carry. The terms
        // key is paired with R.raw.terms_and_conditions.
        TermsHelper.addCustomFileToStorage(HELLO_FILE_PRIVACY, R.raw.hello_privacy_policy);
        TermsHelper.addCustomFileToStorage(HELLO_FILE_TERMS, R.raw.terms_and_conditions);


        rlLicenceScreenOne = findViewById(R.id.rlLicenceScreenOne);
        tvLicenceTextScreenOne = findViewById(R.id.tvLicenceTextScreenOne);
        ivButtonNext = findViewById(R.id.ivButtonNext);
        tvButtonNext = findViewById(R.id.tvButtonNext);

        rlLicenceScreenTwo = findViewById(R.id.rlLicenceScreenTwo);
        tvLicenceTextScreenTwo = findViewById(R.id.tvLicenceTextScreenTwo);
        tvButtonDone = findViewById(R.id.tvButonDone);

        llButtonNext = findViewById(R.id.llButtonNext);
        llButtonDone = findViewById(R.id.llButtonDone);



        // Initial state: only screen one and Next are visible. Done stays hidden until the Next
        // fade has finished.
        rlLicenceScreenOne.setVisibility(View.VISIBLE);
        llButtonNext.setVisibility(View.VISIBLE);
        rlLicenceScreenTwo.setVisibility(View.GONE);
        llButtonDone.setVisibility(View.GONE);

        TypefaceUtils.setTypeface(R.string.typeface_avenir_next_ltpro_regular,
                new TextView[]{tvLicenceTextScreenOne, tvButtonNext, tvLicenceTextScreenTwo, tvButtonDone});


        // Users who already agreed leave at once. The return prevents links and listeners from
        // being wired on an activity that is finishing.
        if (CommonSingleton.getInstance().getAppSetting().getAgree()) {
            tvButtonDone.setText(R.string.ok);
            goToDisclaimerScreenAndFinish();
            return;
        }

        setupLinksScreenOne();
        setupLinksScreenTwo();

        // translationY(0) leaves the position unchanged, so only alpha animates to 0. The swap to
        // screen two runs in onAnimationEnd, which means the second panel appears only after the
        // fade completes.
        llButtonNext.setOnClickListener(view ->
                rlLicenceScreenOne.animate().translationY(0).alpha(0)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                rlLicenceScreenOne.setVisibility(View.GONE);
                                llButtonNext.setVisibility(View.GONE);
                                rlLicenceScreenTwo.setVisibility(View.VISIBLE);
                                llButtonDone.setVisibility(View.VISIBLE);
                            }
                        }));

        llButtonDone.setOnClickListener(view -> {
                    // Agreement is stored before navigating, so the next onCreate takes the early
                    // exit above.
                    CommonSingleton.getInstance().getAppSetting().setAgree(true);

                    // When backToActivity (from the base class) is set, a pending deep link goes
                    // to the claim detail screen and no deep link reopens that target activity.
                    // With no target, the claims list opens.
                    if (backToActivity != null) {
                        BaseDeepLink deepLink = CommonSingleton.getInstance().getBaseDeepLink();
                        Long ticketId = CommonSingleton.getInstance().getCurrentTicketId();
                        if (deepLink == null) {
                            startActivity(new Intent(InfoActivity.this, backToActivity));
                        } else {
                            // The null check passes null instead of unboxing a missing ticket id,
                            // which would throw.
                            StartClaimDetailActivity.starter(InfoActivity.this, ticketId == null ? null : ticketId.intValue(), CommonSingleton.getInstance().getBaseDeepLink());
                        }
                    } else {
                        StartClaimsActivity.start(InfoActivity.this);
                    }

                    // The activity finishes in every branch, so Back from the next screen does not
                    // return here.
                    finish();
                }
        );
    }


    private void goToDisclaimerScreenAndFinish() {
        startActivity(new Intent(this, LvgDisclaimerActivity.class));
        finish();
    }


    /**
     * Only the first occurrence of each phrase is linked. The match is exact and case-sensitive; a
     * phrase not found gives -1 and gets no link. Example: for "Read our Privacy Policy",
     * privacyStart is 9 and the spans cover 9 to 23.
     */
    private void setupLinksScreenOne() {
        String wholeString = tvLicenceTextScreenOne.getText().toString();
        String privacy = "Privacy Policy";
        int privacyStart = wholeString.indexOf(privacy);
        String term = "Terms of Service";
        int termStart = wholeString.indexOf(term);

        // Each found phrase gets three spans over the same range: link colour, a transparent
        // background, and the click handler.
        Spannable spannable = new SpannableString(wholeString);


        if (privacyStart != -1) {
            spannable.setSpan(new ForegroundColorSpan(mLinkColor),
                    privacyStart, privacyStart + privacy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new BackgroundColorSpan(Color.TRANSPARENT),
                    privacyStart, privacyStart + privacy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new TextClickListener(HELLO_FILE_PRIVACY),
                    privacyStart, privacyStart + privacy.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        if (termStart != -1) {
            spannable.setSpan(new ForegroundColorSpan(mLinkColor),
                    termStart, termStart + term.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new BackgroundColorSpan(Color.TRANSPARENT),
                    termStart, termStart + term.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new TextClickListener(HELLO_FILE_TERMS),
                    termStart, termStart + term.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }


        // LinkMovementMethod is what delivers taps to the ClickableSpans; without it the text
        // looks styled but does nothing when tapped.
        tvLicenceTextScreenOne.setMovementMethod(LinkMovementMethod.getInstance());
        tvLicenceTextScreenOne.setText(spannable);
    }


    /**
     * Works like screen one but links three phrases. Their tags are web addresses, which
     * TextClickListener maps to SDK document keys; the privacy phrase and the notice phrase share
     * one tag, so both open the same document.
     */
    private void setupLinksScreenTwo() {
        String wholeString = tvLicenceTextScreenTwo.getText().toString();

        String terms = "Zalrotia Terms and Conditions";
        int termsStart = wholeString.indexOf(terms);
        String privacy = "Privacy Policy";
        int privacyStart = wholeString.indexOf(privacy);
        String notice = "Customer Privacy Notice";
        int noticeStart = wholeString.indexOf(notice);

        Spannable spannable = new SpannableString(wholeString);

        if (termsStart != -1) {
            spannable.setSpan(new ForegroundColorSpan(mLinkColor),
                    termsStart, termsStart + terms.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new BackgroundColorSpan(Color.TRANSPARENT),
                    termsStart, termsStart + terms.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new TextClickListener("http://www.vendor.example/terms"),
                    termsStart, termsStart + terms.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        if (privacyStart != -1) {
            spannable.setSpan(new ForegroundColorSpan(mLinkColor),
                    privacyStart, privacyStart + privacy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new BackgroundColorSpan(Color.TRANSPARENT),
                    privacyStart, privacyStart + privacy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new TextClickListener("http://www.vendor.example/privacy"),
                    privacyStart, privacyStart + privacy.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        if (noticeStart != -1) {
            spannable.setSpan(new ForegroundColorSpan(mLinkColor),
                    noticeStart, noticeStart + notice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new BackgroundColorSpan(Color.TRANSPARENT),
                    noticeStart, noticeStart + notice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new TextClickListener("http://www.vendor.example/privacy"),
                    noticeStart, noticeStart + notice.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        tvLicenceTextScreenTwo.setMovementMethod(LinkMovementMethod.getInstance());
        tvLicenceTextScreenTwo.setText(spannable);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    /**
     * A ClickableSpan holding a tag string. onClick turns the tag into a TermsPolicyActivity
     * intent carrying a title and a file key, comparing tags without regard to case.
     */
    private class TextClickListener extends ClickableSpan {

        private String url;

        public TextClickListener(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View view) {
            // The two local keys open the bundled files. Afterwards the screen-one text is made
            // non-focusable.
            if (HELLO_FILE_PRIVACY.equalsIgnoreCase(url)) {

                Intent privacy = TermsPolicyActivity
                        .getTermsPolicyIntent(getString(R.string.hello_privacy_policy), HELLO_FILE_PRIVACY);
                startActivity(privacy);
                tvLicenceTextScreenOne.setFocusable(false);
                tvLicenceTextScreenOne.setFocusableInTouchMode(false);

            } else if (HELLO_FILE_TERMS.equalsIgnoreCase(url)) {

                Intent termText = TermsPolicyActivity
                        .getTermsPolicyIntent(getString(R.string.terms_and_condition), HELLO_FILE_TERMS);
                startActivity(termText);
                tvLicenceTextScreenOne.setFocusable(false);
                tvLicenceTextScreenOne.setFocusableInTouchMode(false);

            } else {

                // Any other tag is checked against the two addresses from screen two. A tag
                // matching neither opens nothing, but focus is still cleared on screen two.
                if (url.equalsIgnoreCase("http://www.vendor.example/terms")) {
                    Intent termText = TermsPolicyActivity
                            .getTermsPolicyIntent(getString(R.string.sdk_terms_and_conditions), "ZALROTIA_TERMS");
                    startActivity(termText);
                } else if (url.equalsIgnoreCase("http://www.vendor.example/privacy")) {
                    Intent privacy = TermsPolicyActivity
                            .getTermsPolicyIntent(getString(R.string.sdk_privacy_policy), "ZALROTIA_PRIVACY");
                    startActivity(privacy);
                }
                tvLicenceTextScreenTwo.setFocusable(false);
                tvLicenceTextScreenTwo.setFocusableInTouchMode(false);
            }
        }

        /**
         * Replaces the default link paint: link colour, fake bold, no underline, and a white
         * shadow with radius 10 offset by (1, 1).
         */
        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            ds.setColor(mLinkColor);
            ds.setFakeBoldText(true);
            ds.setUnderlineText(false);
            ds.setShadowLayer(10, 1, 1, Color.WHITE);

        }
    }
}
