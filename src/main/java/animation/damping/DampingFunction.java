/*
 * Evaluates one of five damping curves for an input value: apply picks the curve from kind, casts
 * target to that curve's class and calls its static a with target and the input. Kinds 0 to 3
 * select critical, free, inverse-proportional and over damping, and every other value selects
 * under damping. A target whose class does not match kind makes apply throw ClassCastException.
 */
package animation.damping;

import miuix.animation.function.CriticalDamping;
import miuix.animation.function.Differentiable;
import miuix.animation.function.FreeDamping;
import miuix.animation.function.Function;
import miuix.animation.function.InverseProportional;
import miuix.animation.function.OverDamping;
import miuix.animation.function.UnderDamping;

public final class DampingFunction implements Function {

    // Selects which damping implementation target is evaluated as
    public final int kind;
    public final Differentiable target;

    /**
     * The constructor does not check that kind and the class of target agree; a mismatch shows up
     * only at the first apply call.
     */
    public DampingFunction(Differentiable target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final double apply(double v) {
        int kind = this.kind;
        Differentiable target = this.target;
        switch (kind) {
            case 0:
                return CriticalDamping.a((CriticalDamping) target, v);
            case 1:
                return FreeDamping.a((FreeDamping) target, v);
            case 2:
                return InverseProportional.a((InverseProportional) target, v);
            case 3:
                return OverDamping.a((OverDamping) target, v);
            // Any kind outside 0 to 3, including negative values such as -1 or 7, lands here and
            // evaluates under damping.
            default:
                return UnderDamping.a((UnderDamping) target, v);
        }
    }
}
