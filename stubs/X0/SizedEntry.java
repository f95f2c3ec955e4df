// Stand-in for X0.SizedEntry, an obfuscated miuix sized cache entry (MIUI UI library, not served): size is its
// size, counter the counter (miuix.core.util.SizeCounter) that accounts for it until it is released.
package X0;

public class SizedEntry {
    public long size;
    public Object counter;

    public SizedEntry(long size, Object counter) {
        this.size = size;
        this.counter = counter;
    }
}
