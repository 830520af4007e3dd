/*
 * post sends a fresh instance on the default EventBus; it carries no data, and subscribers react
 * to its type alone.
 */
package com.zalrotia.sdk2.activities.event;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks the report screen to refresh its toolbar and buttons.
 */
public class EventReportUpdate {

    public static void post() {
        EventBus.getDefault().post(new EventReportUpdate());
    }
}
