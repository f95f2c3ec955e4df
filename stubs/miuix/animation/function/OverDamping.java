// Stand-in for miuix.animation.function.OverDamping (MIUI animation library "Folme", not served):
// x(t) = c1 e^(r1 t) + c2 e^(r2 t) for damping ratio z > 1; a(f, t) is the derivative at t.
package miuix.animation.function;

public class OverDamping implements Differentiable {
    public final double r1, r2, c1, c2;

    public OverDamping(double z, double w, double x0, double v0) {
        double root = Math.sqrt(z * z - 1);
        this.r1 = -w * (z - root);
        this.r2 = -w * (z + root);
        this.c2 = (v0 - r1 * x0) / (r2 - r1);
        this.c1 = x0 - c2;
    }

    @Override
    public double apply(double t) {
        return c1 * Math.exp(r1 * t) + c2 * Math.exp(r2 * t);
    }

    public static double a(OverDamping f, double t) {
        return f.c1 * f.r1 * Math.exp(f.r1 * t) + f.c2 * f.r2 * Math.exp(f.r2 * t);
    }
}
