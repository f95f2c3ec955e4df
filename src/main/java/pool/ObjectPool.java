package pool;

import java.util.ArrayDeque;

import miuix.core.util.PoolObjectManager;

/**
 * A small object pool: acquire reuses a released instance or asks the manager for a new one;
 * release resets the instance through the manager and keeps it while fewer than size are held.
 */
public final class ObjectPool {
    public final PoolObjectManager manager;
    public final int size;
    private final ArrayDeque<Object> free = new ArrayDeque<>();

    public ObjectPool(PoolObjectManager manager, int size) {
        this.manager = manager;
        this.size = size;
    }

    public synchronized Object acquire() {
        Object value = free.pollFirst();
        return value != null ? value : manager.create();
    }

    public synchronized void release(Object value) {
        if (value == null) {
            return;
        }
        manager.reset(value);
        if (free.size() < size) {
            free.addFirst(value);
        }
    }
}
