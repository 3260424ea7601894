package unnamed;

/**
 * Shared values and the numeric client settings.
 */
public final class Constants {
    public static final String EMPTY = "";

    private Constants() {
    }

    /**
     * The numeric setting of that key; 254 is the account's own UIN.
     */
    public static long getCode(int key) {
        // Throws NumberFormatException when the setting is not a number.
        return Long.parseLong(Settings.get(String.valueOf(key)));
    }

    /**
     * True when that client option is set to 1.
     */
    public static boolean supports(int key) {
        // A missing setting gives false, since only the exact text "1" counts.
        return "1".equals(Settings.get(String.valueOf(key)));
    }

    /**
     * Seconds since 1970.
     */
    public static long getTimestamp() {
        // Truncated to whole seconds.
        return System.currentTimeMillis() / 1000;
    }
}
