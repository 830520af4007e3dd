// Stand-in for the OpenTok Android SDK (not served here): a stream published to a session.
package com.opentok.android;

import java.util.UUID;

public class Stream {

    /**
     * A random UUID here, while OpenTok assigns it.
     */
    private final String streamId = UUID.randomUUID().toString();
    private final Connection connection;
    private final String name;

    Stream(Connection connection, String name) {
        this.connection = connection;
        this.name = name;
    }

    public String getStreamId() { return streamId; }

    /** Connection of the publishing client. */
    public Connection getConnection() { return connection; }

    /** Publisher name, or null. */
    public String getName() { return name; }
}
