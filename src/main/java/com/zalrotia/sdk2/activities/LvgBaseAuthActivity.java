/*
 * A base login screen. It reads the typed e-mail and password, with the e-mail box prefilled from
 * the last entry, and passes them to the subclass. saveSession records the session in SessionPrefs
 * and in the Users table, so only one row is flagged as current. When the sticky settings answer
 * arrives, the settings are kept in CommonSingleton and in the Settings table for the current
 * user. The spinner then closes and the main screen replaces this one.
 */
package com.zalrotia.sdk2.activities;

import android.os.Bundle;
import android.widget.EditText;

import com.activeandroid.query.Select;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.db.model.Settings;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.net.NetEvent;

import java.util.List;

import restmodule.models.Session;
import restmodule.models.setting.LvgSettings;

/**
 * Login form. The button shows the spinner and calls loginRequest; the subclass logs in, stores
 * the session with updateUser and asks for the user's settings (request 4). Once they arrive they
 * are stored and the claims list opens in place of this screen.
 */
public abstract class LvgBaseAuthActivity extends LvgAbstractActivity {

    /**
     * Kept as a field because updateUser reads the e-mail again when the login answer comes.
     */
    private EditText etEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lvg_auth_activity);
        etEmail = findViewById(R.id.etEmail);
        EditText etPassword = findViewById(R.id.etPassword);
        // Prefilled with the last e-mail entered, taken from the app settings.
        etEmail.setText(CommonSingleton.getInstance().getAppSetting().getEnteredEmail());
        findViewById(R.id.btnLogin).setOnClickListener(v -> {
            // The e-mail is trimmed but the password is taken as typed, so spaces in it count.
            String email = etEmail.getText().toString().trim();
            String password = etPassword.getText().toString();
            // Empty fields stop here with a toast, before the spinner shows or any request goes
            // out.
            if (email.isEmpty() || password.isEmpty()) {
                toast(R.string.lvg_login_empty);
                return;
            }
            showSpinnerDialog();
            loginRequest(email, password);
        });
    }

    public abstract void loginRequest(String email, String password);

    public abstract void loginResult(Session session);

    /**
     * Stores the session as the login of the typed e-mail; a null session stores nothing.
     */
    protected void updateUser(Session session) {
        // The field is read when this runs, so the e-mail saved is what the box holds when the
        // answer arrives, not necessarily what it held when the button was pressed.
        if (session != null) saveSession(session, etEmail.getText().toString().trim());
    }

    /**
     * Keeps the session in SessionPrefs and marks its user's row (created if new) as the one
     * logged in, every other row as not.
     */
    public static void saveSession(Session session, String email) {
        SessionPrefs.setSession(session);
        // Clears every current flag first, so only the new user stays current, including when
        // switching accounts.
        List<Users> current = new Select().from(Users.class).where("is_current = ?", 1).execute();
        for (Users other : current) {
            other.setCurrentLogin(false);
            other.save();
        }
        Users user = Users.getUserBySession(session);
        // A user not stored before gets a new row. A returning user keeps its row and has its
        // e-mail and current flag updated.
        if (user == null) user = new Users();
        user.setUserId(session.getId());
        user.setEmail(email);
        user.setCurrentLogin(true);
        user.save();
    }

    @Override
    protected void onNewStickyNetEvent(NetEvent event) {
        // Other sticky events are ignored here.
        if (event.getMetaData().getRequestId() != 4) return;
        LvgSettings settings = (LvgSettings) event.getPayload();
        CommonSingleton.getInstance().setServerSetting(settings);
        Users user = Users.getCurrentUserLogin();
        // With no current user the settings are kept in memory only.
        if (user != null) Settings.updateSetting("user", user.getUserId(), settings);
        dismissSpinnerDialog();
        // finish removes the login screen, so going back from the main screen does not return
        // here.
        startActivity(LvgMainActivity.getIntentNewTask(this));
        finish();
    }

    /**
     * A 401 here is a wrong e-mail or password: the form stays, with the message shown.
     */
    @Override
    public void processErrorAfterMessage(EventAlert event) {
    }
}
