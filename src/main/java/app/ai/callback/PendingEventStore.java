package app.ai.callback;

/** What the service connection looks at before reconnecting: the count of stored events. */
public final class PendingEventStore {
    public static volatile PendingEventStore instance;
    /** EventManager's live event counter (an AtomicLong). */
    public final Object remainCount = EventManager.eventCount;

    public static PendingEventStore getInstance() {
        if (instance == null) {
            synchronized (PendingEventStore.class) {
                if (instance == null) {
                    instance = new PendingEventStore();
                }
            }
        }
        return instance;
    }
}
