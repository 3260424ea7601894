/*
 * Builds one search query from a fields array, sends it as an OutgoingPacket, and turns reply
 * payloads into 43-slot records appended to session.records. send writes an optional block only
 * for each non-empty field and sets state 1. onPacket moves state to 4 on one header value and to
 * 5 on another. It moves state 5 to 6 once that reply's record is stored. onAction can end the
 * search with state 7. isExpired fires on a malformed reply (state -1) or after 60 seconds with no
 * packet.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Sends a search request built from the given fields and adds each
 * result record from the replies to the session.
 */
public final class SearchTask extends Task {
    private final Session session;
    private long lastActivity = System.currentTimeMillis();
    private int state;
    private String[] fields;
    // lower and upper bound pairs, selected by the range index in fields[9]
    private final int[] rangeTable = ByteUtil.splitInts("0,99,13,17,18,22,23,29,30,39,40,49,50,59,60,99", ',');

    public SearchTask(Session session, String[] fields) {
        super(false, true);
        this.fields = fields;
        this.session = session;
    }

    protected final void send() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Nulls are replaced in place, so the caller's array changes. Indexes 0 to 9 are read
        // below, so the array needs at least ten entries.
        for (int i = fields.length - 1; i >= 0; i--) {
            if (fields[i] == null) {
                fields[i] = Constants.EMPTY;
            }
        }

        ByteUtil.writeWord(buffer, 24325, true);

        if (fields[0].length() != 0) {
            ByteUtil.writeWord(buffer, 13825, true);
            ByteUtil.writeWord(buffer, 4, false);
            // fields[0] must be a decimal integer; otherwise parseInt throws before anything is
            // sent.
            ByteUtil.writeInt(buffer, Integer.parseInt(fields[0]));
        }

        if (fields[1].length() != 0) {
            ByteUtil.writeString(21505, buffer, fields[1]);
        }

        if (fields[2].length() != 0) {
            ByteUtil.writeString(16385, buffer, fields[2]);
        }

        if (fields[3].length() != 0) {
            ByteUtil.writeString(18945, buffer, fields[3]);
        }

        if (fields[4].length() != 0) {
            ByteUtil.writeString(24065, buffer, fields[4]);
        }

        if (fields[5].length() != 0) {
            ByteUtil.writeString(36865, buffer, fields[5]);
        }

        if (fields[6].length() != 0) {
            ByteUtil.writeString(9730, buffer, fields[6]);
        }

        int rangeIndex;

        if ((rangeIndex = ByteUtil.parseIndex(fields[9], 0)) != 0) {
            ByteUtil.writeWord(buffer, 26625, true);
            ByteUtil.writeWord(buffer, 4, false);
            // Example: range index 2 reads entries 4 and 5 and sends 18 and 22. Index 0 skips this
            // block, so the first pair is never sent; usable indexes are 1 to 7 for the 16-entry
            // table.
            ByteUtil.writeWord(buffer, rangeTable[rangeIndex * 2], false);
            ByteUtil.writeWord(buffer, rangeTable[rangeIndex * 2 + 1], false);
        }

        int option;

        if ((option = ByteUtil.parseIndex(fields[7], 0)) != 0) {
            ByteUtil.writeWord(buffer, 31745, true);
            ByteUtil.writeWord(buffer, 1, false);
            ByteUtil.writeByte(buffer, option);
        }

        ByteUtil.writeWord(buffer, 12290, true);
        ByteUtil.writeWord(buffer, 1, false);
        // Only the exact string "1" sends 1; anything else, the empty string included, sends 0.
        ByteUtil.writeByte(buffer, fields[8].equals("1") ? 1 : 0);

        OutgoingPacket p = new OutgoingPacket(2L, 2, Constants.getCode(254), new byte[0], buffer.toByteArray());
        Network.instance.send(p);

        this.state = 1;
    }

    protected final synchronized boolean onPacket(Packet packet) {
        // Only packets arriving in state 1 or 4 are parsed. In any other state, including before
        // send, a packet just refreshes lastActivity below.
        if (((state == 1) || (state == 4)) && (packet instanceof IncomingPacket)) {
            IncomingPacket incoming = (IncomingPacket) packet;
            int position = 0;
            byte[] payload = incoming.getPayload();

            if (ByteUtil.readShort(payload, position) == 41985) {
                state = 4;
            }

            // the last reply of the search moves on to the finished state below
            if (ByteUtil.readShort(payload, position) == 44545) {
                state = 5;
            }

            position += 2;

            // A record reply has 10 at offset 2. Anything else marks the search failed (state -1),
            // so isExpired reports it.
            if (ByteUtil.readByte(payload, position) == 10) {
                position++;
                // Skips the marker byte and the 2 bytes after it, reaching the 4-byte uin.
                position += 2;
                long uin = ByteUtil.readLong(payload, position, false);
                position += 4;
                String[] details = new String[4];

                for (int index = 0; index < 4; index++) {
                    // Each of the four strings is a 2-byte length followed by that many bytes.
                    details[index] = ByteUtil.decodeString(payload, position + 2, ByteUtil.readLength(payload, position, false));
                    position += 2 + (ByteUtil.readLength(payload, position, false));
                }

                // A zero byte maps to "1", and any other value to "0".
                String rights = ByteUtil.readByte(payload, position) == 0 ? "1" : "0";
                position++;
                int online = ByteUtil.readLength(payload, position, false);
                position += 2;
                String gender = ByteUtil.byteToString(ByteUtil.readByte(payload, position));
                position++;
                int age = ByteUtil.readLength(payload, position, false);
                String[] record = new String[43];
                record[36] = String.valueOf(uin);
                record[1] = details[0];
                // The two strings are always joined, so two empty strings still give a single
                // space.
                record[2] = details[1] + " " + details[2];
                record[3] = details[3];
                record[24] = rights;
                record[25] = Integer.toString(online);
                record[11] = gender;
                record[10] = Integer.toString(age);
                session.records.addElement(record);

                // Only the reply that set state 5 completes the search, and only after its record
                // is added.
                if (state == 5) {
                    state = 6;
                }
            } else {
                state = -1;
            }
        }

        lastActivity = System.currentTimeMillis();
        return false;
    }

    public final void onAction(int action) {
        switch (action) {
        case 1:
            session.getConnection().sendAction(1);
            break;
        case 2:
            session.getConnection().sendAction(2);
            this.state = 7;
            break;
        case 3:
            // In state 4 the action becomes a local event instead of a request to the connection.
            if (this.state == 4) {
                Event.dispatch(new Event(159, 0, true));
            } else {
                session.getConnection().sendAction(3);
            }
            break;
        default:
            return;
        }
    }

    public final boolean isComplete() {
        // State 6 comes from the final reply, and state 7 from action 2.
        return (state == 6) || (state == 7);
    }

    public final synchronized boolean isExpired() {
        // The 60000 ms are counted from the last packet, or from construction if no packet has
        // arrived.
        return (state == -1) || (lastActivity + 60000 < System.currentTimeMillis());
    }
}
