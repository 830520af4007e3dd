/*
 * Password-change screen opened from a login screen via starter(), which stores the caller's hash
 * statically and passes email, current password and requirements as extras. When the base class
 * reports success, a dialog is shown, and on its callback the user profile is requested with
 * request id 1. The sticky net event with that id saves the profile on the current user, opens the
 * main screen as a new task and closes this screen.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.activities.LvgBaseChangePasswordActivity;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.common.LvgBaseApplication;
import com.zalrotia.sdk2.net.NetEvent;

import restmodule.models.NetMetaData;
import restmodule.models.Session;
import restmodule.models.profile.UserProfile;

public class LvgChangePasswordActivity extends LvgBaseChangePasswordActivity {

    private LinearLayout btnBack;
    private TextView tvBtnBack;

    /**
     * Hash of the login screen that started this one; each starter() call overwrites it.
     */
    private static String sHashCode;

    public static void starter(AppCompatActivity context, String sHash, String email, String password, String passRequirements) {
        sHashCode = sHash;
        Intent starter = new Intent(context, LvgChangePasswordActivity.class);
        // NO_HISTORY keeps this screen out of the back stack once the user leaves it.
        starter.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        starter.putExtra("INTENT_EMAIL", email);
        starter.putExtra("INTENT_PASSWORD", password);
        starter.putExtra("INTENT_REQUIREMENTS", passRequirements);
        context.startActivity(starter);
    }

    @Override
    public void handleSuccessful() {
        // The session is read once, before the dialog, and captured for the profile request made
        // in the dialog callback.
        Session session = SessionPrefs.getSession();
        // The dialog is posted to the UI thread; request id 1 in NetMetaData is what
        // onNewStickyNetEvent matches on.
        runOnUiThread(() -> LvgDialogs.showSuccessfulDialog(LvgChangePasswordActivity.this, getString(R.string.success),
                getString(R.string.password_update_successful),
                () -> LvgBaseApplication.getApp(getApplicationContext()).getNet().getUserProfile(getApplicationContext(),
                        new NetMetaData(1, hashCode), session)
        ));

    }

    protected void onNewStickyNetEvent(NetEvent event) {
        int reqNum = event.getMetaData().getRequestId();
        // Only request id 1 is handled; the payload is cast to UserProfile, so other events are
        // ignored.
        if (reqNum == 1) {
            UserProfile user = (UserProfile) event.getPayload();
            Users currentUser = Users.getCurrentUserLogin();
            currentUser.setUserProfile(user);
            Intent intent = LvgMainActivity.getIntentNewTask(this);
            // Tells the main screen whether mobile registration is complete.
            intent.putExtra("isRegistrationComplete", user.getIsMobileRegistrationComplete());
            startActivity(intent);
            finish();
        }

    }

    @Override
    protected void initViews() {
        super.initViews();
        btnBack = findViewById(R.id.btnBack);
        tvBtnBack = findViewById(R.id.tvBtnBack);
        // The back button is optional in the layout; when it exists, tvBtnBack is assumed to exist
        // too.
        if (null != btnBack) {
            btnBack.setVisibility(View.VISIBLE);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            tvBtnBack.setTypeface(Typeface.createFromAsset(getAssets(), getString(R.string.typeface_avenir_next_ltpro_demi)));
        }
    }
}
