/*
 * Starts the Jimm MIDlet headless in MicroEmulator once for the class, then checks that
 * PhoneDialer's calls reach the host and the SMS device.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.cldc.sms.Connection;

import jimm.Jimm;

/**
 * Dial and SMS through PhoneDialer, with the MIDlet running in MicroEmulator.
 */
public class PhoneTest {
    /**
     * Texts of the emulator's host messages; CopyOnWriteArrayList lets the tests iterate while the
     * listener adds.
     */
    private static final List<String> hostMessages = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startMidlet() throws Exception {
        Message.addListener((level, title, text, throwable) -> hostMessages.add(text));
        Headless.main(new String[] { "--usesystemclassloader", "jimm.Jimm" });
        JobsTest.await(() -> Jimm.instance != null);
    }

    @Test
    public void callAsksTheHostToDial() throws Exception {
        PhoneDialer.dialOrSendSms(true, "+49301234");
        JobsTest.await(() -> hostMessages.stream().anyMatch(m -> m.endsWith("URL: tel:+49301234")));
    }

    @Test
    public void smsReachesTheDevice() throws Exception {
        PhoneDialer.dialOrSendSms(false, "+49301234 Hello there");
        // Checked without waiting, so the message must be sent before dialOrSendSms returns.
        assertTrue(Connection.sent.contains("SMS to +49301234: Hello there"));
    }
}
