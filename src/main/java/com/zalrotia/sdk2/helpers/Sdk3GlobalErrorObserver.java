/*
 * Passes the callback straight to GlobalErrorObserver and adds no behaviour of its own, so all
 * error handling comes from the superclass.
 */
package com.zalrotia.sdk2.helpers;

import com.zalrotia.sdk.error.GlobalErrorObserver;

/**
 * The error observer of the SDK screens (LvgAbstractActivity): while the screen is resumed it shows
 * each error, then hands it to processErrorAfterMessage, which opens the login screen on a 401.
 */
public class Sdk3GlobalErrorObserver extends GlobalErrorObserver {

    public Sdk3GlobalErrorObserver(Callback callback) {
        super(callback);
    }
}
