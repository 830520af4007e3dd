/*
 * Checked exception that carries only a message, so callers must declare it or catch it.
 */
package com.zalrotia.sdk.exceptions;

/**
 * The SDK configuration (LvgConf) is missing or incomplete; the message says what is wrong.
 */
public class LvgConfException extends Exception {

    public LvgConfException(String message) {
        super(message);
    }
}
