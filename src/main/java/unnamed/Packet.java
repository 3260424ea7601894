package unnamed;

/**
 * Base of the packets that travel between the client and the server.
 */
public abstract class Packet {
    /**
     * The packet as one frame on the socket.
     */
    public abstract byte[] toByteArray();
}
