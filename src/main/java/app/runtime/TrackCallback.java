package app.runtime;

/**
 * Listener for readiness, progress and keyed event notifications.
 */
public interface TrackCallback {
    void onReady();
    void onProgress(int percent);
    void onEvent(String eventKey, String payload);
}
