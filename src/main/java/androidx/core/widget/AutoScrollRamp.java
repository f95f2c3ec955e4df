package androidx.core.widget;

/**
 * The ramped scroll velocity of an auto-scroll: it ramps up from e (start) over j ms and, once
 * stopped at g, down over i ms from the reached value h. d is the target velocity, f the time of
 * the last delta.
 */
public class AutoScrollRamp {
    public long e;
    public long f;
    public long g = -1L;
    public float h;
    public int i = 500;
    public int j = 500;
    public float d;

    /** The velocity factor (0 to 1) at time now. */
    public float valueAt(long now) {
        if (now < e) {
            return 0f;
        }
        if (g < 0 || now < g) {
            return 0.5f * Math.min(1f, Math.max(0f, (now - e) / (float) j));
        }
        return (1f - h) + h * Math.min(1f, Math.max(0f, (now - g) / (float) i));
    }
}
