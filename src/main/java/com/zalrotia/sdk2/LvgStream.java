/*
 * Initializes the stream: on API 24 (N) and later it first subscribes to hardware state with 2,
 * then runs the base init with the config, then sets application type 4. If the base init throws
 * LvgConfException, the exception reaches the caller and the application type is never set.
 */
package com.zalrotia.sdk2;

import android.content.Context;
import android.os.Build;

import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.exceptions.LvgConfException;
import com.zalrotia.sdk.managers.HardwareStateManager;

public class LvgStream extends LvgBaseStream {
    public static void init(Context context, LvgConf conf) throws LvgConfException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            HardwareStateManager.subscribe(2);
        }
        init(conf);
        ApplicationType.setApplicationType(4);
    }
}
