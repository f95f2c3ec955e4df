// Stand-in for miuix.core.util.j_2, a miuix size counter (MIUI UI library, not served): a(delta)
// adds to the running total, which callers update under PoolRegistry.pools.
package miuix.core.util;

public class j_2 {
    public long total;

    public void a(long delta) {
        total += delta;
    }
}
