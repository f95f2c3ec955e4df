// Stand-in for miuix.core.util.PoolRegistry, the miuix pools registry (MIUI UI library, not served): pools keeps
// the pools made so far, stringBuilderPool is the shared StringBuilder pool (emptied on release).
package miuix.core.util;

import java.util.HashMap;

import date.format.CalendarBuilderPool;
import pool.ObjectPool;

public final class PoolRegistry {
    public static final HashMap<Object, Object> pools = new HashMap<>();
    public static final ObjectPool stringBuilderPool = new ObjectPool(new CalendarBuilderPool(1), 4);

    static {
        pools.put(StringBuilder.class, stringBuilderPool);
    }

    private PoolRegistry() {
    }
}
