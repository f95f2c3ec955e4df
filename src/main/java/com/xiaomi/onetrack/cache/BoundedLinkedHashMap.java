/*
 * Keeps a string-to-integer map, in insertion or access order as constructed, that holds at most
 * 20 entries.
 */
package com.xiaomi.onetrack.cache;

import java.util.LinkedHashMap;
import java.util.Map;

class BoundedLinkedHashMap extends LinkedHashMap<String, Integer> {

    final DiscardCounter owner;

    public BoundedLinkedHashMap(DiscardCounter owner, int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
        this.owner = owner;
    }

    @Override
    public boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
        // A put that takes the size to 21 evicts the eldest entry.
        return size() > 20;

    }


}
