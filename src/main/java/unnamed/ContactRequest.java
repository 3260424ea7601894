package unnamed;

/**
 * Outgoing request that carries a text to a contact.
 */
public final class ContactRequest extends Request {
    /** Text sent with the request. */
    public String label;

    /**
     * Code 0, no contact; the flag is stored on the request.
     */
    public ContactRequest(String payload, String extra, long serial, String label, boolean flag) {
        super(serial, extra, payload, 0);
        this.label = label;
        this.flag = flag;
    }

    /**
     * Binds the request to a contact with an explicit code.
     */
    public ContactRequest(String payload, Contact contact, int code, long serial, String label) {
        super(serial, null, payload, code);
        this.contact = contact;
        this.label = label;
    }
}
