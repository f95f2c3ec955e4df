/*
 * Per-key counter used as a dedup gate. recordAndCheck allows the first 100 calls for a key, so
 * the 101st returns false. Entries are never evicted, only cleared by DaemonTask.clearDedupCache.
 */
package com.xiaomi.onetrack.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DiscardCounter {
    public final Map<String, Integer> cache = new LinkedHashMap<String, Integer>(20, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
            return false;
        }
    };

    public boolean recordAndCheck(String key) {
        int newCount = cache.getOrDefault(key, 0) + 1;
        cache.put(key, newCount);
        return newCount <= 100; // 判断是否达到去重阈值
    }
}
