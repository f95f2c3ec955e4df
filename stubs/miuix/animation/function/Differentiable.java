// Stand-in for miuix.animation.function.Differentiable (MIUI animation library "Folme", not served):
// a function that also gives its derivative.
package miuix.animation.function;

public interface Differentiable extends Function {
    Function derivative();
}
