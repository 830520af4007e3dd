/*
 * Checked exception signalling that the AWS client is not set up yet.
 */
package com.zalrotia.sdk.services.exception;

/**
 * The AWS client is not set up yet (no upload settings received).
 */
public class AwsClientNotReadyException extends Exception {

    public AwsClientNotReadyException() {
        super("AWS client is not ready");
    }
}
