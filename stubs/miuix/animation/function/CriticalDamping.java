// Stand-in for miuix.animation.function.CriticalDamping (MIUI animation library "Folme", not served):
// x(t) = (c1 + c2 t) e^(-w t) with x(0) = x0, x'(0) = v0; a(f, t) is the derivative at t.
package miuix.animation.function;

public class CriticalDamping implements Differentiable {
    public final double w, c1, c2;

    public CriticalDamping(double w, double x0, double v0) {
        this.w = w;
        this.c1 = x0;
        this.c2 = v0 + w * x0;
    }

    @Override
    public double apply(double t) {
        return (c1 + c2 * t) * Math.exp(-w * t);
    }

    public static double a(CriticalDamping f, double t) {
        return Math.exp(-f.w * t) * (f.c2 - f.w * (f.c1 + f.c2 * t));
    }
}
