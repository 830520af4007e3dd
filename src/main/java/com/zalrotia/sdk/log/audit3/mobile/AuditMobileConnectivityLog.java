/*
 * Adds connectivity rows to the audit log through Audit.add, under the connectivity type.
 */
package com.zalrotia.sdk.log.audit3.mobile;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.log.audit3.AuditUtils;
import com.zalrotia.sdk.log.audit3.JSONAudit;

/**
 * Connectivity audit: records the network state at the moment of an action, in the
 * "mobile-connectivity-audit" rows that the audit upload sends in their own files.
 */
public class AuditMobileConnectivityLog {

    public static final String TYPE = "mobile-connectivity-audit";

    /**
     * Called when a snapshot is taken during a stream.
     */
    public static void takeSnapshot() {
        // Every field except the message is fixed. The message is the network type, as AuditUtils
        // reads it from the application context at the moment of the call.
        Audit.add(JSONAudit.create()
                .eventType("snapshot")
                .eventStatus("success")
                .level("tenant")
                .objectType("network")
                .message(AuditUtils.getNetworkType(LvgApplication.getContext())), TYPE);
    }
}
