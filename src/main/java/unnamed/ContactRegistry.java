/*
 * Loads contacts.txt on the first lookup and finds contacts by UIN under the class lock.
 */
package unnamed;

import java.util.Vector;

/**
 * The contact list of contacts.txt.
 */
public final class ContactRegistry {
    private static Vector contacts;

    private ContactRegistry() {
    }

    /**
     * The contact with that UIN, or null.
     */
    public static synchronized Contact find(String uin) {
        // Read only when the list is still null; later calls reuse it.
        if (contacts == null) {
            contacts = new Vector();
            String[] lines = Settings.readLines("/contacts.txt");

            for (int i = 0; i < lines.length; i++) {
                contacts.addElement(new Contact(lines[i]));
            }
        }

        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = (Contact) contacts.elementAt(i);

            // The first match wins on duplicate UINs; a null UIN matches nothing.
            if (contact.getData(0).equals(uin)) {
                return contact;
            }
        }

        return null;
    }
}
