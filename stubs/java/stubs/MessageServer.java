/*
 * Stand-in for the messaging server that the client talks to (a plain Java SE program, not the
 * real service). It reads the client's frames and answers from a directory file: searches,
 * profiles, and it prints the messages, file requests and actions that it decodes.
 * Run: java -cp target/test-classes stubs.MessageServer PORT stubs/users.txt
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MessageServer implements Runnable {
    /** The search fields' codes for the text columns 1 to 5: nick, first, last, email, city. */
    private static final int[] TEXT_FIELDS = { 21505, 16385, 18945, 24065, 36865 };
    private static final String UTF8_TEXT = "{0946134E-4C7F-11D1-8222-444553540000}";

    /** Every line printed, for tests to read. */
    public final List<String> printed = new CopyOnWriteArrayList<>();
    private final List<String[]> users = new ArrayList<>();
    private final ServerSocket server;

    public MessageServer(int port, String usersFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(usersFile))) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                users.add(line.split(";", -1));
            }
        }
        // Bound to loopback only, so unlike the network service it imitates, only clients on this
        // machine can connect.
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        MessageServer server = new MessageServer(Integer.parseInt(args[0]), args[1]);
        server.print("listening on port " + server.getPort());
        server.run();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void run() {
        try {
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    public void close() throws IOException {
        server.close();
    }

    private void print(String line) {
        System.out.println(line);
        printed.add(line);
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                byte[] data = Arrays.copyOfRange(frame, 10 + high(frame, 8), frame.length);
                if (high(frame, 0) == 4) {
                    message(data);
                } else if (high(frame, 0) == 21) {
                    request(data, out);
                }
            }
        } catch (IOException e) {
            // the client has gone
        }
    }

    /** A request: the sender's UIN, the type and the sequence, then type 2000's own data. */
    private void request(byte[] data, DataOutputStream out) throws IOException {
        long uin = dword(data, 0);
        int type = word(data, 4);
        int sequence = word(data, 6);
        if (type != 2000) {
            print("action " + type);
        } else if (word(data, 8) == 1375) {
            search(data, uin, sequence, out);
        } else if (word(data, 8) == 1202) {
            String[] user = find(String.valueOf(dword(data, 10)));
            if (user != null) {
                profile(user, uin, sequence, out);
            }
        }
    }

    private String[] find(String uin) {
        for (String[] user : users) {
            if (user[0].equals(uin)) {
                return user;
            }
        }
        return null;
    }

    private void search(byte[] data, long uin, int sequence, DataOutputStream out) throws IOException {
        List<String[]> found = new ArrayList<>(users);
        // each field: code (high byte first), length and value
        for (int p = 10; p + 4 <= data.length; p += 4 + word(data, p + 2)) {
            int code = high(data, p);
            byte[] value = Arrays.copyOfRange(data, p + 4, p + 4 + word(data, p + 2));
            found.removeIf(user -> !matches(user, code, value));
        }
        if (found.isEmpty()) {
            reply(out, uin, sequence, new byte[] { (byte) 0xAE, 1, 50 });
        }
        for (String[] user : found) {
            Out record = new Out();
            record.dword(Long.parseLong(user[0]));
            for (int column = 1; column <= 4; column++) {
                record.string(user[column]);
            }
            record.write(Integer.parseInt(user[14]));
            record.word(Integer.parseInt(user[13]));
            record.write(Integer.parseInt(user[11]));
            record.word(Integer.parseInt(user[12]));
            Out payload = new Out();
            payload.write(user == found.get(found.size() - 1) ? 0xAE : 0xA4);
            payload.write(1);
            payload.write(10);
            payload.word(record.size());
            record.writeTo(payload);
            reply(out, uin, sequence, payload.toByteArray());
        }
    }

    private static boolean matches(String[] user, int code, byte[] value) {
        String text = new String(value, StandardCharsets.UTF_8);
        for (int i = 0; i < TEXT_FIELDS.length; i++) {
            if (code == TEXT_FIELDS[i]) {
                return user[i + 1].equalsIgnoreCase(text);
            }
        }
        int age = Integer.parseInt(user[12]);
        switch (code) {
        case 13825:
            return user[0].equals(String.valueOf(dword(value, 0)));
        case 9730:
            return (user[17] + " " + user[18]).toLowerCase().contains(text.toLowerCase());
        case 26625:
            return word(value, 0) <= age && age <= word(value, 2);
        case 31745:
            return value[0] == Integer.parseInt(user[11]);
        case 12290:
            return value[0] == 0 || user[13].equals("1");
        default:
            return true;
        }
    }

    /** The five sections of a profile. */
    private void profile(String[] user, long uin, int sequence, DataOutputStream out) throws IOException {
        Out main = section(200);
        strings(main, user, 1, 10);
        reply(out, uin, sequence, main.toByteArray());

        Out work = section(210);
        strings(work, user, 19, 24);
        work.word(Integer.parseInt(user[25]));
        strings(work, user, 26, 28);
        reply(out, uin, sequence, work.toByteArray());

        Out more = section(220);
        more.word(Integer.parseInt(user[12]));
        more.write(Integer.parseInt(user[11]));
        more.string(user[15]);
        String[] birth = user[16].isEmpty() ? new String[] { "0", "0", "0" } : user[16].split("\\.");
        more.word(Integer.parseInt(birth[2]));
        more.write(Integer.parseInt(birth[1]));
        more.write(Integer.parseInt(birth[0]));
        reply(out, uin, sequence, more.toByteArray());

        Out about = section(230);
        about.string(user[17]);
        reply(out, uin, sequence, about.toByteArray());

        Out interests = section(240);
        String[] entries = user[18].isEmpty() ? new String[0] : user[18].split("\\|");
        interests.write(entries.length);
        for (String entry : entries) {
            interests.word(Integer.parseInt(entry.substring(0, entry.indexOf(':'))));
            interests.string(entry.substring(entry.indexOf(':') + 1));
        }
        reply(out, uin, sequence, interests.toByteArray());
    }

    private static Out section(int id) {
        Out section = new Out();
        section.word(id);
        section.write(10);
        return section;
    }

    private static void strings(Out out, String[] user, int from, int to) {
        for (int column = from; column <= to; column++) {
            out.string(user[column]);
        }
    }

    /** A reply frame: family 21, subtype 3, type 2010. */
    private static void reply(DataOutputStream out, long uin, int sequence, byte[] payload) throws IOException {
        Out data = new Out();
        data.dword(uin);
        data.word(2010);
        data.word(sequence);
        data.write(payload, 0, payload.length);
        out.writeShort(10 + data.size());
        out.writeShort(21);
        out.writeShort(3);
        out.writeInt(0);
        out.writeShort(0);
        data.writeTo(out);
        out.flush();
    }

    /** A message (channel 1 or 2) or a file request, laid out as the client's RequestTask writes it. */
    private void message(byte[] d) {
        int channel = high(d, 8);
        String to = new String(d, 11, d[10], StandardCharsets.ISO_8859_1);
        int p = 11 + d[10] + 4;
        if (channel == 1) {
            p += 4 + high(d, p + 2);
            Charset charset = high(d, p + 4) == 2 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1;
            print("message to " + to + ": " + new String(d, p + 8, high(d, p + 2) - 4, charset));
            return;
        }
        String address = null;
        int port = 0;
        // request type, cookie and capability, then fields up to the 0x2711 block
        for (p += 26; high(d, p) != 10001; p += 4 + high(d, p + 2)) {
            if (high(d, p) == 3) {
                address = (d[p + 4] & 0xFF) + "." + (d[p + 5] & 0xFF) + "." + (d[p + 6] & 0xFF) + "." + (d[p + 7] & 0xFF);
            } else if (high(d, p) == 5) {
                port = high(d, p + 4);
            }
        }
        p += 4;
        p += 2 + word(d, p);
        p += 2 + word(d, p);
        p += 6;
        int length = word(d, p);
        byte[] text = Arrays.copyOfRange(d, p + 2, p + 1 + length);
        p += 2 + length;
        if (address == null) {
            boolean utf8 = new String(d, p + 12, 38, StandardCharsets.ISO_8859_1).equals(UTF8_TEXT);
            print("message to " + to + ": " + new String(text, utf8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1));
            return;
        }
        p += 2 + word(d, p) + 4;
        int descriptionLength = (int) dword(d, p);
        String description = new String(d, p + 4, descriptionLength, StandardCharsets.ISO_8859_1);
        p += 8 + descriptionLength;
        String name = new String(d, p + 2, word(d, p) - 1, StandardCharsets.ISO_8859_1);
        p += 2 + word(d, p);
        print("file request to " + to + ": " + description + ", " + name + ", " + dword(d, p)
                + " bytes, from " + address + ":" + port);
    }

    private static int high(byte[] b, int offset) {
        return (b[offset] & 0xFF) << 8 | b[offset + 1] & 0xFF;
    }

    /** Low byte first. */
    private static int word(byte[] b, int offset) {
        return b[offset] & 0xFF | (b[offset + 1] & 0xFF) << 8;
    }

    private static long dword(byte[] b, int offset) {
        return word(b, offset) | (long) word(b, offset + 2) << 16;
    }

    /** Numbers low byte first; texts as a length, the UTF-8 bytes and a zero. */
    private static final class Out extends ByteArrayOutputStream {
        void word(int value) {
            write(value);
            write(value >> 8);
        }

        void dword(long value) {
            word((int) value);
            word((int) (value >> 16));
        }

        void string(String text) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            word(bytes.length + 1);
            write(bytes, 0, bytes.length);
            write(0);
        }
    }
}
