/*
 * Holds the common fields of a request to a contact; the base constructor leaves contact null and
 * flag false.
 */
package unnamed;

/**
 * A request to a contact.
 */
public class Request {
    public long serial;
    public String extra;
    public String payload;
    public int code;
    public boolean flag;
    public Contact contact;

    public Request(long serial, String extra, String payload, int code) {
        this.serial = serial;
        this.extra = extra;
        this.payload = payload;
        this.code = code;
    }

    public Contact getContact() {
        return contact;
    }
}
