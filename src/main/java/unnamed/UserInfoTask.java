/*
 * Requests one UIN's profile with a single packet and fills a 43-slot array from the type 2010
 * replies that follow. Each reply starts with its section number; a known section writes its own
 * slots and increments updateCount. The first onPacket call that finds five counted sections
 * publishes the array as event 6. If the stored nickname still equals the UIN, that call also
 * renames the matching contact. notified keeps this to one time. isExpired measures from the time
 * of send.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Date;

/**
 * Requests the full profile of a UIN and collects the reply sections
 * (200, 210, 220, 230, 240) into one array, which is published once
 * all five have arrived.
 */
public final class UserInfoTask extends Task {
    /**
     * Record slots share the index layout of the records built by SearchTask.
     */
    private String[] values = new String[43];
    private boolean enabled = true;
    private boolean notified;
    private int updateCount;
    private String nickname;
    private boolean started = false;
    private Date lastUpdate;

    public static final String[] categoryNames = ByteUtil.split(
        "B|C|D|E|F|G|H|I|J|ICQ - Providing Help|K|L|M|N|O|P|Q|R|S|T|U|V|W|X|Y|Z|_0|00|10|20|30|40|50|60|70|80|90|a0|b0|c0|d0|e0|f0|g0|h0|i0|j0|k0|l0|m0|n0", '|');

    /**
     * Slot 0 gets the uin; the mode byte is unused.
     */
    private UserInfoTask(String uin, String nickname, byte mode) {
        super(false, true);
        this.nickname = nickname;
        this.notified = false;
        this.updateCount = 0;
        this.started = false;

        this.values[0] = uin;
    }

    public UserInfoTask(String uin, String nickname) {
        this(uin, nickname, (byte) 0);
    }

    protected final void send() {
        byte[] data = new byte[6];
        ByteUtil.writeWord(data, 0, 1202, false);
        // values[0] must be numeric, or parseLong throws. The 6 bytes are the word 1202 followed
        // by the uin in 4 bytes.
        ByteUtil.writeLong(data, 2, Long.parseLong(this.values[0]), false);
        OutgoingPacket packet = new OutgoingPacket(Constants.getCode(254), 2000, new byte[0], data);
        Network.instance.send(packet);
        // This is the only place lastUpdate is set, and isExpired reads it, so send has to run
        // before isExpired.
        lastUpdate = new Date();
    }

    protected final synchronized boolean onPacket(Packet packet) {
        boolean handled = false;

        if (packet instanceof IncomingPacket) {
            IncomingPacket incoming = (IncomingPacket) packet;

            // Packets of any other type are not claimed (false).
            if (incoming.type != 2010) {
                return false;
            }

            DataInputStream stream = ByteUtil.toInputStream(incoming.getPayload());

            try {
                // Reads the section number, then skips one byte before the section data.
                int value = ByteUtil.readVarInt(stream);

                stream.readByte();

                switch (value) {
                case 200:
                    this.values[1] = ByteUtil.readString(stream);
                    String firstName = ByteUtil.readString(stream);
                    String lastName = ByteUtil.readString(stream);
                    this.values[37] = firstName;
                    this.values[38] = lastName;

                    // Slot 2 stays unset when both names are empty, while SearchTask always joins
                    // them.
                    if ((firstName.length() != 0) || (lastName.length() != 0)) {
                        this.values[2] = firstName + " " + lastName;
                    }

                    this.values[3] = ByteUtil.readString(stream);
                    this.values[4] = ByteUtil.readString(stream);
                    this.values[5] = ByteUtil.readString(stream);
                    this.values[6] = ByteUtil.readString(stream);
                    this.values[7] = ByteUtil.readString(stream);
                    this.values[8] = ByteUtil.readString(stream);
                    this.values[9] = ByteUtil.readString(stream);
                    Settings.changed = false;
                    // Each increment comes after all reads of its section. A read that throws
                    // leaves the count and handled unchanged, although slots filled before the
                    // failure keep their values.
                    updateCount++;
                    handled = true;
                    break;
                case 210:
                    for (int index = 14; index <= 18; index++) {
                        this.values[index] = ByteUtil.readString(stream);
                    }

                    // One string and one number are read and dropped to reach the fields for slots
                    // 19 to 21.
                    ByteUtil.readString(stream);
                    ByteUtil.readVarInt(stream);
                    this.values[19] = ByteUtil.readString(stream);
                    this.values[20] = ByteUtil.readString(stream);
                    this.values[21] = ByteUtil.readString(stream);
                    updateCount++;
                    handled = true;
                    break;
                case 220:
                    int age = ByteUtil.readVarInt(stream);
                    // An age of 0 is stored as the empty constant.
                    this.values[10] = age != 0 ? Integer.toString(age) : Constants.EMPTY;
                    this.values[11] = ByteUtil.byteToString(stream.readByte());
                    this.values[12] = ByteUtil.readString(stream);
                    int year = ByteUtil.readVarInt(stream);
                    byte month = stream.readByte();
                    byte day = stream.readByte();
                    // Example: year 1990, month 5 and day 7 give "7.5.1990", with no zero padding.
                    // Year 0 gives empty whatever the day and month are.
                    this.values[13] = ((year != 0) ? (day + "." + month + "." + year) : Constants.EMPTY);
                    updateCount++;
                    handled = true;
                    break;
                case 230:
                    this.values[22] = ByteUtil.readString(stream);
                    updateCount++;
                    handled = true;
                    break;
                case 240:
                    // A count above 127 is negative as a Java byte, so the loop then runs zero
                    // times.
                    byte count = stream.readByte();

                    for (int index = 0; index < count; index++) {
                        int line = 0;
                        String label = Constants.EMPTY;

                        try {
                            line = ByteUtil.readVarInt(stream) - 100;
                            label = ByteUtil.readString(stream);
                        } catch (Exception exception) {
                            // an unreadable entry keeps the defaults above
                        }

                        switch (index) {
                        case 0:
                            // Example: 105 with label "x" gives "05x", 112 with "y" gives "12y",
                            // and 95 with "z" gives "-5z". A blank label gives just "60". The
                            // check trims the label, but the untrimmed label is appended.
                            if (label.trim().length() == 0) {
                                this.values[39] = "60";
                            } else if ((line >= 0) && (line < 10)) {
                                this.values[39] = "0" + Integer.toString(line);
                            } else {
                                this.values[39] = Integer.toString(line);
                            }

                            if (label.trim().length() != 0) {
                                this.values[39] = this.values[39] + label;
                            }

                            break;
                        case 1:
                            if (label.trim().length() == 0) {
                                this.values[40] = "60";
                            } else if ((line >= 0) && line < 10) {
                                this.values[40] = "0" + Integer.toString(line);
                            } else {
                                this.values[40] = Integer.toString(line);
                            }

                            if (!(label.trim().length() == 0)) {
                                this.values[40] = this.values[40] + label;
                            }

                            break;
                        case 2:
                            if (label.trim().length() == 0) {
                                this.values[41] = "60";
                            } else if ((line >= 0) && line < 10) {
                                this.values[41] = "0" + Integer.toString(line);
                            } else {
                                this.values[41] = Integer.toString(line);
                            }

                            if (!(label.trim().length() == 0)) {
                                this.values[41] = this.values[41] + label;
                            }

                            break;
                        case 3:
                            if (label.trim().length() == 0) {
                                this.values[42] = "60";
                            } else if ((line >= 0) && line < 10) {
                                this.values[42] = "0" + Integer.toString(line);
                            } else {
                                this.values[42] = Integer.toString(line);
                            }

                            if (!(label.trim().length() == 0)) {
                                this.values[42] = this.values[42] + label;
                            }

                            break;
                        // Entries after the fourth are still read, which keeps the stream aligned,
                        // but they are not stored.
                        default:
                            break;
                        }
                    }

                    // Marks section 240 as received even when it has no entries.
                    this.values[23] = "not_null";
                    updateCount++;
                    handled = true;
                    break;
                // Unknown sections are not counted, and handled stays false.
                default:
                    break;
                }
            } catch (Exception exception) {
                // Errors are printed, not rethrown, and the completion check below still runs.
                exception.printStackTrace();
            }

            // This holds on the packet that brings the count to five and on any later one;
            // notified stops a second publication.
            if (isComplete() && !notified && this.enabled) {
                EventBus.publish(6, values);

                // The contact nickname is updated only while it is still the uin.
                if (values[0].equals(nickname)) {
                    Contact contact = ContactRegistry.find(values[0]);

                    if (contact != null) {
                        contact.setNickname(values[1]);
                    }
                }

                notified = true;
            }
        }

        return handled;
    }

    public synchronized final boolean isComplete() {
        // Sections received are counted, not distinct sections, so a repeated section also counts
        // toward five.
        return updateCount >= 5;
    }

    public synchronized final boolean isExpired() {
        // Expires 10000 ms after send set lastUpdate.
        return lastUpdate.getTime() + 10000L < System.currentTimeMillis();
    }
}
