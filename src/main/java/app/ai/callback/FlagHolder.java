package app.ai.callback;

import java.util.concurrent.atomic.AtomicBoolean;

/** A flag shared with a repeating task (TaskRunner 9: set after the first run). */
public final class FlagHolder {
    public final AtomicBoolean value = new AtomicBoolean(false);
}
