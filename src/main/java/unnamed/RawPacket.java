package unnamed;

/**
 * One frame: a 2-byte length (high byte first), the family and subtype words, a 4-byte request
 * id, the header (a length word and its bytes) and the data.
 */
public class RawPacket extends Packet {
    public final int family;
    public final int subtype;
    public final long requestId;
    public final byte[] header;
    public final byte[] data;

    public RawPacket(int family, int subtype, long requestId, byte[] header, byte[] data) {
        this.family = family;
        this.subtype = subtype;
        this.requestId = requestId;
        // The arrays are stored as given.
        this.header = header;
        this.data = data;
    }

    public byte[] toByteArray() {
        // 12 fixed bytes: length, family, subtype, request id (4) and header length. With no
        // header and 8 bytes of data the frame is 20 bytes.
        byte[] frame = new byte[12 + header.length + data.length];
        // The length leaves out its own two bytes, matching what Network.run reads.
        ByteUtil.writeShort(frame, 0, frame.length - 2);
        ByteUtil.writeShort(frame, 2, family);
        ByteUtil.writeShort(frame, 4, subtype);
        ByteUtil.writeLong(frame, 6, requestId);
        ByteUtil.writeShort(frame, 10, header.length);
        System.arraycopy(header, 0, frame, 12, header.length);
        System.arraycopy(data, 0, frame, 12 + header.length, data.length);
        return frame;
    }
}
