/*
 * Unchecked exception with a fixed message, so call sites need no throws clause.
 */
package com.zalrotia.sdk.exceptions;

/**
 * The server settings were read before they had been loaded.
 */
public class LvgSettingIsNull extends RuntimeException {

    public LvgSettingIsNull() {
        super("Server settings are not loaded yet");
    }
}
