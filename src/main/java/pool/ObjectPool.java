package pool;

import java.util.ArrayDeque;

import miuix.core.util.b_2;

/**
 * A small object pool: acquire reuses a released instance or asks the manager for a new one;
 * release resets the instance through the manager and keeps it while fewer than size are held.
 */
public final class ObjectPool {
    public final b_2 manager;
    public final int size;
    private final ArrayDeque<Object> free = new ArrayDeque<>();

    public ObjectPool(b_2 manager, int size) {
        this.manager = manager;
        this.size = size;
    }

    public synchronized Object acquire() {
        Object value = free.pollFirst();
        return value != null ? value : manager.d();
    }

    public synchronized void release(Object value) {
        if (value == null) {
            return;
        }
        manager.j(value);
        if (free.size() < size) {
            free.addFirst(value);
        }
    }
}
