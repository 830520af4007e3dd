/*
 * Checked exception for a failed AWS upload, keeping the AWS error code and type next to the
 * message for callers that branch on them.
 */
package com.zalrotia.sdk.services.exception;

/**
 * An AWS upload failed; carries the AWS error code and type (empty for client-side errors).
 */
public class AwsUploadException extends Exception {

    /**
     * Both values are stored as given, with no null check, and cannot change after construction.
     */
    private final String awsErrorCode;
    private final String awsErrorType;

    public AwsUploadException(String message, String awsErrorCode, String awsErrorType) {
        super(message);
        this.awsErrorCode = awsErrorCode;
        this.awsErrorType = awsErrorType;
    }

    public String getAwsErrorCode() {
        return awsErrorCode;
    }

    public String getAwsErrorType() {
        return awsErrorType;
    }
}
