// Stand-in for miuix.core.util.PoolObjectManager, the miuix object-pool manager (MIUI UI library, not served):
// create() makes a new instance for a pool, reset(Object) resets one that goes back into it.
package miuix.core.util;

public abstract class PoolObjectManager {
    public abstract Object create();

    public void reset(Object value) {
    }
}
