package androidx.core.widget;

/**
 * The ramped scroll velocity of an auto-scroll: it ramps up from startTime over rampUpMs ms and, once
 * stopped at stopTime, down over rampDownMs ms from the reached value stopValue. velocity is the target velocity, lastDeltaTime the time of
 * the last delta.
 */
public class AutoScrollRamp {
    public long startTime;
    public long lastDeltaTime;
    public long stopTime = -1L;
    public float stopValue;
    public int rampDownMs = 500;
    public int rampUpMs = 500;
    public float velocity;

    /** The velocity factor (0 to 1) at time now. */
    public float valueAt(long now) {
        if (now < startTime) {
            return 0f;
        }
        if (stopTime < 0 || now < stopTime) {
            return 0.5f * Math.min(1f, Math.max(0f, (now - startTime) / (float) rampUpMs));
        }
        return (1f - stopValue) + stopValue * Math.min(1f, Math.max(0f, (now - stopTime) / (float) rampDownMs));
    }
}
