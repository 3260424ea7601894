package unnamed;

/**
 * An event raised by a task for the program.
 */
public final class Event {
    public final int id;
    public final int value;
    public final boolean flag;

    public Event(int id, int value, boolean flag) {
        this.id = id;
        this.value = value;
        this.flag = flag;
    }

    public static void dispatch(Event event) {
        // The event object itself is the data, under its own id.
        EventBus.publish(event.id, event);
    }
}
