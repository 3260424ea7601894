package unnamed;

/**
 * A reply from the server, laid out as an OutgoingPacket: the UIN, the type and the sequence,
 * then the payload.
 */
public class IncomingPacket extends RawPacket {
    public int type;

    public IncomingPacket(int family, int subtype, long requestId, byte[] header, byte[] data) {
        super(family, subtype, requestId, header, data);
        // The word after the 4-byte UIN, low byte first.
        type = ByteUtil.readLength(data, 4, false);
    }

    public byte[] getPayload() {
        // Skips UIN, type and sequence. Data shorter than 8 bytes throws.
        byte[] payload = new byte[data.length - 8];
        System.arraycopy(data, 8, payload, 0, payload.length);
        return payload;
    }
}
