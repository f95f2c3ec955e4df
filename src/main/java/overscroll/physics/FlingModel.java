package overscroll.physics;

import miuix.animation.function.CriticalDamping;
import miuix.animation.function.OverDamping;
import miuix.animation.function.UnderDamping;

/**
 * A damped spring pulling a value towards target: advance gives position and velocity after a
 * time step. The value rests once both are within the thresholds of the target.
 */
public final class FlingModel {
    public double target;
    public double stiffness = 1500.0;
    public double dampingRatio = 0.5;
    public double valueThreshold = 0.75;
    public double velocityThreshold = 0.75 * 62.5;
    private final SpringSample sample = new SpringSample();

    /** Position and velocity after dtNanos nanoseconds, starting at value with velocity. */
    public SpringSample advance(float value, float velocity, long dtNanos) {
        double t = dtNanos / 1.0E9d;
        double w = Math.sqrt(stiffness);
        double x0 = value - target;
        double x;
        double v;
        if (dampingRatio > 1.0) {
            OverDamping f = new OverDamping(dampingRatio, w, x0, velocity);
            x = f.apply(t);
            v = OverDamping.a(f, t);
        } else if (dampingRatio == 1.0) {
            CriticalDamping f = new CriticalDamping(w, x0, velocity);
            x = f.apply(t);
            v = CriticalDamping.a(f, t);
        } else {
            UnderDamping f = new UnderDamping(dampingRatio, w, x0, velocity);
            x = f.apply(t);
            v = UnderDamping.a(f, t);
        }
        sample.position = (float) (x + target);
        sample.velocity = (float) v;
        return sample;
    }
}
