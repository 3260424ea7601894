/*
 * Runs one MIDP form of thirteen text fields whose commands start jobs: a search over the first
 * ten fields, a profile lookup, a message or file request to a contact listed in contacts.txt, and
 * a call or SMS through the phone. Each network job goes to the shared Network, which sends it and
 * feeds it the server's replies. Search results collect in a Session and are redrawn into a List
 * whenever the results screen issues a command. Task events reach onEvent through EventBus, and
 * each alert returns to the screen shown last.
 */
package jimm;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.Contact;
import unnamed.ContactRegistry;
import unnamed.ContactRequest;
import unnamed.EventBus;
import unnamed.Network;
import unnamed.PhoneDialer;
import unnamed.RequestTask;
import unnamed.SearchTask;
import unnamed.ServiceRequest;
import unnamed.Session;
import unnamed.Settings;
import unnamed.UserInfoTask;

/**
 * The MIDlet: one form from which every job runs.
 */
public class Jimm extends MIDlet implements CommandListener, EventBus.Listener {
    public static Jimm instance;

    /** The ten search fields in SearchTask's order, then the contact's UIN, Text and Phone. */
    private static final String[] LABELS = { "UIN", "Nick", "First name", "Last name", "Email",
            "City", "Keyword", "Gender", "Online only", "Age range", "Contact UIN", "Text", "Phone" };

    private final Command search = new Command("Search", Command.SCREEN, 1);
    private final Command info = new Command("Info", Command.SCREEN, 2);
    private final Command message = new Command("Message", Command.SCREEN, 3);
    private final Command file = new Command("File", Command.SCREEN, 4);
    private final Command call = new Command("Call", Command.SCREEN, 5);
    private final Command sms = new Command("SMS", Command.SCREEN, 6);
    private final Command exit = new Command("Exit", Command.EXIT, 7);
    private final Command back = new Command("Back", Command.BACK, 1);
    private final Command[] actions = { new Command("Action 1", Command.SCREEN, 1),
            new Command("Action 2", Command.SCREEN, 2), new Command("Action 3", Command.SCREEN, 3) };

    private final TextField[] fields = new TextField[LABELS.length];
    private Form form;
    private List results;
    /**
     * Holds the records the results list draws; each search starts a new, empty one, so older
     * results are dropped.
     */
    private Session session;
    /**
     * Replaced by each search; the Action commands always act on the latest one.
     */
    private SearchTask searchTask;
    private Displayable screen;

    protected void startApp() {
        instance = this;
        // Set on every start so that events reach this instance.
        EventBus.listener = this;

        // Built only once, so resuming after a pause keeps the typed text and does not create a
        // second Network.
        if (form == null) {
            Network.instance = new Network();
            // Only the host:port text is stored here; the socket opens on the first write.
            Network.instance.setHost(Settings.get("server"));
            form = new Form("Messenger");

            for (int i = 0; i < LABELS.length; i++) {
                fields[i] = new TextField(LABELS[i], "", 100, TextField.ANY);
                form.append(fields[i]);
            }

            Command[] commands = { search, info, message, file, call, sms, exit };

            for (int i = 0; i < commands.length; i++) {
                form.addCommand(commands[i]);
            }

            form.setCommandListener(this);
        }

        show(form);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Network.instance.close();
    }

    public void commandAction(Command c, Displayable d) {
        // Read afresh on every command, so each job uses what is typed at that moment.
        String uin = fields[10].getString();
        String text = fields[11].getString();
        String phone = fields[12].getString();

        try {
            if (c == exit) {
                destroyApp(true);
                notifyDestroyed();
            } else if (c == back) {
                show(form);
            } else if (c == search) {
                // Only the first ten fields go to the search, in the order LABELS gives.
                String[] values = new String[10];

                for (int i = 0; i < values.length; i++) {
                    values[i] = fields[i].getString();
                }

                session = new Session(Network.instance);
                searchTask = new SearchTask(session, values);
                // The request is sent now, but replies arrive later on the Network reader thread,
                // so the list may start empty.
                Network.instance.run(searchTask);
                results = new List("Results", List.IMPLICIT);

                for (int i = 0; i < actions.length; i++) {
                    results.addCommand(actions[i]);
                }

                results.addCommand(back);
                results.setCommandListener(this);
                // Shows whatever records have arrived so far; any later command on the list
                // redraws it.
                showResults();
            } else if (c == info) {
                Contact contact = ContactRegistry.find(uin);
                // The profile job gets the contact's nickname, or the UIN itself when the UIN is
                // not in contacts.txt.
                Network.instance.run(new UserInfoTask(uin, contact != null ? contact.getData(1) : uin));
            } else if (c == message) {
                // contact(uin) is evaluated before run, so an unknown UIN throws, nothing is sent,
                // and the catch below shows the error; "Sent" only means the frame was written.
                Network.instance.run(new RequestTask(new ContactRequest(uin, contact(uin), 1, 0L, text)));
                alert("Message", "Sent to " + uin);
            } else if (c == file) {
                // The Text field goes as the file name, with an empty description and a size of 0.
                Network.instance.run(new RequestTask(new ServiceRequest("", text, 0L, 0, contact(uin))));
                alert("File", "Request sent to " + uin);
            } else if (c == call) {
                PhoneDialer.dialOrSendSms(true, phone);
            } else if (c == sms) {
                // Phone and text are joined into one string with a single space between them.
                PhoneDialer.dialOrSendSms(false, phone + " " + text);
            } else {
                // Also reached by the implicit list's select command, which matches no action and
                // only redraws; actions are numbered 1 to 3.
                for (int i = 0; i < actions.length; i++) {
                    if (c == actions[i]) {
                        searchTask.onAction(i + 1);
                    }
                }

                showResults();
            }
        } catch (Exception e) {
            // Covers the IllegalArgumentException from contact(uin) and the RuntimeException
            // Network throws when the socket fails.
            alert("Error", e.toString());
        }
    }

    private static Contact contact(String uin) {
        Contact contact = ContactRegistry.find(uin);

        if (contact == null) {
            throw new IllegalArgumentException("No contact " + uin + " in contacts.txt");
        }

        return contact;
    }

    /**
     * Fills the list again with the session's records.
     */
    private void showResults() {
        // Cleared first so that repeated redraws do not duplicate entries.
        results.deleteAll();

        for (int i = 0; i < session.records.size(); i++) {
            String[] record = (String[]) session.records.elementAt(i);
            // A null field prints as "null" through string concatenation.
            results.append(record[36] + " " + record[1] + " (" + record[2] + ") " + record[3], null);
        }

        show(results);
    }

    /**
     * 6: a profile's values; 159: replies are still coming.
     */
    public void onEvent(int id, Object data) {
        if (id == 6) {
            String[] values = (String[]) data;
            // values[0] is used only in the title; the loop starts at 1 and skips null and empty
            // values.
            Form profile = new Form("Profile " + values[0]);

            for (int i = 1; i < values.length; i++) {
                if ((values[i] != null) && (values[i].length() != 0)) {
                    profile.append(values[i] + "\n");
                }
            }

            profile.addCommand(back);
            profile.setCommandListener(this);
            show(profile);
        } else if (id == 159) {
            alert("Search", "Replies are still coming");
        }
    }

    private void show(Displayable displayable) {
        // Remembered so that alert can return to this screen.
        screen = displayable;
        Display.getDisplay(this).setCurrent(displayable);
    }

    private void alert(String title, String text) {
        // The alert is shown with its default timeout, then the display goes back to screen.
        Display.getDisplay(this).setCurrent(new Alert(title, text, null, AlertType.INFO), screen);
    }
}
