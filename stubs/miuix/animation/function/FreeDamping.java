// Stand-in for miuix.animation.function.FreeDamping (MIUI animation library "Folme", not served):
// motion under friction k only, x(t) = x0 + v0 (1 - e^(-k t)) / k; a(f, t) is the velocity at t.
package miuix.animation.function;

public class FreeDamping implements Differentiable {
    public final double k, x0, v0;

    public FreeDamping(double k, double x0, double v0) {
        this.k = k;
        this.x0 = x0;
        this.v0 = v0;
    }

    @Override
    public double apply(double t) {
        return x0 + v0 * (1 - Math.exp(-k * t)) / k;
    }

    public static double a(FreeDamping f, double t) {
        return f.v0 * Math.exp(-f.k * t);
    }
}
