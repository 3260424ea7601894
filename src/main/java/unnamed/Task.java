package unnamed;

/**
 * A job run through Network.run: it sends its request, then sees every packet from the server
 * until it is complete or expired.
 */
public abstract class Task {
    protected final boolean first;
    protected final boolean second;

    protected Task(boolean first, boolean second) {
        this.first = first;
        this.second = second;
    }

    protected abstract void send();

    protected abstract boolean onPacket(Packet packet);

    public abstract boolean isComplete();

    /**
     * Expiry ends a task apart from completion: a search that finds nobody expires without
     * completing.
     */
    public abstract boolean isExpired();
}
