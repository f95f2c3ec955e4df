// Stand-in for miuix.animation.function.Function (MIUI animation library "Folme", not served): a real
// function of one variable.
package miuix.animation.function;

public interface Function {
    double apply(double x);
}
