package unnamed;

import java.util.Vector;

/**
 * Text helpers.
 */
public final class StringUtil {
    private StringUtil() {
    }

    /**
     * Splits the text at each space; when skipEmpty is true, empty pieces are left out.
     */
    public static String[] split(String text, boolean skipEmpty) {
        String[] parts = ByteUtil.split(text, ' ');

        // Without skipEmpty the pieces are ByteUtil.split's own, empty ones included.
        if (!skipEmpty) {
            return parts;
        }

        Vector kept = new Vector();

        // Only zero-length pieces are dropped, and the rest keep their order.
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() != 0) {
                kept.addElement(parts[i]);
            }
        }

        String[] result = new String[kept.size()];
        kept.copyInto(result);
        return result;
    }
}
