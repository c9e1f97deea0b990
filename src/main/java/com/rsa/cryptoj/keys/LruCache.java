package com.rsa.cryptoj.keys;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most maxEntries entries that drops the least recently used one when full. Not
 * synchronized; callers lock around it.
 */
final class LruCache {

    private final Map map;

    LruCache(final int maxEntries) {
        // Access order (true) makes get reorder the entries, so reads need the caller's lock too.
        this.map = new LinkedHashMap(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                // Checked after each put. With maxEntries 0 or less, the new entry itself is
                // dropped.
                return size() > maxEntries;
            }
        };
    }

    Object get(Object key) {
        return map.get(key);
    }

    void put(Object key, Object value) {
        map.put(key, value);
    }
}
