package unnamed;

/**
 * A file request to a contact: payload is the description, extra the file name and serial its
 * size.
 */
public final class ServiceRequest extends Request {
    public ServiceRequest(String payload, String extra, long serial, int code, Contact contact) {
        // Request takes serial first, then extra and payload, an order unlike this constructor's.
        super(serial, extra, payload, code);
        this.contact = contact;
    }
}
