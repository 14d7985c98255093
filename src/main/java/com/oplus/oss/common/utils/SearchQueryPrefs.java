/*
 * Stores the last search-query timestamp per resource: ConfigManager turns the resource name into
 * an id, and the value lives in that id's ScopedPrefs.
 */
package com.oplus.oss.common.utils;

import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.enginecore.storageengine.prefs.ScopedPrefs;

/**
 * SearchQuery 键值对.
 */
public class SearchQueryPrefs {

    private static final String KEY_LAST_SEARCH_QUERY_TS = "last_search_query_ts";


    public static long getLastSearchQueryTime(String resource) {
        int resourceId = ConfigManager.getInstance().getResourceId(resource);
        // Returns 0 when no time has been stored for the resource.
        return new ScopedPrefs(resourceId).getLong(KEY_LAST_SEARCH_QUERY_TS, 0L);
    }


    public static synchronized void setLastSearchQueryTime(String resource, long time) {
        int resourceId = ConfigManager.getInstance().getResourceId(resource);
        new ScopedPrefs(resourceId).putValue(KEY_LAST_SEARCH_QUERY_TS, time);
    }

}
