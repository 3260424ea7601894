/*
 * Runs the client's network tasks against a MessageServer on a free loopback port, shared with one
 * Network by all tests. Each test starts a task and polls with await until the task's state, the
 * server's printed lines or the recorded EventBus events show the result; tests that read the
 * events clear them first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.MessageServer;

/**
 * The jobs that talk to the server, through Network and MessageServer on loopback.
 */
public class JobsTest {
    private static MessageServer server;
    /**
     * Each EventBus event as an id and data pair, in arrival order; Vector is synchronized, so any
     * thread may add to it.
     */
    private static final Vector events = new Vector();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 picks a free port; the socket is bound here, so clients can connect before the
        // accept thread runs.
        server = new MessageServer(0, "stubs/users.txt");
        new Thread(server).start();
        Network.instance = new Network();
        Network.instance.setHost("localhost:" + server.getPort());
        EventBus.listener = (id, data) -> events.addElement(new Object[] { id, data });
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Closing the server socket makes accept fail, which ends the server's loop.
        Network.instance.close();
        server.close();
    }

    /**
     * Polls up to 100 times, 50 ms apart (about five seconds), stopping early once the condition
     * holds; the final check asserts, so a condition still false fails the test.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    private static void awaitPrinted(String line) throws Exception {
        await(() -> server.printed.contains(line));
    }

    /**
     * Ten fields with the rest left null; if both indexes are equal, value2 wins.
     */
    private static String[] fields(int index, String value, int index2, String value2) {
        String[] fields = new String[10];
        fields[index] = value;
        fields[index2] = value2;
        return fields;
    }

    @Test
    public void searchFindsEveryUserMatchingAllGivenFields() throws Exception {
        // last name Smith, age range 3 (23 to 29); the other fields are empty and left out
        Session session = new Session(Network.instance);
        SearchTask task = new SearchTask(session, fields(3, "Smith", 9, "3"));
        Network.instance.run(task);
        await(task::isComplete);
        // Replies follow the order of the users file, so the first record is the first matching
        // line.
        assertEquals(2, session.records.size());
        String[] alice = (String[]) session.records.elementAt(0);
        assertEquals("111111", alice[36]);
        assertEquals("alice", alice[1]);
        assertEquals("Alice Smith", alice[2]);
        assertEquals("alice@example.org", alice[3]);
        assertEquals("1", alice[11]);
        assertEquals("25", alice[10]);
        assertEquals("1", alice[24]);
        assertEquals("bob", ((String[]) session.records.elementAt(1))[1]);
        assertFalse(task.isExpired());
    }

    @Test
    public void searchThatMatchesNobodyExpiresAtOnce() throws Exception {
        Session session = new Session(Network.instance);
        SearchTask task = new SearchTask(session, fields(1, "nobody", 8, "1"));
        Network.instance.run(task);
        // With no match the server sends one reply flagged as the last and holding no record, so
        // the task expires instead of completing.
        await(task::isExpired);
        assertFalse(task.isComplete());
        assertEquals(0, session.records.size());
    }

    @Test
    public void actionsOfASearch() throws Exception {
        SearchTask stopped = new SearchTask(new Session(Network.instance), new String[10]);
        stopped.onAction(2);
        // The server prints any request type other than 2000 as an action, so this line shows that
        // code 2 arrived.
        awaitPrinted("action 2");
        assertTrue(stopped.isComplete());

        // the replies of a search for both Smiths in their twenties, handed on one by one
        final List<Packet> replies = new Vector<>();
        // Captures the raw replies so they can be fed to the search task one at a time.
        Network.instance.run(new Task(false, true) {
            protected void send() {
            }

            protected boolean onPacket(Packet packet) {
                return replies.add(packet);
            }

            public boolean isComplete() {
                return replies.size() == 2;
            }

            public boolean isExpired() {
                return false;
            }
        });
        events.removeAllElements();
        SearchTask task = new SearchTask(new Session(Network.instance), fields(3, "Smith", 9, "3"));
        // Sent directly, not through run, so the replies reach the capturing task above.
        task.send();
        await(() -> replies.size() == 2);
        task.onPacket(replies.get(0));
        // After a record that is not the last, action 3 only publishes event 159.
        task.onAction(3);
        assertEquals(159, ((Object[]) events.elementAt(0))[0]);
        task.onPacket(replies.get(1));
        task.onAction(3);
        awaitPrinted("action 3");
        // A single print proves that only the action after the last reply reached the server.
        assertEquals(1, server.printed.stream().filter("action 3"::equals).count());
    }

    @Test
    public void profileIsPublishedAndRenamesTheContact() throws Exception {
        events.removeAllElements();
        UserInfoTask task = new UserInfoTask("555555", "555555");
        Network.instance.run(task);
        await(() -> events.size() == 1);
        Object[] event = (Object[]) events.elementAt(0);
        assertEquals(6, event[0]);
        String[] values = (String[]) event[1];
        assertEquals("Eve Miller", values[2]);
        assertEquals("London", values[4]);
        assertEquals("1.1.1993", values[13]);
        assertEquals("15Puzzles", values[39]);
        await(() -> "eve".equals(ContactRegistry.find("555555").getData(1)));
    }

    @Test
    public void messageInEachMode() throws Exception {
        // plain Latin-1, UCS-2 (flag 2), and UTF-8 type 2 (flag 1 with capability 192)
        String[] uins = { "222222", "333333", "444444" };
        // Grüße is not ASCII, so a wrong charset on either side garbles the line and the await
        // fails.
        for (int i = 0; i < uins.length; i++) {
            Network.instance.run(new RequestTask(
                    new ContactRequest(uins[i], ContactRegistry.find(uins[i]), 1, 0L, "Grüße " + i)));
            awaitPrinted("message to " + uins[i] + ": Grüße " + i);
        }
    }

    @Test
    public void fileRequestWithAndWithoutCapability192() throws Exception {
        String[] uins = { "444444", "222222" };
        for (int i = 0; i < uins.length; i++) {
            Network.instance.run(new RequestTask(
                    new ServiceRequest("Holiday", "beach.jpg", 12345L, 0, ContactRegistry.find(uins[i]))));
            // Both contacts must give the same request; the expected port is the one the client's
            // Network reports.
            awaitPrinted("file request to " + uins[i] + ": Holiday, beach.jpg, 12345 bytes, from 127.0.0.1:"
                    + Network.instance.getPort());
        }
    }
}
