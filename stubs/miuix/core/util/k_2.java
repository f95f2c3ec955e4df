// Stand-in for miuix.core.util.k_2, the miuix pools registry (MIUI UI library, not served): a keeps
// the pools made so far, b is the shared StringBuilder pool (emptied on release).
package miuix.core.util;

import java.util.HashMap;

import date.format.CalendarBuilderPool;
import pool.ObjectPool;

public final class k_2 {
    public static final HashMap<Object, Object> a = new HashMap<>();
    public static final ObjectPool b = new ObjectPool(new CalendarBuilderPool(1), 4);

    static {
        a.put(StringBuilder.class, b);
    }

    private k_2() {
    }
}
