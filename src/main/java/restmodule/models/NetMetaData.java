/*
 * Immutable pair of a request id and a caller's hash string, fixed in the constructor and only
 * read back through the two getters.
 */
package restmodule.models;

/**
 * Tags a request with its id and the hash code of the screen that made it, so the screen can pick
 * its own answer out of the sticky net events.
 */
public class NetMetaData {

    private final int requestId;

    private final String hashCode;

    public NetMetaData(int requestId, String hashCode) {
        this.requestId = requestId;
        this.hashCode = hashCode;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getHashCode() {
        return hashCode;
    }
}
