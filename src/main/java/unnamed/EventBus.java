package unnamed;

/**
 * Hands events from the tasks to the one listener that the program sets.
 */
public final class EventBus {
    public interface Listener {
        void onEvent(int id, Object data);
    }

    public static Listener listener;

    private EventBus() {
    }

    public static void publish(int id, Object data) {
        // Events published before a listener is set are dropped. onEvent runs on the publishing
        // thread.
        if (listener != null) {
            listener.onEvent(id, data);
        }
    }
}
