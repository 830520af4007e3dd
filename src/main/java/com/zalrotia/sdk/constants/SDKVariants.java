/*
 * Plain enum with no fields; callers compare against its two constants.
 */
package com.zalrotia.sdk.constants;

/**
 * The flavour of the sdk2 screens: PRO for logged-in inspectors, SELFSERVICE for customers who
 * open a ticket by deep link.
 */
public enum SDKVariants {
    PRO,
    SELFSERVICE
}
