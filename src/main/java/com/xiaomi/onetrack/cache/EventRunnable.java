package com.xiaomi.onetrack.cache;

/**
 * getRecord is called several times per insert and must return non-null. The record is built
 * once by buildRecord, with its estimatedSize, and then kept.
 */
public abstract class EventRunnable implements Runnable {
    private volatile EventRecord record;

    public abstract EventRecord buildRecord();

    public EventRecord getRecord() {
        EventRecord r = record;
        if (r == null) {
            r = buildRecord();
            long chars = (r.eventName != null ? r.eventName.length() : 0) + (r.data != null ? r.data.length() : 0)
                    + (r.dataMap != null ? r.dataMap.toString().length() : 0);
            r.estimatedSize = chars * 2;
            record = r;
        }
        return r;
    }
}
