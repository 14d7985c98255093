/*
 * Keeps parsed term lists for search strategies in one in-memory LruQueryCache, which every
 * subclass instance shares through a static field. Entries are stored as Gson JSON strings. On a
 * hit, the JSON is deserialized and every term's field is rewritten to the caller's field name.
 */
package com.search.queryparser.strategy;

import android.os.Bundle;

import com.search.queryparser.common.LruQueryCache;
import com.search.queryparser.textparser.TermList;
import com.search.queryparser.utils.GsonUtils;

public abstract class CachedStrategy {
    private static LruQueryCache memoryCache = new LruQueryCache();
    private String cacheClassName;

    public CachedStrategy(String cacheClassName) {
        this.cacheClassName = cacheClassName;
    }

    private void changeTermField(TermList list, String fieldName) {
        if (list != null && !list.getTerms().isEmpty()) {
            for (TermList.TermInfo term : list.getTerms()) {
                term.setField(fieldName);
            }
        }
    }

    public String changeBundleToCacheData(Bundle parameters, String cacheClassName) {
        // The key is the keyword followed by the class name: "cat" plus name X gives "catX". The
        // name keeps strategies from sharing entries, and a missing keyword yields "null" plus the
        // name.
        return parameters.getString("keyword") + cacheClassName;
    }

    public TermList getCache(Bundle parameters, String fieldName) {
        String cacheData = memoryCache.get(changeBundleToCacheData(parameters, this.cacheClassName));
        if (cacheData == null || cacheData.isEmpty()) {
            return null;
        }

        TermList tList = GsonUtils.fromWholeGson(cacheData, TermList.class);
        changeTermField(tList, fieldName);

        return tList;
    }

    public void saveCache(Bundle parameters, TermList list) {
        memoryCache.put(
                changeBundleToCacheData(parameters, this.cacheClassName),
                GsonUtils.toWholeGson(list)
        );
    }
}
