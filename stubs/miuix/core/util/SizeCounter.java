// Stand-in for miuix.core.util.SizeCounter, a miuix size counter (MIUI UI library, not served): add(delta)
// adds to the running total, which callers update under PoolRegistry.pools.
package miuix.core.util;

public class SizeCounter {
    public long total;

    public void add(long delta) {
        total += delta;
    }
}
