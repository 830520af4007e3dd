/*
 * Starts the application: on creation it wires error reporting, logs a start event, registers the
 * custom fields and the remote controller, builds an SDK configuration and initialises LvgStream
 * with it, and on termination disposes LvgStream. The server environment from CurrentEnvironment
 * supplies both the API key and the server configuration passed to the builder. Custom fields and
 * the remote controller are registered before LvgStream.init, so both are already set when init
 * runs.
 */
package com.zalrotia.hellolive_app;

import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalrotia.hellolive_app.activities.InfoActivity;
import com.zalrotia.hellolive_app.activities.LvgOpenLinkActivity;
import com.zalrotia.hellolive_app.activities.SplashActivity;
import com.zalrotia.sdk.APIServerConfiguration;
import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.exceptions.LvgConfException;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk2.ErrorObserver;
import com.zalrotia.sdk2.LvgStream;
import com.zalrotia.sdk2.common.LvgBaseApplication;
import com.zalrotia.sdk2.controllers.RemoteControl;
import com.zalrotia.sdk2.model.CustomFields;

import java.util.ArrayList;
import java.util.List;

public class App extends LvgBaseApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        // Registers the observer first, so it is in place before the failure path at the end of
        // this method calls setError.
        ErrorHandler.getInstance().registerObserver(new ErrorObserver());
        APIServerConfiguration.ServerEnvironment serverEnvironment = CurrentEnvironment.getServerEnvironment(getApplicationContext());
        FirebaseAnalytics.getInstance(this).logEvent("Init_"+ TextFormatterUtils.escapeAppName(), null);
        prepareCustomFields();
        RemoteControl.registerController(new RemoteController());
        // The token becomes the API key and serverConf the API server configuration, while the
        // environment comes from the same CurrentEnvironment class.
        LvgConf lvgConf = new LvgConf.Builder()
                .setApiKey(serverEnvironment.token)
                .setOpenLinkActivity(LvgOpenLinkActivity.class)
                .setCompanyLogoResource(R.drawable.ea_ic_launcher)
                .setCopyright(getString(R.string.copyright))
                .setBackBtnEnabled(true, null)
                .setShowPoweredByZalrotia(false)
                .setShowDisclaimerScreen(false)
                .setVOIPEnabled(false)
                .setEnvironment(CurrentEnvironment.environment)
                .setAgreementScreen(InfoActivity.class)
                .setAppName(getString(R.string.app_name))
                .setForceManualSwitchRecordMode(true)
                .setForceProductionMode(true)
                .setAPIServerConf((serverEnvironment.serverConf))
                .setForceHideRecordMode(true)
                .setEnablePitchGaugeFeature(true)
                .setAuthority("com.zalrotia.hellolive_app")
                .setSplashActivityClass(SplashActivity.class)
                .setAuthEnabled(false)
                .setBackUpEnabled(true, SplashActivity.class)
                .setTipsFeatureEnabled(true)
                .setInspectorAvailableEnable(true)
                .build();

        try {
            LvgStream.init(getApplicationContext(), lvgConf);
        } catch (LvgConfException e) {
            // A failed configuration is shown to the user and recorded with ErrorHandler, and
            // onCreate returns normally rather than rethrowing.
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            ErrorHandler.getInstance().setError(e, e.getMessage());
        }
    }

    /**
     * Registers the custom fields declared in {@link Constants.CustomFieldsConstants}
     * and enables the custom fields feature.
     */
    private void prepareCustomFields() {
        // Builds one CustomFields per enum constant in declaration order: the six constants yield
        // a six-element array, which RemoteController later reads back through
        // CustomFields.getResources().
        List<CustomFields> list = new ArrayList<>();
        for (Constants.CustomFieldsConstants c : Constants.CustomFieldsConstants.values()) {
            list.add(Constants.CustomFieldsConstants.getModel(c));
        }
        CustomFields[] resources = list.toArray(new CustomFields[list.size()]);
        CustomFields.setEnabled(getApplicationContext(), true);
        CustomFields.setResources(resources);
    }

    @Override
    public void onTerminate() {
        LvgStream.dispose();
        super.onTerminate();
    }
}
