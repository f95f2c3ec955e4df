package app.runtime;

/**
 * Listener for readiness, progress and keyed event notifications; the broadcast handler calls
 * onReady when the screen turns on and onScreenOff when it turns off.
 */
public interface TrackCallback {
    void onReady();
    void onScreenOff();
    void onProgress(int percent);
    void onEvent(String eventKey, String payload);
}
