package com.xiaomi.onetrack.cache;

/**
 * getRecord is called several times per insert and must return non-null.
 */
public abstract class EventRunnable implements Runnable {
    public abstract EventRecord getRecord();
}
