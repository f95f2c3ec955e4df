// Stand-in for miuix.core.util.b_2, the miuix object-pool manager (MIUI UI library, not served):
// d() makes a new instance for a pool, j(Object) resets one that goes back into it.
package miuix.core.util;

public abstract class b_2 {
    public abstract Object d();

    public void j(Object value) {
    }
}
