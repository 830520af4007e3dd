/*
 * An alert whose type decides which fields matter: only ERROR events carry errorCode and message,
 * set by postError, while the spinner helpers post bare events on the default EventBus.
 */
package com.zalrotia.sdk.activities.events;

import org.greenrobot.eventbus.EventBus;

/**
 * Global alert: shows or hides the spinner of the active screen, or reports an error to it
 * (errorCode 401 means the session expired).
 */
public class EventAlert {

    public enum Type { SPINNER_SHOW, SPINNER_HIDE, ERROR }

    public final Type type;
    /**
     * Left at 0, with message null, for the spinner types.
     */
    public int errorCode;
    public String message;

    public EventAlert(Type type) {
        this.type = type;
    }

    public static void postError(int errorCode, String message) {
        EventAlert event = new EventAlert(Type.ERROR);
        event.errorCode = errorCode;
        event.message = message;
        EventBus.getDefault().post(event);
    }

    public static void showSpinner() {
        EventBus.getDefault().post(new EventAlert(Type.SPINNER_SHOW));
    }

    public static void hideSpinner() {
        EventBus.getDefault().post(new EventAlert(Type.SPINNER_HIDE));
    }
}
