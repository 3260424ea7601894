/*
 * Owns the single socket and its streams, which open lazily and start one reader thread per opened
 * socket. Tasks go in through run, which sends a task's request and registers it. The reader
 * thread cuts each frame from the server into header and data and passes it to every registered
 * task until that task reports itself complete or expired. Writes are synchronized on this object
 * and record the time of the last traffic in either direction.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * The connection to the server. The socket is opened on first use; a reader thread hands each
 * frame from the server to every running task.
 */
public final class Network extends Connection implements Runnable {
    public static Network instance;

    private final Vector tasks = new Vector();
    private String host;
    private SocketConnection socket;
    private InputStream input;
    private OutputStream output;
    private long lastActivity;

    public String getHost() {
        return host;
    }

    /**
     * host:port
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Synchronized, so two first users cannot open two sockets; on failure the half-opened state
     * is closed and the error becomes a RuntimeException.
     */
    private synchronized SocketConnection open() {
        if (socket == null) {
            try {
                socket = (SocketConnection) Connector.open("socket://" + host);
                input = socket.openInputStream();
                output = socket.openOutputStream();
            } catch (IOException e) {
                close();
                throw new RuntimeException(e.toString());
            }

            // Started only after the streams exist, because the reader captures input at its
            // start.
            new Thread(this).start();
        }

        return socket;
    }

    public InputStream getInputStream() {
        open();
        return input;
    }

    public OutputStream getOutputStream() {
        open();
        return output;
    }

    public synchronized void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }

        // input and output keep their old values; the next open replaces them.
        socket = null;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public void send(Packet packet) {
        write(packet.toByteArray());
    }

    public void sendText(String text) {
        write(ByteUtil.stringToBytes(text));
    }

    public void sendAction(int code) {
        // The own UIN comes from setting 254; the header and data are empty, so the body is just
        // the 8-byte prefix.
        send(new OutgoingPacket(Constants.getCode(254), code, new byte[0], new byte[0]));
    }

    private synchronized void write(byte[] bytes) {
        try {
            // Holding the lock for the write and the flush keeps frames from different threads
            // from interleaving.
            getOutputStream().write(bytes);
            output.flush();
            lastActivity = System.currentTimeMillis();
        } catch (IOException e) {
            close();
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Sends the task's request and adds it to the running tasks, under the lock that delivery
     * takes, so no reply reaches it before its send has returned.
     */
    public void run(Task task) {
        synchronized (tasks) {
            task.send();
            tasks.addElement(task);
        }
    }

    /**
     * The socket's local IPv4 address, 4 bytes.
     */
    public byte[] getAddress() {
        try {
            String address = open().getLocalAddress();
            int[] parts = ByteUtil.splitInts(address.substring(address.lastIndexOf('/') + 1), '.');
            byte[] bytes = new byte[4];

            for (int i = 0; i < 4; i++) {
                bytes[i] = (byte) parts[i];
            }

            return bytes;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public int getPort() {
        try {
            return open().getLocalPort();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Reads frames until the socket closes.
     */
    public void run() {
        InputStream stream = input;

        try {
            DataInputStream in = new DataInputStream(stream);

            while (true) {
                // The length word counts the bytes after it, as RawPacket writes length minus 2.
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                lastActivity = System.currentTimeMillis();
                // Offsets here are those of RawPacket.toByteArray minus 2: family at 0, subtype at
                // 2, request id at 4, header length at 8, header at 10.
                byte[] header = new byte[ByteUtil.readShort(frame, 8)];
                // For a 20-byte frame with a 4-byte header, data gets 20 - 10 - 4 = 6 bytes.
                byte[] data = new byte[frame.length - 10 - header.length];
                System.arraycopy(frame, 10, header, 0, header.length);
                System.arraycopy(frame, 10 + header.length, data, 0, data.length);
                deliver(new IncomingPacket(ByteUtil.readShort(frame, 0), ByteUtil.readShort(frame, 2),
                        ByteUtil.readLong(frame, 4, true), header, data));
            }
        } catch (Exception e) {
            synchronized (this) {
                // a reopened socket is not this reader's to close
                if (stream == input) {
                    close();
                }
            }
        }
    }

    private void deliver(Packet packet) {
        synchronized (tasks) {
            // Walks backwards so that removing element i does not shift tasks not yet visited; a
            // task is tested for completion or expiry only after it sees a packet.
            for (int i = tasks.size() - 1; i >= 0; i--) {
                Task task = (Task) tasks.elementAt(i);
                task.onPacket(packet);

                if (task.isComplete() || task.isExpired()) {
                    tasks.removeElementAt(i);
                }
            }
        }
    }
}
