/*
 * Login screen. loginRequest calls the public REST login. On success, loginResult updates the user
 * and requests settings through Net, tagged with this screen's hash code. If there are upload
 * files or offline tickets belonging to other accounts, an alert is shown first and settings are
 * requested from the alert's action. A failed login records the entered email, hides the spinner,
 * and either offers a password change for an expired password or passes the error to
 * Rest.processUIError. On every resume, missing permissions send the user to a permission request
 * screen.
 */
package com.zalrotia.sdk2.activities;

import android.app.Activity;
import android.content.Intent;

import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.db.model.SyncTasks;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.PermissionUtil;
import com.zalrotia.sdk2.common.Injection;

import restmodule.models.ChangePasswordResponse;
import restmodule.models.NetMetaData;
import restmodule.models.Session;
import restmodule.net.Rest;
import restmodule.net.RestManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressWarnings("CanBeFinal")
public class LvgAuthActivity extends LvgBaseAuthActivity {

    /**
     * Uses the base class's simple name; it is passed to showSyncedFilesAlert.
     */
    private final static String TAG = LvgBaseAuthActivity.class.getSimpleName();


    @Override
    public void loginRequest(String email, String password) {
        RestManager.getPublic().login(email, password, new Callback<Session>() {
            @Override
            public void success(Session session, Response response) {
                loginResult(session);
            }

            @Override
            public void failure(RetrofitError e) {
                // The email is kept even when login fails, so it can be filled in again.
                CommonSingleton.getInstance().getAppSetting().setEnteredEmail(email);
                dismissSpinnerDialog();
                // When e is null, the else branch runs and passes null to processUIError.
                if (e != null && "password_expired".equals(Rest.toRestError(e).getErrorKey())) {
                    ChangePasswordResponse changePasswordResponse = ChangePasswordResponse.byError(e);
                    LvgDialogs.showChangePasswordRequiredDialog(LvgAuthActivity.this, changePasswordResponse.getTitle(),
                            changePasswordResponse.getMessage(), () -> LvgChangePasswordActivity.starter(LvgAuthActivity.this, hashCode, email, password, changePasswordResponse.getRequirements()));
                } else {
                    Rest.processUIError(e, new NetMetaData(3, hashCode));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so returning without granting the permissions opens the request
        // screen again.
        if (!PermissionUtil.checkPermissions(getApplicationContext(), Injection.injectPermissions()))
            PermissionRequestActivity.starter(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK for request code 908 closes this screen.
        if (resultCode != Activity.RESULT_OK && requestCode == 908) {
            finish();
        }
    }

    @Override
    public void loginResult(Session sessionResponse) {
        updateUser(sessionResponse);
        String type = null;
        Integer id = null;
        // A null session leaves type and id null, and settings are still requested with those
        // nulls.
        if (sessionResponse != null) {
            id = sessionResponse.getId();
            type = "user";
        }
        // When data from other accounts exists, the settings request waits until the alert's
        // action runs.
        if (UploadFiles.isHasUploadFilesForDifferentAccounts() || SyncTasks.isHasOfflineTicketsFromOtherTenants()) {
            final String typeFinal = type;
            final Integer finalId = id;
            LvgDialogs.showSyncedFilesAlert(LvgAuthActivity.this, TAG, () -> getNet().getSettings(new NetMetaData(4, hashCode), typeFinal, finalId));
        } else getNet().getSettings(new NetMetaData(4, hashCode), type, id);
    }
}
