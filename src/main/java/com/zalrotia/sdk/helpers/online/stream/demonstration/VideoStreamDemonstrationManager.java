/*
 * Gives the base resume handling the dialog tag of the camera stream, and nothing more.
 */
package com.zalrotia.sdk.helpers.online.stream.demonstration;

/**
 * Demonstration of the camera stream.
 */
public class VideoStreamDemonstrationManager extends BaseDemonstrationManager {

    public VideoStreamDemonstrationManager() {
        super("ResumeVideoStreamDialog");
    }
}
