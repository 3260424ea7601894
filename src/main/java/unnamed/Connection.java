/*
 * Declares what every connection must offer: a host, input and output streams, closing, a
 * last-activity time and text sending. The static split only passes its arguments on to
 * StringUtil.split.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base class for a connection with its input and output streams.
 */
public abstract class Connection {
    Connection() {
    }

    public static String[] split(String s, boolean b) {
        return StringUtil.split(s, b);
    }

    public abstract String getHost();

    public abstract InputStream getInputStream();

    public abstract OutputStream getOutputStream();

    public abstract void close();

    public abstract long getLastActivity();

    public abstract void sendText(String text);

    public abstract void setHost(String host);
}
