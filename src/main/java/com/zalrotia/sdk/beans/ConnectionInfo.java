/*
 * Immutable value object: the network type is fixed in the constructor and read through
 * getmTypeNetwork.
 */
package com.zalrotia.sdk.beans;

/**
 * Description of the current network connection.
 */
public class ConnectionInfo {

    /**
     * Network type name, for example "WIFI" or "MOBILE"; "NONE" when there is no connection.
     */
    private final String mTypeNetwork;

    public ConnectionInfo(String typeNetwork) {
        this.mTypeNetwork = typeNetwork;
    }

    public String getmTypeNetwork() {
        return mTypeNetwork;
    }
}
