/*
 * Subscribes once to changes of the default network and, on each change, copies the current
 * network type into the network info of CommonSingleton.
 */
package com.zalrotia.sdk.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;

/**
 * Keeps CommonSingleton's view of the hardware state current. Only the network (type 2) is
 * watched, through the default network callback of Android N and later.
 */
public class HardwareStateManager {

    private static final int NETWORK = 2;
    /**
     * Stays true for the rest of the process; the callback is never unregistered.
     */
    private static boolean networkSubscribed;

    /** Starts watching the state named by type; a second subscription to the same state is ignored. */
    public static synchronized void subscribe(int type) {
        // Any type other than 2 is ignored, and so is a repeated network subscription.
        if (type != NETWORK || networkSubscribed) {
            return;
        }
        networkSubscribed = true;
        ConnectivityManager manager = (ConnectivityManager) LvgApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                // Both callbacks ignore their arguments and read the whole connection state again
                // through CommonUtils, so a loss and a change are handled the same way.
                update();
            }

            @Override
            public void onLost(Network network) {
                update();
            }
        });
    }

    private static void update() {
        CommonSingleton.getNetworkInfo().setCurrentNetworkType(CommonUtils.getConnectionInfo().getmTypeNetwork());
    }
}
