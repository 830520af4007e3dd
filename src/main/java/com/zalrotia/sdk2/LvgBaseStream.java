/*
 * Starts and stops the SDK. init checks the configuration before it changes anything. It then
 * stores the configuration in CommonSingleton and starts the VoIP controller and the file
 * processor. dispose clears the AWS and camera settings that LvgApplication holds.
 */
package com.zalrotia.sdk2;

import android.text.TextUtils;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.exceptions.LvgConfException;
import com.zalrotia.sdk.services.LvgFileProcessor;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.voip.VoipController;

/**
 * Holds the SDK's configuration: checked once at start-up, then read through
 * CommonSingleton.getLvgConf().
 */
public class LvgBaseStream {

    /**
     * Rejects a configuration the SDK can't work with: none, no API key or no server.
     */
    public static void init(LvgConf conf) throws LvgConfException {
        if (conf == null) {
            throw new LvgConfException("The SDK configuration is missing.");
        }
        if (TextUtils.isEmpty(conf.getApiKey())) {
            throw new LvgConfException("The SDK configuration has no API key.");
        }
        if (conf.getServerConf() == null || TextUtils.isEmpty(conf.getServerConf().getBaseUrl())) {
            throw new LvgConfException("The SDK configuration has no server.");
        }
        // An invalid configuration throws above, before anything is stored or started, so a
        // rejected one never replaces the one already held. Storing comes before the two init
        // calls, so the components they start find a configuration in place.
        CommonSingleton.getInstance().setLvgConf(conf);
        VoipController.init();
        LvgFileProcessor.init();
    }

    /**
     * Drops what the running SDK holds: its AWS clients and the camera state.
     */
    public static void dispose() {
        // Clears the AWS settings first and the camera settings after them.
        LvgApplication.clearAwsSettings();
        LvgApplication.clearCameraSettings();
    }
}
