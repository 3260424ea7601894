/*
 * Each send call builds one packet that delivers a request's text to a contact, as a type 1 or
 * type 2 body wrapped in a RawPacket and handed to Network.instance. The constructor keeps either
 * a ContactRequest or a ServiceRequest. Only a ContactRequest gets a start time and a counter
 * shared by all instances; together they form getId and open every body at offsets 0 and 4. send
 * picks the body type and computes the exact buffer size first. It then writes fields at a running
 * index, which must end exactly at the buffer length. The task reports itself complete at once,
 * never expires and consumes no replies.
 */
package unnamed;

/**
 * Sends the text of a request to a contact, either as a plain type 1
 * message or as a type 2 message, chosen from the request and the
 * contact's capabilities.
 */
public final class RequestTask extends Task {
    /**
     * The constructor sets at most one of these two, and send branches on whichever is non-null.
     */
    private ContactRequest userRequest;
    private ServiceRequest serviceRequest;
    /**
     * sequence drops by two per send call, once before and once after the body is built, so the
     * first type 2 body carries 0xFFFE and a second one 0xFFFC.
     */
    private int sequence = 0xFFFF, timestamp = 0, counter = 0;

    /**
     * Only allocateId reads and increments this, under the class lock, so constructors running at
     * the same time don't receive the same value.
     */
    private static int nextId = 0;

    public RequestTask(Request request) {
        super(false, true);

        if (request instanceof ContactRequest) {
            this.userRequest = (ContactRequest) request;
            this.serviceRequest = null;
            // The cast keeps the low 32 bits of the millisecond clock, so the value can be
            // negative.
            timestamp = (int) System.currentTimeMillis();
            // A service request skips this and the timestamp, so its id and its header fields at
            // offsets 0 and 4 stay 0.
            counter = allocateId();
        } else if (request instanceof ServiceRequest) {
            userRequest = null;
            serviceRequest = (ServiceRequest) request;
        }
    }

    /**
     * Message id: the start time in the high half, the counter in the low half.
     */
    public final long getId() {
        // The long cast comes before the shift, so the timestamp lands in the high 32 bits and is
        // not lost. Example: timestamp 5 and counter 3 give (5 << 32) + 3 = 21474836483.
        return ((long) timestamp << 32) + counter;
    }

    /**
     * The method is static synchronized, so the lock is the class. It returns the old value and
     * then increments it.
     */
    private static synchronized int allocateId() {
        return nextId++;
    }

    protected final void send() {
        // This is the first of the two decrements. With the initial 0xFFFF, the first type 2 body
        // writes 0xFFFE.
        sequence--;

        Contact contact;

        if (userRequest != null) {
            contact = userRequest.getContact();
        } else {
            contact = serviceRequest.getContact();
        }
        // Type 2 is used when the request kind or the contact's capabilities call for it.

        int mode = 1;
        // The flag is read for every request, but only the type 1 branch uses it, to choose
        // encodeAlt and the 6-byte option layout.
        boolean unicode = contact.hasFlag(2);

        if (serviceRequest != null) {
            mode = 2;
        }

        // Codes 1000 to 1004 inclusive force type 2. Every check here can only set the mode to 2
        // and never back to 1.
        if ((userRequest != null) && (userRequest.code >= 1000)
                && (userRequest.code <= 1004)) {
            mode = 2;
        }

        // All five conditions must hold: both Constants features are supported, contact flag 1 is
        // set, flag 8388608 is clear, and getFlagIndex(192) is not -1.
        if ((Constants.supports(164)) && (Constants.supports(170))
                && (contact.hasFlag(1)) && (!contact.hasFlag(8388608))
                && (contact.getFlagIndex(192) != -1)) {
            mode = 2;
        }

        // Mode 1 only happens without a service request, so userRequest supplies the label.
        if (mode == 1) {
            byte[] uinBytes = ByteUtil.encode(contact.getData(0));
            byte[] labelBytes;

            if (unicode) {
                labelBytes = ByteUtil.encodeAlt(ByteUtil
                        .stringToBytes(userRequest.label));
            } else {
                labelBytes = ByteUtil.encode(ByteUtil
                        .stringToBytes(userRequest.label));
            }

            // The size is the sum of the blocks written below: 11 header bytes plus the uin, a
            // 4-byte block header, the 6- or 5-byte option block, a 4-byte text header, a 4-byte
            // encoding word, the text and 4 closing bytes. Example: 9 uin bytes and 5 text bytes,
            // not unicode, give 11+9+4+5+4+4+5+4 = 46.
            byte[] buffer = new byte[11 + uinBytes.length + 4
                    + (unicode ? 6 : 5) + 4 + 4 + labelBytes.length + 4];
            int index = 0;
            ByteUtil.writeLong(buffer, 0, timestamp);
            ByteUtil.writeLong(buffer, 4, counter);
            ByteUtil.writeShort(buffer, 8, 1);
            ByteUtil.writeByte(buffer, 10, uinBytes.length);
            System.arraycopy(uinBytes, 0, buffer, 11, uinBytes.length);
            // This is 11 + uin length, the first byte after the copied uin.
            index = 10 + (1 + uinBytes.length);
            ByteUtil.writeShort(buffer, index, 2);
            // The length covers the option block, text header, encoding word and text. In the
            // 46-byte example it is 5+4+4+5 = 18.
            ByteUtil.writeShort(buffer, index + 2, (unicode ? 6 : 5) + 4 + 4
                    + labelBytes.length);
            index += 4;
            ByteUtil.writeShort(buffer, index, 1281);

            // The two layouts differ by one byte, which is why the size and the length above use 6
            // or 5.
            if (unicode) {
                ByteUtil.writeShort(buffer, index + 2, 2);
                ByteUtil.writeShort(buffer, index + 4, 262);
                index += 6;
            } else {
                ByteUtil.writeShort(buffer, index + 2, 1);
                ByteUtil.writeByte(buffer, index + 4, 1);
                index += 5;
            }

            ByteUtil.writeShort(buffer, index, 257);
            // This counts the 4-byte encoding word plus the text.
            ByteUtil.writeShort(buffer, index + 2, 4 + labelBytes.length);
            index += 4;

            // The encoding word follows the same unicode flag that chose the label encoding.
            if (unicode) {
                ByteUtil.writeLong(buffer, index, 131072L);
            } else {
                ByteUtil.writeLong(buffer, index, 0L);
            }

            index += 4;
            System.arraycopy(labelBytes, 0, buffer, index, labelBytes.length);
            index += labelBytes.length;
            // These are the 4 closing bytes; they end exactly at the last index of the buffer.
            ByteUtil.writeShort(buffer, index, 6);
            ByteUtil.writeShort(buffer, index + 2, 0);

            RawPacket packet = new RawPacket(4, 6, 0L, new byte[0],
                    buffer);
            Network.instance.send(packet);
        } else if (mode == 2) {
            byte[] uinBytes = ByteUtil.encode(contact.getData(0));
            byte[] labelBytes, fileNameBytes;

            // A contact request sends its label through encodeFlag with no file name. A service
            // request sends its payload through encode and puts its extra string in the file-name
            // slot.
            if (serviceRequest == null) {
                labelBytes = ByteUtil.encodeFlag(ByteUtil
                        .stringToBytes(userRequest.label), true);
                fileNameBytes = new byte[0];
            } else {
                labelBytes = ByteUtil.encode(serviceRequest.payload);
                fileNameBytes = ByteUtil.encode(serviceRequest.extra);
            }

            int size = 0;

            if (serviceRequest == null) {
                // 163 is 11 header bytes, 40 for the outer block head, 55 for the inner head, 53
                // for the text tail (including the 38-byte trailer) and 4 closing bytes. Example:
                // 9 uin bytes and 10 text bytes give 182.
                size = 163 + uinBytes.length + labelBytes.length;
            } else {
                // For a service request, the 53-byte text tail is replaced by a 69-byte file
                // section, and a 14-byte address block is added. That gives 11+40+14+55+69+4 = 193
                // plus the uin, text and file-name lengths.
                size = 192 + uinBytes.length + labelBytes.length
                        + fileNameBytes.length + 1;
            }

            byte[] buffer = new byte[size];
            ByteUtil.writeLong(buffer, 0, timestamp);
            ByteUtil.writeLong(buffer, 4, counter);
            ByteUtil.writeShort(buffer, 8, 2);
            ByteUtil.writeByte(buffer, 10, uinBytes.length);
            System.arraycopy(uinBytes, 0, buffer, 11, uinBytes.length);
            // The header matches mode 1 except for the type word 2, so index again starts right
            // after the uin.
            int index = 10 + (1 + uinBytes.length);
            ByteUtil.writeShort(buffer, index, 5);
            index += 2;

            if (serviceRequest == null) {
                // The length counts the bytes after this field up to the end of the trailer,
                // leaving out the last 4 closing bytes: 36 + 55 + 53 + text = 144 + text. With 10
                // text bytes that is 154.
                ByteUtil.writeWord(buffer, index, 144 + labelBytes.length,
                        true);
            } else {
                // The service variant of the same length is 36 + 14 + 55 + 69 = 174 plus both
                // lengths, written as 173 + lengths + 1.
                ByteUtil.writeShort(buffer, index,
                        173 + labelBytes.length + fileNameBytes.length
                                + 1);
            }

            index += 2;
            ByteUtil.writeShort(buffer, index, 0);
            index += 2;
            ByteUtil.writeLong(buffer, index, timestamp);
            index += 4;
            ByteUtil.writeLong(buffer, index, counter);
            index += 4;
            // Exactly 16 bytes are copied, so ByteUtil.guid must hold at least 16.
            System.arraycopy(ByteUtil.guid, 0, buffer, index, 16);
            index += 16;
            ByteUtil.writeLong(buffer, index, 655362L);
            index += 4;
            ByteUtil.writeShort(buffer, index, 1);
            index += 2;
            ByteUtil.writeLong(buffer, index, 983040L);
            index += 4;

            // This 14-byte block is written only for service requests. It holds the 4 bytes from
            // Network.instance.getAddress (which must have at least 4) and then the 2-byte port.
            if (serviceRequest != null) {
                ByteUtil.writeShort(buffer, index, 3);
                ByteUtil.writeShort(buffer, index + 2, 4);
                System.arraycopy(Network.instance.getAddress(), 0, buffer, index + 4,
                        4);
                index += 8;
                ByteUtil.writeShort(buffer, index, 5);
                ByteUtil.writeShort(buffer, index + 2, 2);
                ByteUtil.writeShort(buffer, index + 4, Network.instance.getPort());
                index += 6;
            }

            ByteUtil.writeShort(buffer, index, 10001);
            index += 2;

            if (serviceRequest == null) {
                // The inner length counts the bytes after this field up to the end of the trailer:
                // 51 + 53 + text = 104 + text.
                ByteUtil.writeWord(buffer, index,
                        104 + labelBytes.length, true);
            } else {
                // The service inner length is 51 + 69 + both lengths = 120 + lengths, written as
                // 119 + lengths + 1.
                ByteUtil.writeShort(buffer, index,
                        119 + labelBytes.length + fileNameBytes.length
                                + 1);
            }

            index += 2;
            ByteUtil.writeShort(buffer, index, 6912);
            index += 2;
            ByteUtil.writeShort(buffer, index, 2048);
            index += 2;
            ByteUtil.writeLong(buffer, index, 0L);
            index += 4;
            ByteUtil.writeLong(buffer, index, 0L);
            index += 4;
            ByteUtil.writeLong(buffer, index, 0L);
            index += 4;
            ByteUtil.writeLong(buffer, index, 0L);
            index += 4;
            ByteUtil.writeShort(buffer, index, 0);
            index += 2;
            ByteUtil.writeByte(buffer, index, 3);
            index += 1;

            if (serviceRequest == null) {
                ByteUtil.writeLong(buffer, index, 0L);
            } else {
                ByteUtil.writeLong(buffer, index, 4L);
            }

            index += 4;
            // The same sequence value is written twice, around the fixed word 14.
            ByteUtil.writeWord(buffer, index, sequence, false);
            index += 2;
            ByteUtil.writeWord(buffer, index, 14, false);
            index += 2;
            ByteUtil.writeWord(buffer, index, sequence, false);
            index += 2;
            ByteUtil.writeLong(buffer, index, 0L);
            index += 4;
            ByteUtil.writeLong(buffer, index, 0L);
            index += 4;
            ByteUtil.writeLong(buffer, index, 0L);
            index += 4;

            if (serviceRequest == null) {
                ByteUtil.writeWord(buffer, index, userRequest.code, false);
            } else {
                ByteUtil.writeWord(buffer, index, serviceRequest.code,
                        false);
            }

            index += 2;
            ByteUtil.writeWord(buffer, index,
                    ByteUtil.toWord((int) Constants.getTimestamp()),
                    false);
            index += 2;
            ByteUtil.writeWord(buffer, index, 2, false);
            index += 2;

            if (serviceRequest == null) {
                // The text length counts the zero byte written after the text.
                ByteUtil.writeWord(buffer, index, labelBytes.length + 1,
                        false);
                index += 2;
                System
                        .arraycopy(labelBytes, 0, buffer, index,
                                labelBytes.length);
                index += labelBytes.length;
                ByteUtil.writeByte(buffer, index, 0);
                index++;
                ByteUtil.writeLong(buffer, index, 0L);
                index += 4;
                ByteUtil.writeLong(buffer, index, -256L);
                index += 4;
                ByteUtil.writeLong(buffer, index, 637534208L);
                index += 4;
                // Exactly 38 bytes are copied; that size is built into the 163 and 144 constants
                // above.
                System.arraycopy(ByteUtil.trailer, 0, buffer, index, 38);
                index += 38;
            } else {
                // A service request sends an empty text here: length 1 and only the zero byte.
                ByteUtil.writeWord(buffer, index, 1, false);
                index += 2;
                ByteUtil.writeByte(buffer, index, 0);
                index++;
                ByteUtil.writeWord(buffer, index, 41, false);
                index += 2;
                ByteUtil.writeLong(buffer, index, -265481511L);
                index += 4;
                ByteUtil.writeLong(buffer, index, 814863121L);
                index += 4;
                ByteUtil.writeLong(buffer, index, -1915289584L);
                index += 4;
                ByteUtil.writeLong(buffer, index, 1258702382L);
                index += 4;
                ByteUtil.writeShort(buffer, index, 0);
                index += 2;
                ByteUtil.writeLong(buffer, index, 4L, false);
                index += 4;
                System.arraycopy(ByteUtil.encode("File"), 0, buffer, index,
                        4);
                index += 4;
                ByteUtil.writeLong(buffer, index, 256L);
                index += 4;
                ByteUtil.writeLong(buffer, index, 65536L);
                index += 4;
                ByteUtil.writeLong(buffer, index, 0L);
                index += 4;
                ByteUtil.writeShort(buffer, index, 0);
                index += 2;
                ByteUtil.writeByte(buffer, index, 0);
                index += 1;
                // This counts what follows in the file section: the 4-byte text length, text, a
                // 4-byte value, the 2-byte name length, the name, its zero byte and two 4-byte
                // values. That is 19 bytes plus the lengths, written as 18 + lengths + 1.
                ByteUtil.writeLong(buffer, index,
                        18 + labelBytes.length + fileNameBytes.length
                                + 1, false);
                index += 4;
                ByteUtil.writeLong(buffer, index, labelBytes.length,
                        false);
                index += 4;
                System
                        .arraycopy(labelBytes, 0, buffer, index,
                                labelBytes.length);
                index += labelBytes.length;
                ByteUtil.writeLong(buffer, index, -1937636830L);
                index += 4;
                // Length includes the zero byte written after the file name.
                ByteUtil.writeWord(buffer, index,
                        fileNameBytes.length + 1, false);
                index += 2;
                System.arraycopy(fileNameBytes, 0, buffer, index,
                        fileNameBytes.length);
                index += fileNameBytes.length;
                ByteUtil.writeByte(buffer, index, 0);
                index++;
                ByteUtil.writeLong(buffer, index, serviceRequest.serial,
                        false);
                index += 4;
                ByteUtil.writeLong(buffer, index, 35970L, false);
                index += 4;
            }

            // These 4 closing bytes are shared by both variants; after them, index equals
            // buffer.length.
            ByteUtil.writeWord(buffer, index, 3, true);
            index += 2;
            ByteUtil.writeShort(buffer, index, 0);

            RawPacket packet = new RawPacket(4, 6, 0L, new byte[0],
                    buffer);
            Network.instance.send(packet);
        }

        // This second decrement means every send call lowers sequence by two, whichever mode ran.
        sequence--;
    }

    /**
     * No reply is ever claimed by this task.
     */
    protected final boolean onPacket(Packet msg) {
        return false;
    }

    public final boolean isComplete() {
        return true;
    }

    public final boolean isExpired() {
        return false;
    }
}
