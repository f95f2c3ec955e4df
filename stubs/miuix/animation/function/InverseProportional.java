// Stand-in for miuix.animation.function.InverseProportional (MIUI animation library "Folme", not
// served): x(t) = k / (t + b); a(f, t) is the derivative at t.
package miuix.animation.function;

public class InverseProportional implements Differentiable {
    public final double k, b;

    public InverseProportional(double k, double b) {
        this.k = k;
        this.b = b;
    }

    @Override
    public double apply(double t) {
        return k / (t + b);
    }

    public static double a(InverseProportional f, double t) {
        return -f.k / ((t + f.b) * (f.b + t));
    }
}
