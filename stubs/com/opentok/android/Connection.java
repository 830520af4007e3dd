// Stand-in for the OpenTok Android SDK (not served here): one client's connection to a session.
package com.opentok.android;

import java.util.UUID;

public class Connection {

    /**
     * A random UUID here, while OpenTok assigns it.
     */
    private final String connectionId = UUID.randomUUID().toString();
    private final String data;

    Connection(String data) { this.data = data; }

    public String getConnectionId() { return connectionId; }

    /** Data the token was created with, or null. */
    public String getData() { return data; }
}
