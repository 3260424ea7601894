package unnamed;

import java.util.Vector;

/**
 * One search: the records it found and the connection it runs on.
 */
public final class Session {
    /** String[43] each. */
    public Vector records = new Vector();
    private final Network connection;

    /**
     * The connection is final, so a session stays on the Network it was made with.
     */
    public Session(Network connection) {
        this.connection = connection;
    }

    public Network getConnection() {
        return connection;
    }
}
