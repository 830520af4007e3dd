/*
 * Sends a new password for the login held in the intent extras, after showing the server's rule
 * and checking that both fields match locally. One call carries the email, the old password and
 * the new one. On success the spinner is dismissed, the returned session is saved under that email
 * and the subclass's handleSuccessful runs; on failure the error goes to Rest.processUIError.
 */
package com.zalrotia.sdk.activities;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.LvgAbstractActivity;
import com.zalrotia.sdk2.activities.LvgBaseAuthActivity;

import restmodule.models.NetMetaData;
import restmodule.models.Session;
import restmodule.net.Rest;
import restmodule.net.RestManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Change of an expired password. The extras INTENT_EMAIL and INTENT_PASSWORD hold the login that
 * was refused, INTENT_REQUIREMENTS the server's password rule. The new session is stored as the
 * login's before handleSuccessful runs.
 */
public abstract class LvgBaseChangePasswordActivity extends LvgAbstractActivity {

    private EditText etNewPassword;
    private EditText etConfirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, which looks its views up.
        setContentView(R.layout.lvg_change_password_activity);
        initViews();
    }

    @Override
    protected void initViews() {
        TextView tvRequirements = findViewById(R.id.tvRequirements);
        tvRequirements.setText(getIntent().getStringExtra("INTENT_REQUIREMENTS"));
        etNewPassword = findViewById(R.id.etNewPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);
        findViewById(R.id.btnChangePassword).setOnClickListener(v -> changePassword());
    }

    private void changePassword() {
        String newPassword = etNewPassword.getText().toString();
        // Only equality is checked here; the password rule itself is left to the server. On a
        // mismatch nothing is sent.
        if (!newPassword.equals(etConfirmPassword.getText().toString())) {
            toast(R.string.lvg_passwords_do_not_match);
            return;
        }
        // Kept in a local so the callback can key the saved session with the same email that was
        // sent.
        String email = getIntent().getStringExtra("INTENT_EMAIL");
        showSpinnerDialog();
        RestManager.getPublic().changePassword(email, getIntent().getStringExtra("INTENT_PASSWORD"), newPassword,
                new Callback<Session>() {
                    @Override
                    public void success(Session session, Response response) {
                        dismissSpinnerDialog();
                        // Saved before handleSuccessful, so the subclass already sees the new
                        // session.
                        LvgBaseAuthActivity.saveSession(session, email);
                        handleSuccessful();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Rest.processUIError(error, new NetMetaData(2, hashCode));
                    }
                });
    }

    /**
     * Runs once the new password is set and its session stored.
     */
    public abstract void handleSuccessful();
}
