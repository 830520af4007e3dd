// Stand-in for the OpenTok Android SDK (not served here): an error reported to a session, publisher or subscriber listener.
package com.opentok.android;

public class OpentokError {

    public enum Domain { SessionErrorDomain, PublisherErrorDomain, SubscriberErrorDomain }

    /**
     * Only a few of the SDK's error codes exist here.
     */
    public enum ErrorCode {
        ConnectionFailed, SessionDisconnected, NotConnected, UnknownPublisherInstance,
        UnknownSubscriberInstance, StreamNotFound
    }

    private final Domain domain;
    private final ErrorCode code;
    private final String message;
    private final Exception exception;

    public OpentokError(Domain domain, ErrorCode code, String message, Exception exception) {
        this.domain = domain;
        this.code = code;
        this.message = message;
        this.exception = exception;
    }

    public String getMessage() { return message; }
    public Domain getErrorDomain() { return domain; }
    public ErrorCode getErrorCode() { return code; }

    /** The cause, or null. */
    public Exception getException() { return exception; }
}
