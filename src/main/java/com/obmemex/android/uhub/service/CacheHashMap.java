/*
 * Caps a LinkedHashMap at 7000 entries in access order, so each insert past the cap drops the
 * least recently accessed entry.
 */
package com.obmemex.android.uhub.service;

import java.util.LinkedHashMap;
import java.util.Map;

public class CacheHashMap<K, V> extends LinkedHashMap<K, V> {

    private static final float DEFAULT_LOAD_FACTOR = 0.75f;
    private final int maxCapacity;

    public CacheHashMap(int initialCapacity) {
        // true selects access order, so a get moves its entry to the end and keeps it from
        // eviction.
        super(initialCapacity, DEFAULT_LOAD_FACTOR, true);
        // The cap is fixed whatever initialCapacity is passed.
        maxCapacity = 7000;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Checked after each insert; when a put brings the size to 7001, the eldest entry is
        // removed, leaving 7000.
        return size() > maxCapacity;
    }

}
