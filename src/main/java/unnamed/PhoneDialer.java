package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import jimm.Jimm;

public final class PhoneDialer {

    /**
     * Tries to initiate a voice call or send an SMS to the given number. If call is disabled,
     * an SMS message is sent to the number. Nothing happens unless the string starts with
     * '+', '*' or a digit.
     * @param call if true a voice call is initiated, if false an SMS message is sent
     * @param label phone number for a call, or phone number, a space and the message text for an SMS
     */
    public static void dialOrSendSms(boolean call, final String label) {
        String allowedChars = "+*1234567890";
	// An empty label throws StringIndexOutOfBoundsException here, and a null label throws
	// NullPointerException. This check sits outside both try blocks.
	int index = allowedChars.indexOf(label.charAt(0));
	if (index >= 0) {
            if (call) {
		try {
                    Jimm.instance.platformRequest("tel:" + label);
		} catch (Exception e) {}
            } else {
                // The SMS path requires a space after the number. indexOf returns -1 without one,
                // so substring(0, -1) throws, the catch swallows it and no message is sent.
                try {
                    int i = label.indexOf(" ");
                    String to = label.substring(0, i);
                    String text = label.substring(i + 1);
                    MessageConnection connection = (MessageConnection) Connector.open("sms://" + to);
                    try {
                        TextMessage msg = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                        msg.setPayloadText(text);
                        connection.send(msg);
                    } finally {
                        connection.close();
                    }
                } catch (Exception e) {}
            }
        }
    }
}
