/*
 * Configures and starts the SDK when the application process is created. It sets up device name
 * lookup and an error observer, then resolves the server environment for the build's current
 * environment. Its token and server configuration feed an LvgConf that is built here and passed to
 * LvgStream.init. If init rejects the configuration, the app keeps running: the message is shown
 * as a toast and recorded with ErrorHandler. onTerminate disposes the stream.
 */
package com.zalrotia.sdk2;

import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalrotia.CurrentEnvironment;
import com.zalrotia.sdk.APIServerConfiguration;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.exceptions.LvgConfException;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk.utils.device.DeviceName;
import com.zalrotia.sdk2.activities.LvgBaseSplashActivity;
import com.zalrotia.sdk2.activities.LvgDisclaimerActivity;
import com.zalrotia.sdk2.activities.LvgMainActivity;
import com.zalrotia.sdk2.activities.deeplink.LvgOpenLinkActivity;
import com.zalrotia.sdk2.common.LvgBaseApplication;

public class App extends LvgBaseApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        DeviceName.init(this);
        ErrorHandler.getInstance().registerObserver(new ErrorObserver());
        LvgConf.Environment environment = CurrentEnvironment.environment;
        // Resolved before the builder runs because its token and serverConf are both passed into
        // the configuration below.
        APIServerConfiguration.ServerEnvironment serverEnvironment = APIServerConfiguration.getServerEnvironment(getApplicationContext(), "token", environment );
        // Any exception from the Firebase event is logged at debug level and swallowed, so
        // analytics trouble never stops startup.
        try {
            FirebaseAnalytics.getInstance(this).logEvent("Init_" + TextFormatterUtils.escapeAppName(), null);
        }catch (Exception  e) {
            Log.d("Firebase", "The app is already initialized!");
        }

        // Auth is enabled only when the environment is PRODUCTION. The attachment size limit works
        // out to 1500 * 1024 * 1024 = 1,572,864,000 bytes, and the L suffix makes that product a
        // long.
        LvgConf lvgConf = new LvgConf.Builder()
                .setApiKey(serverEnvironment.token)
                .setOpenLinkActivity(LvgOpenLinkActivity.class)
                .setCompanyLogoResource(R.drawable.ic_launcher)
                .setCopyright(getString(R.string.copyright))
                .setBackBtnEnabled(true, null)
                .setShowPoweredByZalrotia(false)
                .setShowDisclaimerScreen(false)
                .setEnvironment(environment)
                .setSplashActivityClass(LvgBaseSplashActivity.class)
                .setAgreementScreen(LvgDisclaimerActivity.class)
                .setAppName("Appraisals")
                .setForceManualSwitchRecordMode(true)
                .setForceProductionMode(true)
                .setAPIServerConf(serverEnvironment.serverConf)
                .setForceHideRecordMode(true)
                .setEnablePitchGaugeFeature(true)
                .setAuthEnabled(LvgConf.Environment.PRODUCTION == environment)
                .setAuthority(LvgApplication.getContext().getPackageName())
                .setBackUpEnabled(true, LvgMainActivity.class)
                .setTipsFeatureEnabled(true)
                .setInspectorAvailableEnable(true)
                .setValidationAttachmentSizeEnabled(1500 * 1024 * 1024L, true)
                .build();
        // A configuration error does not abort onCreate: the user sees the message and
        // ErrorHandler records the exception.
        try {
            LvgStream.init(getApplicationContext(), lvgConf);
        } catch (LvgConfException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            ErrorHandler.getInstance().setError(e, e.getMessage());
        }
    }

    @Override
    public void onTerminate() {
        LvgStream.dispose();
        super.onTerminate();
    }
}
