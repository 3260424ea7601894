package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Byte orders, numbers and texts as the packets carry them.
 */
public final class ByteUtil {
    /** Capability id of a type 2 message. */
    public static final byte[] guid = { 0x09, 0x46, 0x13, 0x49, 0x4C, 0x7F, 0x11, (byte) 0xD1,
            (byte) 0x82, 0x22, 0x44, 0x45, 0x53, 0x54, 0x00, 0x00 };

    /** Marks the text of a type 2 message as UTF-8. */
    public static final byte[] trailer = encode("{0946134E-4C7F-11D1-8222-444553540000}");

    private ByteUtil() {
    }

    /**
     * Empty parts are kept. For example, "a;;b" gives three parts, "" gives one empty part, and a
     * trailing separator gives an empty last part.
     */
    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;

        for (int end; (end = text.indexOf(separator, start)) >= 0; start = end + 1) {
            parts.addElement(text.substring(start, end));
        }

        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Any part that is not a number, including an empty one, throws NumberFormatException.
     */
    public static int[] splitInts(String text, char separator) {
        String[] parts = split(text, separator);
        int[] values = new int[parts.length];

        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i]);
        }

        return values;
    }

    /**
     * The number in the text, or the default when the text is not one.
     */
    public static int parseIndex(String text, int defaultValue) {
        // A negative number is returned as it is; only text that does not parse gives the default.
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Two bytes, the high one first when highFirst is true.
     */
    public static void writeWord(ByteArrayOutputStream stream, int value, boolean highFirst) {
        byte[] bytes = new byte[2];
        writeWord(bytes, 0, value, highFirst);
        stream.write(bytes, 0, 2);
    }

    public static void writeWord(byte[] buffer, int offset, int value, boolean highFirst) {
        // Only the low 16 bits are written: 0x1234 gives 12 34 high first, else 34 12.
        buffer[offset + (highFirst ? 0 : 1)] = (byte) (value >> 8);
        buffer[offset + (highFirst ? 1 : 0)] = (byte) value;
    }

    public static void writeShort(byte[] buffer, int offset, int value) {
        writeWord(buffer, offset, value, true);
    }

    public static void writeLong(byte[] buffer, int offset, long value) {
        writeLong(buffer, offset, value, true);
    }

    /**
     * Four bytes, the high one first when highFirst is true.
     */
    public static void writeLong(byte[] buffer, int offset, long value, boolean highFirst) {
        for (int i = 0; i < 4; i++) {
            // Only the low 32 bits are written: 0x01020304 gives 01 02 03 04 high first, else 04
            // 03 02 01.
            buffer[offset + (highFirst ? 3 - i : i)] = (byte) (value >> (8 * i));
        }
    }

    /**
     * Four bytes, the low one first.
     */
    public static void writeInt(ByteArrayOutputStream stream, int value) {
        byte[] bytes = new byte[4];
        // A negative int is sign-extended, but only four bytes are written, so -1 gives FF FF FF
        // FF.
        writeLong(bytes, 0, value, false);
        stream.write(bytes, 0, 4);
    }

    public static void writeByte(ByteArrayOutputStream stream, int value) {
        stream.write(value);
    }

    public static void writeByte(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) value;
    }

    /**
     * A field: the code (high byte first), the length of the text (low byte first), then its
     * UTF-8 bytes.
     */
    public static void writeString(int code, ByteArrayOutputStream stream, String text) {
        // The length counts UTF-8 bytes, not characters, so "é" has length 2. Above 65535 only the
        // low 16 bits are written.
        byte[] bytes = stringToBytes(text);
        writeWord(stream, code, true);
        writeWord(stream, bytes.length, false);
        stream.write(bytes, 0, bytes.length);
    }

    /**
     * Two bytes, high first, unsigned.
     */
    public static int readShort(byte[] buffer, int offset) {
        return readLength(buffer, offset, true);
    }

    public static int readByte(byte[] buffer, int offset) {
        return buffer[offset] & 0xFF;
    }

    public static int readLength(byte[] buffer, int offset, boolean highFirst) {
        // Unsigned, 0 to 65535.
        return (readByte(buffer, offset + (highFirst ? 0 : 1)) << 8)
                | readByte(buffer, offset + (highFirst ? 1 : 0));
    }

    public static long readLong(byte[] buffer, int offset, boolean highFirst) {
        long value = 0;

        for (int i = 0; i < 4; i++) {
            // The long and the 0xFF mask keep the result in 0 to 4294967295, never negative.
            value |= (long) readByte(buffer, offset + (highFirst ? 3 - i : i)) << (8 * i);
        }

        return value;
    }

    /**
     * UTF-8 text; a trailing zero byte is dropped.
     */
    public static String decodeString(byte[] buffer, int offset, int length) {
        // Only one trailing zero is dropped. A length of 0 gives "".
        if ((length > 0) && (buffer[offset + length - 1] == 0)) {
            length--;
        }

        return utf8(buffer, offset, length);
    }

    public static DataInputStream toInputStream(byte[] buffer) {
        return new DataInputStream(new ByteArrayInputStream(buffer));
    }

    /**
     * A word, low byte first, as the server writes section ids, ages and years.
     */
    public static int readVarInt(DataInputStream stream) throws IOException {
        // Throws EOFException when the stream ends before two bytes.
        return stream.readUnsignedByte() | (stream.readUnsignedByte() << 8);
    }

    /**
     * A length (low byte first) and that many bytes of text.
     */
    public static String readString(DataInputStream stream) throws IOException {
        // readFully throws EOFException when fewer bytes remain than the length says.
        byte[] bytes = new byte[readVarInt(stream)];
        stream.readFully(bytes);
        return decodeString(bytes, 0, bytes.length);
    }

    public static String byteToString(int value) {
        // A signed byte -1 gives "255".
        return Integer.toString(value & 0xFF);
    }

    public static int toWord(int value) {
        return value & 0xFFFF;
    }

    public static byte[] stringToBytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Latin-1 bytes; a character beyond Latin-1 becomes '?'.
     */
    public static byte[] encode(String text) {
        byte[] bytes = new byte[text.length()];

        for (int i = 0; i < bytes.length; i++) {
            char c = text.charAt(i);
            // One byte per character, so the length matches the text. For example, "a€" gives 61
            // 3F.
            bytes[i] = (byte) (c < 256 ? c : '?');
        }

        return bytes;
    }

    public static byte[] encode(byte[] utf8) {
        // The UTF-8 bytes are decoded, then encoded again as Latin-1.
        return encode(utf8(utf8, 0, utf8.length));
    }

    /**
     * UCS-2, high byte first.
     */
    public static byte[] encodeAlt(byte[] utf8) {
        String text = utf8(utf8, 0, utf8.length);
        // Two bytes per UTF-16 unit. A character beyond U+FFFF is two units and takes four bytes.
        byte[] bytes = new byte[text.length() * 2];

        for (int i = 0; i < text.length(); i++) {
            writeShort(bytes, i * 2, text.charAt(i));
        }

        return bytes;
    }

    /**
     * The UTF-8 bytes as they are when utf is true, else Latin-1.
     */
    public static byte[] encodeFlag(byte[] utf8, boolean utf) {
        // When utf is true the same array is returned, not a copy.
        return utf ? utf8 : encode(utf8);
    }

    private static String utf8(byte[] buffer, int offset, int length) {
        try {
            return new String(buffer, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
    }
}
