/*
 * Plain two-value enum with no fields or behaviour of its own.
 */
package com.zalrotia.sdk.enums;

/**
 * Whether a capture screen works with a live connection or stores its results for a later upload.
 */
public enum WorkStatus {
    ONLINE_MODE,
    OFFLINE_MODE
}
