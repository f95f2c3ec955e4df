package app.log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The tracker's privacy settings: which events may be tracked. Every event is allowed until it is
 * blocked.
 */
public final class TrackConfig {
    public final Set<String> blockedEvents = new CopyOnWriteArraySet<>();

    public boolean isEventEnabled(String eventName) {
        return !blockedEvents.contains(eventName);
    }
}
