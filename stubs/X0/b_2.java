// Stand-in for X0.b_2, an obfuscated miuix sized cache entry (MIUI UI library, not served): b is its
// size, d the counter (miuix.core.util.SizeCounter) that accounts for it until it is released.
package X0;

public class b_2 {
    public long b;
    public Object d;

    public b_2(long size, Object counter) {
        this.b = size;
        this.d = counter;
    }
}
