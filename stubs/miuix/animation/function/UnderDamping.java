// Stand-in for miuix.animation.function.UnderDamping (MIUI animation library "Folme", not served):
// x(t) = e^(-z w t) (c1 cos(wd t) + c2 sin(wd t)) for damping ratio z < 1; a(f, t) is the derivative.
package miuix.animation.function;

public class UnderDamping implements Differentiable {
    public final double decay, wd, c1, c2;

    public UnderDamping(double z, double w, double x0, double v0) {
        this.decay = z * w;
        this.wd = w * Math.sqrt(1 - z * z);
        this.c1 = x0;
        this.c2 = (v0 + decay * x0) / wd;
    }

    @Override
    public double apply(double t) {
        return Math.exp(-decay * t) * (c1 * Math.cos(wd * t) + c2 * Math.sin(wd * t));
    }

    public static double a(UnderDamping f, double t) {
        double cos = Math.cos(f.wd * t);
        double sin = Math.sin(f.wd * t);
        return Math.exp(-f.decay * t)
                * ((f.c2 * f.wd - f.decay * f.c1) * cos - (f.c1 * f.wd + f.decay * f.c2) * sin);
    }
}
