/*
 * Keeps up to 100 query string pairs in memory, evicting the least recently used pair when full;
 * synchronized methods let threads share one cache.
 */
package com.search.queryparser.common;

import android.util.LruCache;

public class LruQueryCache {
    private final String TAG = LruQueryCache.class.getSimpleName();
    private final int MAX_CACHE_SIZE = 100;

    private LruCache<String, String> memoryCache;
    public LruQueryCache() {
        memoryCache = new LruCache<>(MAX_CACHE_SIZE);
    }

    /**
     * Returns null when the key is absent or was evicted.
     */
    public synchronized String get(String key) {
        return memoryCache.get(key);
    }

    public synchronized void put(String key, String value) {
        memoryCache.put(key, value);
    }
}
