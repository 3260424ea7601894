/*
 * Stand-in for the phone's SMS device (not the real one): MicroEmulator's Connector finds the
 * sms scheme under this name. It prints each message it is asked to send and keeps it for tests.
 */
package org.microemu.cldc.sms;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    /** Every line printed, for tests to read. */
    public static final List<String> sent = new CopyOnWriteArrayList<>();
    private String address;

    public javax.microedition.io.Connection open(String name) {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        return new Text(to);
    }

    /**
     * Always 1 here, whatever the text's length, where a WMA MessageConnection works out how many
     * segments the message needs.
     */
    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() {
        throw new UnsupportedOperationException("this device only sends");
    }

    public void send(Message message) {
        String line = "SMS to " + message.getAddress().substring("sms://".length()) + ": "
                + ((TextMessage) message).getPayloadText();
        System.out.println(line);
        sent.add(line);
    }

    /**
     * The listener is dropped, unlike WMA, where it is told of incoming messages.
     */
    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        private String address;
        private String text;

        Text(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }
    }
}
