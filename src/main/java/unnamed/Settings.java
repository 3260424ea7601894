/*
 * Reads settings.txt once, on the first get, into a table of key=value pairs, and reads any
 * bundled text resource as UTF-8 lines.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The key=value lines of settings.txt.
 */
public final class Settings {
    public static boolean changed;

    private static Hashtable values;

    private Settings() {
    }

    public static synchronized String get(String key) {
        if (values == null) {
            values = new Hashtable();
            String[] lines = readLines("/settings.txt");

            for (int i = 0; i < lines.length; i++) {
                int equals = lines[i].indexOf('=');

                // Lines without '=' or starting with it are skipped; the value runs from the first
                // '=', so it may contain more; a later duplicate key overwrites an earlier one.
                if (equals > 0) {
                    values.put(lines[i].substring(0, equals), lines[i].substring(equals + 1));
                }
            }
        }

        // Returns null for a missing key.
        return (String) values.get(key);
    }

    /**
     * The lines of a UTF-8 resource that ships with the program.
     */
    static String[] readLines(String name) {
        try {
            InputStream in = Settings.class.getResourceAsStream(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            for (int b; (b = in.read()) != -1;) {
                // Dropping '\r' lets files with CRLF line ends split cleanly on '\n'.
                if (b != '\r') {
                    bytes.write(b);
                }
            }

            in.close();
            byte[] text = bytes.toByteArray();
            // trim drops blank lines at both ends; an empty resource still gives one empty line.
            return ByteUtil.split(ByteUtil.decodeString(text, 0, text.length).trim(), '\n');
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e.toString());
        }
    }
}
