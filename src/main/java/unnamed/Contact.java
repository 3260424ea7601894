/*
 * Parses one line of contacts.txt into a UIN, a nickname, a numeric flag mask and a list of
 * capability codes. A line needs at least four ';'-separated parts, and the third must be an
 * integer.
 */
package unnamed;

/**
 * A contact of contacts.txt: uin;nickname;flags;capabilities (a comma list).
 */
public final class Contact {
    private final String[] data;
    private final int flags;
    private final String[] capabilities;

    public Contact(String line) {
        String[] parts = ByteUtil.split(line, ';');
        data = new String[] { parts[0], parts[1] };
        flags = Integer.parseInt(parts[2]);
        capabilities = ByteUtil.split(parts[3], ',');
    }

    /**
     * 0 the UIN, 1 the nickname.
     */
    public String getData(int index) {
        return data[index];
    }

    public boolean hasFlag(int bit) {
        return (flags & bit) != 0;
    }

    /**
     * The capability's position in the list, or -1.
     */
    public int getFlagIndex(int capability) {
        for (int i = 0; i < capabilities.length; i++) {
            // Compares text forms, so capabilities "5,9" give index 1 for 9; an empty fourth part
            // yields [""], which never matches.
            if (capabilities[i].equals(String.valueOf(capability))) {
                return i;
            }
        }

        return -1;
    }

    public void setNickname(String nickname) {
        data[1] = nickname;
    }
}
