package app.config;

/** Whether the tracker's events table is empty, as last seen by its maintenance. */
public abstract class EventDbState {
    public static volatile boolean empty = true;

    public static void setEmpty(boolean isEmpty) {
        empty = isEmpty;
    }
}
