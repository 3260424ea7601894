package unnamed;

/**
 * A request to the server: family 21, subtype 2, whose data starts with the own UIN (4 bytes),
 * the type and the sequence (words), each low byte first.
 */
public class OutgoingPacket extends RawPacket {
    public OutgoingPacket(long uin, int type, byte[] header, byte[] data) {
        // Request id 0 and sequence 0.
        super(21, 2, 0L, header, body(uin, type, 0, data));
    }

    /**
     * A request of type 2000.
     */
    public OutgoingPacket(long requestId, int sequence, long uin, byte[] header, byte[] data) {
        super(21, 2, requestId, header, body(uin, 2000, sequence, data));
    }

    private static byte[] body(long uin, int type, int sequence, byte[] data) {
        // The caller's data is shifted 8 bytes to make room for UIN, type and sequence.
        byte[] body = new byte[8 + data.length];
        // Only the low 32 bits of the UIN: 0x01020304 gives 04 03 02 01.
        ByteUtil.writeLong(body, 0, uin, false);
        ByteUtil.writeWord(body, 4, type, false);
        ByteUtil.writeWord(body, 6, sequence, false);
        System.arraycopy(data, 0, body, 8, data.length);
        return body;
    }
}
