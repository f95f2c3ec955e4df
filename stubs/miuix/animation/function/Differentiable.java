// Stand-in for miuix.animation.function.Differentiable (MIUI animation library "Folme", not served):
// a function whose derivative its class gives (the static a(f, t) of each damping).
package miuix.animation.function;

public interface Differentiable extends Function {
}
