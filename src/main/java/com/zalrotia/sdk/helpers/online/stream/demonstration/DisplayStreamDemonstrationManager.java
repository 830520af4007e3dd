/*
 * Gives the base resume handling the dialog tag of the screen-capture stream, and changes nothing
 * else.
 */
package com.zalrotia.sdk.helpers.online.stream.demonstration;

/**
 * Demonstration of the screen-capture (AR) stream.
 */
public class DisplayStreamDemonstrationManager extends BaseDemonstrationManager {

    public DisplayStreamDemonstrationManager() {
        super("ResumeDisplayStreamDialog");
    }
}
