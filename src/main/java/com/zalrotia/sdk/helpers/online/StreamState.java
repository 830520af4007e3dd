/*
 * Button states; NOT_STREAM is the initial and idle value.
 */
package com.zalrotia.sdk.helpers.online;

/**
 * State of the stream button, sent with EventUpdateUI BTN_STREAM.
 */
public enum StreamState {
    STARTING_STREAM,
    STREAMING,
    STOPPING_STREAM,
    NOT_STREAM
}
