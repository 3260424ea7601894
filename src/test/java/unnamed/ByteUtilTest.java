/*
 * Checks ByteUtil's byte orders, number and text encodings, and splitting helpers against
 * hand-written byte arrays, tracing each write and read by value.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The byte orders and text forms that the tasks and the server rely on.
 */
public class ByteUtilTest {
    /**
     * Casts each int to a byte, so values such as 0xC3 can be written unsigned.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void byteOrders() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ByteUtil.writeWord(stream, 0x1234, true);
        ByteUtil.writeWord(stream, 0x1234, false);
        ByteUtil.writeInt(stream, 0x12345678);
        ByteUtil.writeString(21505, stream, "é");
        // 0x1234 gives 12 34 high first and 34 12 low first; the int goes low first; code 21505 is
        // 0x5401, then the length 2 of the UTF-8 "é" goes low first, then C3 A9.
        assertArrayEquals(bytes(0x12, 0x34, 0x34, 0x12, 0x78, 0x56, 0x34, 0x12, 0x54, 0x01, 2, 0, 0xC3, 0xA9),
                stream.toByteArray());

        byte[] buffer = new byte[8];
        ByteUtil.writeLong(buffer, 0, 0x89ABCDEFL);
        ByteUtil.writeLong(buffer, 4, 0x89ABCDEFL, false);
        assertArrayEquals(bytes(0x89, 0xAB, 0xCD, 0xEF, 0xEF, 0xCD, 0xAB, 0x89), buffer);
        assertEquals(0x89AB, ByteUtil.readShort(buffer, 0));
        // Bytes 6 and 7 are AB 89, which read low first give 0x89AB.
        assertEquals(0x89AB, ByteUtil.readLength(buffer, 6, false));
        assertEquals(0x89ABCDEFL, ByteUtil.readLong(buffer, 0, true));
        assertEquals(0x89ABCDEFL, ByteUtil.readLong(buffer, 4, false));
        assertEquals(0xEF, ByteUtil.readByte(buffer, 3));
        // The cast gives -17, and masking with 0xFF restores 239.
        assertEquals("239", ByteUtil.byteToString((byte) 0xEF));
        assertEquals(0xC8, ByteUtil.readVarInt(ByteUtil.toInputStream(bytes(0xC8, 0))));
        // The length 3 is read low first, and the trailing zero byte is dropped, leaving "ab".
        assertEquals("ab", ByteUtil.readString(ByteUtil.toInputStream(bytes(3, 0, 'a', 'b', 0))));
    }

    @Test
    public void textForms() {
        byte[] utf8 = ByteUtil.stringToBytes("Grüße €");
        // ü and ß fit Latin-1 as FC and DF, while € lies beyond it and becomes '?'.
        assertArrayEquals(bytes('G', 'r', 0xFC, 0xDF, 'e', ' ', '?'), ByteUtil.encode(utf8));
        // Each character takes two bytes, high first: 00 47, 00 FC, 20 AC.
        assertArrayEquals(bytes(0, 'G', 0, 0xFC, 0x20, 0xAC), ByteUtil.encodeAlt(ByteUtil.stringToBytes("Gü€")));
        assertArrayEquals(utf8, ByteUtil.encodeFlag(utf8, true));
        assertArrayEquals(ByteUtil.encode(utf8), ByteUtil.encodeFlag(utf8, false));
        assertEquals("Grüße €", ByteUtil.decodeString(utf8, 0, utf8.length));
        assertEquals("ab", ByteUtil.decodeString(bytes('a', 'b', 0), 0, 3));
        // Every character of the trailer is below 256, so it has one byte per character.
        assertEquals(38, ByteUtil.trailer.length);
        assertEquals(0x09461349L, ByteUtil.readLong(ByteUtil.guid, 0, true));
    }

    @Test
    public void splitting() {
        // Without skipping, the two spaces leave an empty middle piece; with skipping, the pieces
        // empty at both ends and in the middle are dropped.
        assertArrayEquals(new String[] { "a", "", "b" }, Connection.split("a  b", false));
        assertArrayEquals(new String[] { "a", "b" }, Connection.split(" a  b ", true));
        assertArrayEquals(new int[] { 0, 99, 13 }, ByteUtil.splitInts("0,99,13", ','));
        assertEquals(3, ByteUtil.parseIndex("3", 0));
        // An empty text is not a number, so the default 0 comes back.
        assertEquals(0, ByteUtil.parseIndex("", 0));
    }
}
